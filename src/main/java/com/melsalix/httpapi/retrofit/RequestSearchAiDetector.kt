/*
 * Posts an AI detector search to the recorder CGI with the session cookie in the Cookie header;
 * the reply stays an untyped Gson JsonObject.
 */
package com.melsalix.httpapi.retrofit

import com.google.gson.JsonObject
import com.melsalix.httpapi.body.webra2.SearchAiDetectorRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface RequestSearchAiDetector {
    /**
     * cookie is "ISESSIONID=<id>;" from the session login.
     */
    @POST("/cgi-bin/webra_fcgi.fcgi?api=search.ai_detector")
    fun request(
        @Header("Cookie") cookie: String,
        @Body body: SearchAiDetectorRequest
    ) : Call<JsonObject>
}
