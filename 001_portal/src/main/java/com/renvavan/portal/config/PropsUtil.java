package com.renvavan.portal.config;

import com.renvavan.portal.util.ExceptionUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Entries of portal.properties on the classpath, read once; with no such file there are none.
 */
public class PropsUtil {

	private static final Properties props = load();

	private static Properties load() {
		Properties p = new Properties();
		InputStream in = PropsUtil.class.getClassLoader().getResourceAsStream("portal.properties");
		if (in != null) {
			try {
				try {
					p.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
			}
		}
		return p;
	}

	public static String get(String key) {
		return props.getProperty(key);
	}

	/**
	 * A new map of the entries whose key starts with prefix; with removePrefix "jdbc.jdbcUrl"
	 * comes as "jdbcUrl".
	 */
	public static Map<String, String> getMap(String prefix, boolean removePrefix) {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				map.put(removePrefix ? key.substring(prefix.length()) : key, props.getProperty(key));
			}
		}
		return map;
	}
}
