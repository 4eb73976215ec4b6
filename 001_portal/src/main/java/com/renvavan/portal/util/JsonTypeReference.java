package com.renvavan.portal.util;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Captures T through an anonymous subclass: new JsonTypeReference&lt;Map&lt;String, String&gt;&gt;() {}.
 */
public abstract class JsonTypeReference<T> extends TypeReference<T> {
}
