package com.belraria.oasis.util;

/**
 * Base64 text of byte arrays (how blobs are written into JSON), handed on to java.util.Base64.
 */
public class Base64 {
	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
