package com.renvavan.portal.app.service;

import com.renvavan.portal.config.PropsUtil;

/**
 * Static access to the local app, for code that holds no AppService bean.
 */
public class AppServiceUtil {

    public static String getLocalAppCode() {
        return PropsUtil.get("app.code");
    }
}
