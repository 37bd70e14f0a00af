package com.melsalix.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

	public static int unsignedByte(byte b) {
		return b & 0xFF;
	}

	/**
	 * Two upper-case hex digits, e.g. 0x0F gives "0F" and -1 gives "FF".
	 */
	public static String toHexString(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * Base64 text of UTF-8 JSON to the object it holds.
	 */
	public static JSONObject convertBase64ToJSONObject(String base64) throws UnsupportedEncodingException, JSONException {
		return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8"));
	}
}
