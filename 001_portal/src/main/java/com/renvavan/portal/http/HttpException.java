/*
 * Checked exception that wraps another exception, reusing its message and keeping it as the cause.
 */
package com.renvavan.portal.http;

public class HttpException extends Exception {

	private static final long serialVersionUID = 4158204465842482892L;

	public HttpException(Exception e) {
		super(e.getMessage(), e);
	}
}
