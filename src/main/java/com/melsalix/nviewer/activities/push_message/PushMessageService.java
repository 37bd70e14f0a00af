package com.melsalix.nviewer.activities.push_message;

import org.json.JSONArray;
import org.json.JSONException;

public class PushMessageService {

	/**
	 * Fills the sequenced placeholders of a log string ("%1$s", "%2$d", ...) with the push
	 * message's params: placeholder n takes params[n - 1] as sent. A placeholder without a param
	 * is left as it is.
	 */
	public static String sequenceableFormatting(String format, JSONArray params) throws JSONException {
		String result = format;
		for (int i = 0; i < params.length(); i++) {
			String value = params.get(i).toString();
			result = result.replace("%" + (i + 1) + "$s", value).replace("%" + (i + 1) + "$d", value);
		}
		return result;
	}
}
