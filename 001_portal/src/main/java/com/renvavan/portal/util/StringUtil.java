package com.renvavan.portal.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe string checks and cuts, as commons-lang3 StringUtils gives them.
 */
public class StringUtil extends StringUtils {
}
