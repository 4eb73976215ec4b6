/*
 * Converts objects to and from JSON with one shared Jackson ObjectMapper. Every public read builds
 * a JavaType from a class, a parametric type or a captured reference, and hands it to the private
 * fromJson, which turns checked parse errors into RuntimeExceptions.
 */
package com.renvavan.portal.util;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	/**
	 * One mapper serves all threads, and with no configuration applied Jackson's defaults hold.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public static String toJson(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static <T> T fromJson(String json, Class<T> cls) {
		return fromJson(json, mapper.constructType(cls));
	}

	/**
	 * fromJson(json, List.class, Foo.class) gives a List&lt;Foo&gt;.
	 */
	public static <T> T fromJson(String json, Class<?> parametrized, Class<?>... parameterClasses) {
		return fromJson(json, mapper.getTypeFactory().constructParametricType(parametrized, parameterClasses));
	}

	public static <T> T fromJson(String json, JsonTypeReference<T> type) {
		return fromJson(json, mapper.getTypeFactory().constructType(type));
	}

	private static <T> T fromJson(String json, JavaType type) {
		try {
			return mapper.readValue(json, type);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}
}
