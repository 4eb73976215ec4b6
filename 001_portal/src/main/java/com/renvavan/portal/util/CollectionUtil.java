package com.renvavan.portal.util;

import java.util.Collection;

public class CollectionUtil {

	/**
	 * True when the collection is not null and holds at least one element.
	 */
	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
