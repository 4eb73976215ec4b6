package com.renvavan.portal.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExceptionUtil {

	/**
	 * An unchecked exception is returned as it is; a checked one is carried as the cause of a new
	 * RuntimeException.
	 */
	public static RuntimeException convertCheckedExceptionToUnchecked(Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new RuntimeException(e);
	}

	public static String getRootCauseMessage(Throwable e) {
		return ExceptionUtils.getRootCauseMessage(e);
	}
}
