/*
 * Makes random UUID text for use as unique identifiers.
 */
package com.renvavan.portal.util;

import java.util.UUID;

public class RandomUtil {

	public static String nextUuid() {
		return UUID.randomUUID().toString();
	}
}
