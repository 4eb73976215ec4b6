package com.renvavan.portal.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.BeanWrapperImpl;

public class ReflectionUtil {

	public static String objectToString(Object o) {
		return ReflectionToStringBuilder.toString(o);
	}

	/**
	 * Sets a field, private ones included, declared in the object's class or a superclass.
	 */
	public static void setFieldValue(Object o, String field, Object value) {
		try {
			FieldUtils.writeField(o, field, value, true);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	/**
	 * Calls the bean's setter, converting a String such as "5" to the setter's type.
	 */
	public static void setProperty(Object bean, String name, Object value) {
		new BeanWrapperImpl(bean).setPropertyValue(name, value);
	}
}
