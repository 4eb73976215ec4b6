/*
 * Holds one shared PortalDataSource in a static field: the instance setter overwrites it for every
 * caller, and the static getter returns null until set.
 */
package com.renvavan.portal.service;

import com.renvavan.portal.dao.support.PortalDataSource;

public class PortalDataSourceContainer {

    private static PortalDataSource dataSource = null;

    public static PortalDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(PortalDataSource dataSource) {
        PortalDataSourceContainer.dataSource = dataSource;
    }

}
