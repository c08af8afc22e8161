package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.Base64;

/**
 * Base64 text of the ids handed to the export; the library's Base64 does the encoding.
 */
class Db8Base64 {
	static String encodeBytes(byte[] bytes) {
		return Base64.encodeBytes(bytes);
	}
}
