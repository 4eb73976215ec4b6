package com.renvavan.portal.util;

import java.util.Map;

public class MapUtil {

	/**
	 * True when the map is not null and holds at least one entry.
	 */
	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}
}
