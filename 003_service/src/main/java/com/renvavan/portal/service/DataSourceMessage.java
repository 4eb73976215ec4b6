/*
 * Carries one switch-database message, bound from JSON by its property names: the app code and
 * host name that select a running app, and the BoneCP properties to switch to.
 */
package com.renvavan.portal.service;

import java.util.Map;

/**
 * A switch-database message: the app and host it selects and the BoneCP properties to switch to.
 */
public class DataSourceMessage {

    private String              appCode;
    private String              hostName;
    private Map<String, String> config;

    /**
     * A null app code or host name never selects; otherwise both must equal the local values
     * exactly, by case-sensitive equals.
     */
    public boolean isSelected(String localApp, String localHost) {
        return appCode != null && appCode.equals(localApp) && hostName != null && hostName.equals(localHost);
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }
}
