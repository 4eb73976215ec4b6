package com.renvavan.portal.app.service;

import com.renvavan.portal.config.PropsUtil;

/**
 * Static access to the local app, for code that holds no AppService bean.
 */
public class AppServiceUtil {

    public static final String APP_CODE_KEY = "app.code";

    public static String getLocalAppCode() {
        return PropsUtil.get(APP_CODE_KEY);
    }
}
