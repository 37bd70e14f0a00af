package com.melsalix.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 128-bit SEED key of one device login: MD5 of "id:pw:mac".
 */
public class ITX_SEED {
	private final byte[] key;

	public ITX_SEED(String id, String pw, String mac) {
		try {
			key = MessageDigest.getInstance("MD5").digest((id + ":" + pw + ":" + mac).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
