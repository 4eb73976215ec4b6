/*
 * Tests the PortalDataSource that smm-context.xml gets through SmmDataSourceFactoryBean from the
 * SMM stub server, and PortalDataSourceUpdateHandler, which switches that source on a message.
 * load writes the stub's properties to a temp file, starts the stub on a free port, points the
 * system property smm.server.url at it and builds the context, then stops the stub, so the config
 * is fetched only while the context starts. That system property stays set for later tests in the
 * same JVM.
 */
package com.renvavan.portal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvavan.portal.dao.support.PortalDataSource;
import com.renvavan.portal.stub.SmmStubServer;
import com.renvavan.portal.util.EnvironmentUtil;
import com.renvavan.portal.util.JsonUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The data source of smm-context.xml, fed by the SMM stub, and the switch-database handler. */
public class SmmDataSourceTest {

    /**
     * The stub strips the demo. prefix and serves jdbcUrl and maxConnectionsPerPartition for app
     * demo.
     */
    private static final String DEMO = "demo.jdbcUrl=jdbc:h2:mem:smmdemo;DB_CLOSE_DELAY=-1\ndemo.maxConnectionsPerPartition=2\n";

    /** Loads smm-context.xml against a stub that serves the given app configs. */
    private static ClassPathXmlApplicationContext load(String stubProperties) throws Exception {
        File file = File.createTempFile("smm-stub", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), stubProperties.getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which the URL then reads back.
        HttpServer stub = SmmStubServer.start(0, file.getPath());
        try {
            System.setProperty("smm.server.url", "http://127.0.0.1:" + stub.getAddress().getPort());
            return new ClassPathXmlApplicationContext("smm-context.xml");
        } finally {
            // The stub stops even when building the context fails, so a failed load leaves no port
            // open.
            stub.stop(0);
        }
    }

    private static String query(PortalDataSource ds, String sql) throws Exception {
        Connection conn = ds.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            rs.next();
            return rs.getString(1);
        } finally {
            conn.close();
        }
    }

    @Test
    public void factoryBuildsTheDataSourceThatSmmNamesForThisApp() throws Exception {
        // Creating smmdemo as user smm first means the context's source must log in with smm and
        // secret; the asserts show the context puts both into its config.
        Connection owner = DriverManager.getConnection("jdbc:h2:mem:smmdemo;DB_CLOSE_DELAY=-1", "smm", "secret");
        owner.createStatement().execute("create table t (x int)");
        owner.createStatement().execute("insert into t values (7)");
        owner.close();
        ClassPathXmlApplicationContext context = load(DEMO);
        PortalDataSource ds = context.getBean(PortalDataSource.class);
        assertEquals("7", query(ds, "select x from t"));
        assertEquals("smm", ds.getConfig().get("username"));
        assertEquals("secret", ds.getConfig().get("password"));
        context.close();

        try {
            // With no demo keys the stub answers success false, and the root cause of the failed
            // context carries the factory's message.
            load("other.jdbcUrl=jdbc:h2:mem:other\n");
            fail();
        } catch (Exception e) {
            assertEquals("get smm datasource error!", ExceptionUtils.getRootCause(e).getMessage());
        }
        SmmDataSourceFactoryBean factory = new SmmDataSourceFactoryBean();
        factory.setUsername("smm");
        // An empty password is rejected in afterPropertiesSet, as an empty prefix is in
        // LocalDataSourceFactoryBean.
        factory.setPassword("");
        try {
            factory.afterPropertiesSet();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("password MUST be set!", e.getMessage());
        }
    }

    /**
     * Builds the JSON of a DataSourceMessage for app demo on the given host, with a config that
     * holds only a jdbcUrl.
     */
    private static String message(String hostName) {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("appCode", "demo");
        message.put("hostName", hostName);
        message.put("config", Collections.singletonMap("jdbcUrl", "jdbc:h2:mem:switched;DB_CLOSE_DELAY=-1"));
        return JsonUtil.toJson(message);
    }

    @Test
    public void handlerSwitchesOnlyWhenThisAppAndHostAreSelected() throws Exception {
        ClassPathXmlApplicationContext context = load(DEMO);
        IMetaDataUpdateHandler handler = context.getBean(PortalDataSourceUpdateHandler.class);
        PortalDataSource ds = context.getBean(PortalDataSource.class);
        // The handler reaches the data source through the static PortalDataSourceContainer, which
        // the context filled with this same bean.
        assertSame(ds, PortalDataSourceContainer.getDataSource());

        // For a switch-database action the handler returns true even when another host is
        // selected, and the asserts after it show the database stays unchanged.
        assertTrue(handler.process("switch-database", message("another-host")));
        assertEquals("SMMDEMO", query(ds, "call database()"));
        // Any other action returns false and switches nothing.
        assertFalse(handler.process("switch-app", message(EnvironmentUtil.getLocalHostName())));
        assertEquals("SMMDEMO", query(ds, "call database()"));
        assertTrue(handler.process("switch-database", message(EnvironmentUtil.getLocalHostName())));
        assertEquals("SWITCHED", query(ds, "call database()"));
        // The message's config had only a jdbcUrl, yet the switched source still logs in as smm,
        // so the credentials carry over to the new config.
        assertEquals("smm", ds.getConfig().get("username"));
        context.close();

        // With no data source in the container the handler still claims the action and returns
        // true instead of throwing.
        new PortalDataSourceContainer().setDataSource(null);
        assertTrue(handler.process("switch-database", message(EnvironmentUtil.getLocalHostName())));
    }
}
