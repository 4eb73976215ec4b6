package com.renvavan.portal.exception;

import java.util.Arrays;

public class GenericException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GenericException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message names the key and its args: portal.object.exists [[code], [A01]].
	 */
	public GenericException(String key, String[] args) {
		super(key + " " + Arrays.toString(args));
	}
}
