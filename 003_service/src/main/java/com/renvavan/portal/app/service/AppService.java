package com.renvavan.portal.app.service;

/**
 * The local app, as a Spring bean: its code is app.code of portal.properties.
 */
public class AppService {

    public String getLocalAppCode() {
        return AppServiceUtil.getLocalAppCode();
    }
}
