/*
 * Argument guards that all reduce to isTrue, so a null map or array fails the same way as an empty
 * one.
 */
package com.renvavan.portal.util;

import java.util.Map;

/**
 * Each check throws an IllegalArgumentException with the given message when it fails.
 */
public class ValidateUtil {

	public static void notNull(Object o, String message) {
		isTrue(o != null, message);
	}

	/**
	 * Empty means null or length zero, so a string of spaces passes.
	 */
	public static void notEmpty(String str, String message) {
		isTrue(StringUtil.isNotEmpty(str), message);
	}

	public static void notEmpty(Map<?, ?> map, String message) {
		isTrue(MapUtil.isNotEmpty(map), message);
	}

	public static void notEmpty(Object[] array, String message) {
		isTrue(array != null && array.length > 0, message);
	}

	public static void isTrue(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
