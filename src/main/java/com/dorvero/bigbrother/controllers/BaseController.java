package com.dorvero.bigbrother.controllers;

import com.melsalix.httpapi.retrofit.RetrofitUnsafeClient;
import com.melsalix.httpapi.utils.InterceptorManager;
import com.melsalix.httpapi.utils.StringResponseParser;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP GET to a device, answered through the same 401 interceptor as the Retrofit calls.
 * The map holds the parsed body (info.js lines for a .js path, key=value lines otherwise) with
 * response_status_code and response_status. Without a reply both are absent and return_msg holds
 * the error.
 */
public class BaseController {
	// 장비 CGI: api 이름을 붙여 사용
	protected static final String CGI = "/cgi-bin/webra_fcgi.fcgi?api=";

	public Map<String, String> getResponse(String host, int port, String path, String id, String pw)	{
		Map<String, String> map = new HashMap<String, String>();
		OkHttpClient client = RetrofitUnsafeClient.INSTANCE.getUnsafeOkHttpClientBuilder()
				.addInterceptor(InterceptorManager.Companion.getAuthInterceptor(id, pw))
				.build();
		Request request = new Request.Builder().url("http://" + host + ":" + port + path).build();
		try (Response response = client.newCall(request).execute()) {
			String body = response.body().string();
			map.putAll(path.endsWith(".js") ? StringResponseParser.Companion.parseInfoJSToMap(body)
					: StringResponseParser.Companion.parseStringBodyToMap(body));
			map.put("response_status_code", Integer.toString(response.code()));
			map.put("response_status", response.message());
		} catch (Exception e) {
			map.put("return_msg", e.toString());
		}
		return map;
	}
}
