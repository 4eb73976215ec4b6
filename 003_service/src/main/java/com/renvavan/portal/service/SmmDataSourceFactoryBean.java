/*
 * Builds the PortalDataSource bean from connection properties fetched over HTTP RPC from the
 * server at smm.server.url. On creation it checks that username and password were set. It then
 * sends the local app code and all local IPs to the getPortalDataSourceConfig endpoint and passes
 * the returned string map, with the credentials, to the new data source. When the factory is
 * destroyed, it shuts that data source down.
 */
package com.renvavan.portal.service;

import com.renvavan.portal.app.service.AppService;
import com.renvavan.portal.dao.support.PortalDataSource;
import com.renvavan.portal.rpc.HttpRpc;
import com.renvavan.portal.rpc.ProcessResult;
import com.renvavan.portal.util.EnvironmentUtil;
import com.renvavan.portal.util.JsonTypeReference;
import com.renvavan.portal.util.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class SmmDataSourceFactoryBean extends AbstractFactoryBean<PortalDataSource> {

    public static final String  CMD_GET_PORTAL_DSCONFIG = "getPortalDataSourceConfig";

    private String              username;
    private String              password;

    @Value("${smm.server.url}")
    private String              smmServerUrl;

    @Autowired
    private AppService          appService;

    /**
     * For CMD_GET_PORTAL_DSCONFIG this yields smmServerUrl followed by
     * "/pub/rpc/app-meta!getPortalDataSourceConfig.action".
     */
    private String getUrl(String method) {
        return smmServerUrl + "/pub/rpc/app-meta!" + method + ".action";
    }

    private Map<String, String> getSmmDataSourceConfig() {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("appCode", appService.getLocalAppCode());
        query.put("realIp", EnvironmentUtil.getAllLocalIps());

        ProcessResult result = HttpRpc.call(getUrl(CMD_GET_PORTAL_DSCONFIG), query);
        // A failed call returns null, so createInstance's notEmpty check receives null.
        if (result.isSuccess()) {
            return result.getValue(new JsonTypeReference<Map<String, String>>() {
            });
        }
        return null;
    }

    @Override
    protected PortalDataSource createInstance() throws Exception {
        // The credentials come only from the setters, not from the RPC result, so both must be
        // configured before the bean is created.
        ValidateUtil.notEmpty(username, "username MUST be set!");
        ValidateUtil.notEmpty(password, "password MUST be set!");

        Map<String, String> properties = getSmmDataSourceConfig();
        ValidateUtil.notEmpty(properties, "get smm datasource error!");
        return new PortalDataSource(properties, username, password);
    }

    @Override
    protected void destroyInstance(PortalDataSource dataSource) throws Exception {
        // Spring calls this when a singleton factory is destroyed, so the data source is shut down
        // along with the context.
        dataSource.shutdown();
    }

    @Override
    public Class<?> getObjectType() {
        return PortalDataSource.class;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
