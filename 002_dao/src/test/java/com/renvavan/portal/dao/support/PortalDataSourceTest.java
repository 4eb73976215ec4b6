/*
 * Tests PortalDataSource and LocalDataSourceFactoryBean on in-memory H2 databases. h2Config builds
 * the BoneCP property map that other test classes reuse, databaseOf reads which database a pool
 * reaches through H2's DATABASE() function, and assertClosed expects getConnection to fail on a
 * shut pool. The first test builds from portal properties by prefix and checks that destroy closes
 * the pool. The second checks override credentials, switching pools, a failed trial that keeps the
 * current pool, and that shutdown closes every pool the source has held.
 */
package com.renvavan.portal.dao.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jolbox.bonecp.BoneCPDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.log4jdbc.ConnectionSpy;

import org.junit.Test;

public class PortalDataSourceTest {

    /** The BoneCP config of an in-memory H2 database that lives as long as the JVM. */
    public static Map<String, String> h2Config(String name) {
        Map<String, String> config = new HashMap<String, String>();
        // DB_CLOSE_DELAY=-1 keeps the database while the JVM runs; without it, data written by one
        // connection would vanish once the last connection closed.
        config.put("jdbcUrl", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        config.put("username", "sa");
        config.put("maxConnectionsPerPartition", "2");
        return config;
    }

    private static String databaseOf(DataSource ds) throws SQLException {
        Connection conn = ds.getConnection();
        try {
            // As the asserts show, the name comes back upper case, so mem:second reads SECOND.
            ResultSet rs = conn.createStatement().executeQuery("call database()");
            rs.next();
            return rs.getString(1);
        } finally {
            conn.close();
        }
    }

    /**
     * Any SQLException from getConnection counts as a closed pool.
     */
    private static void assertClosed(DataSource ds) {
        try {
            ds.getConnection();
            fail("pool still open");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void localFactoryBuildsFromPortalProperties() throws Exception {
        LocalDataSourceFactoryBean factory = new LocalDataSourceFactoryBean();
        // The default prefix must give a database named LOCAL and a pool of 2 per partition, as
        // the asserts expect.
        factory.afterPropertiesSet();
        PortalDataSource ds = factory.getObject();
        assertEquals("LOCAL", databaseOf(ds));
        assertEquals("2", ds.getConfig().get("maxConnectionsPerPartition"));
        factory.destroy();
        assertClosed(ds);

        LocalDataSourceFactoryBean other = new LocalDataSourceFactoryBean();
        // The prefix picks another group of keys from the same properties, here a database named
        // OTHER.
        other.setPrefix("other.");
        other.afterPropertiesSet();
        assertEquals("OTHER", databaseOf(other.getObject()));
        other.destroy();

        LocalDataSourceFactoryBean none = new LocalDataSourceFactoryBean();
        // An empty prefix is rejected in afterPropertiesSet, not in the setter.
        none.setPrefix("");
        try {
            none.afterPropertiesSet();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("prefix MUST be set!", e.getMessage());
        }
    }

    @Test
    public void switchOverrideTestAndSpy() throws Exception {
        // The first connection to a new H2 database makes its user the owner, so later connections
        // to first and second must log in as owner.
        DriverManager.getConnection("jdbc:h2:mem:first;DB_CLOSE_DELAY=-1", "owner", "secret").close();
        Connection owner = DriverManager.getConnection("jdbc:h2:mem:second;DB_CLOSE_DELAY=-1", "owner", "secret");
        owner.createStatement().execute("create table t (x int)");
        owner.createStatement().execute("insert into t values (7)");
        owner.close();

        Map<String, String> second = h2Config("second");
        // The h2Config user sa with a wrong password cannot log in to second, so the constructor
        // throws.
        second.put("password", "wrong");
        try {
            new PortalDataSource(second);
            fail("the owner's credentials are needed");
        } catch (RuntimeException expected) {
        }
        // The two extra arguments override the username and password of the config.
        PortalDataSource ds = new PortalDataSource(h2Config("first"), "owner", "secret");
        assertTrue(ds.getConnection() instanceof ConnectionSpy);
        // Kept so the end of the test can check that shutdown also closed this earlier pool.
        BoneCPDataSource firstPool = (BoneCPDataSource) ds.getTargetDataSource();
        // switchDataSource keeps the given map as the new config and writes the override
        // credentials into it, so second, which held sa and a wrong password, now holds owner and
        // secret.
        ds.switchDataSource(second);
        assertSame(second, ds.getConfig());
        assertEquals("owner", second.get("username"));
        assertEquals("secret", second.get("password"));
        Connection conn = ds.getConnection();
        ResultSet rs = conn.createStatement().executeQuery("select x from t");
        rs.next();
        assertEquals(7, rs.getInt(1));
        conn.close();

        Map<String, String> bad = h2Config("bad");
        bad.put("jdbcUrl", "jdbc:nodriver:bad");
        try {
            // A URL no driver accepts makes the trial throw, and the asserts after it show the
            // config and the pool in use stay on second.
            ds.testNewDataSource(bad);
            fail();
        } catch (RuntimeException expected) {
        }
        assertSame(second, ds.getConfig());
        assertEquals("SECOND", databaseOf(ds));

        BoneCPDataSource secondPool = (BoneCPDataSource) ds.getTargetDataSource();
        // Both pools are closed afterwards, the current one and the one replaced by the switch.
        ds.shutdown();
        assertClosed(secondPool);
        assertClosed(firstPool);
    }
}
