package com.garsavik.foundation.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LFUtil {

	/**
	 * Lowercase hex MD5 of the bytes, null when MD5 is unavailable.
	 */
	public static String getMD5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
