package com.renvavan.portal.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncodeUtil {

	/**
	 * Base64 of the UTF-8 bytes of str.
	 */
	public static String encodeBase64(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}
}
