package com.renvavan.portal.http;

/**
 * The status code of a response and its content as T.
 */
public class HttpResult<T> {

	private int code;

	private T content;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "code=" + code + ", content=" + content;
	}
}
