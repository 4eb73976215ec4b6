/*
 * Applies a "switch-database" metadata update to the data source held in
 * PortalDataSourceContainer. It parses the JSON payload into a DataSourceMessage and switches to
 * the message's config only when the message selects this application code and host name.
 */
package com.renvavan.portal.service;

import com.renvavan.portal.app.service.AppServiceUtil;
import com.renvavan.portal.dao.support.PortalDataSource;
import com.renvavan.portal.util.EnvironmentUtil;
import com.renvavan.portal.util.JsonUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalDataSourceUpdateHandler implements IMetaDataUpdateHandler {

    private Logger                   logger     = LoggerFactory.getLogger(getClass());

    @Override
    public boolean process(String action, String json) {
        // Any other action returns false, leaving the message to other handlers. Every
        // switch-database message returns true below, whether it is applied or ignored.
        if (!"switch-database".equals(action)) return false;

        PortalDataSource dataSource = PortalDataSourceContainer.getDataSource();
        // Null means nothing was registered in the container, so there is nothing to switch.
        if (dataSource == null) {
            logger.info("Receive DB Update reqeust,but we don't use smm datasource,ignore...");
            return true;
        }

        DataSourceMessage message = JsonUtil.fromJson(json, DataSourceMessage.class);

        String localApp = AppServiceUtil.getLocalAppCode();
        String localHost = EnvironmentUtil.getLocalHostName();

        // Selection is decided by the message from the local app code and host name, so hosts that
        // are not selected keep their current connection.
        if (message.isSelected(localApp, localHost)) {
            logger.info("Receive DB Update reqeust,updating local datasource...");
            Map<String, String> config = message.getConfig();
            dataSource.switchDataSource(config);
        } else {
            logger.info("Receive DB Update reqeust,but not selected,ignore...");
        }
        return true;
    }

}
