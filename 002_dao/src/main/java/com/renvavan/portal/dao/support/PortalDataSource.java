package com.renvavan.portal.dao.support;

import com.renvavan.portal.util.ExceptionUtil;
import com.renvavan.portal.util.ReflectionUtil;
import com.renvavan.portal.util.StringUtil;
import com.jolbox.bonecp.BoneCPDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.log4jdbc.ConnectionSpy;
import net.sf.log4jdbc.SpyLogFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Delegates to a BoneCP pool that switchDataSource can replace at runtime; connections it hands
 * out may be wrapped for JDBC logging.
 */
public class PortalDataSource extends DelegatingDataSource {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private String overrideUsername;
	private String overridePassword;
	private Map<String, String> currentConfig;

	/**
	 * Create a new PortalDataSource instance.
	 * 
	 * @param config
	 *            Map
	 */
	public PortalDataSource(Map<String, String> config) {
		BoneCPDataSource targetDataSource = createDataSource(config);
		super.setTargetDataSource(targetDataSource);
		currentConfig = config;
	}

	/**
	 * support username and password override
	 * 
	 * @param config
	 * @param overrideUsername
	 * @param overridePassword
	 */
	public PortalDataSource(Map<String, String> config, String overrideUsername, String overridePassword) {
		// Set before createDataSource, which reads them to patch the config.
		this.overrideUsername = overrideUsername;
		this.overridePassword = overridePassword;
		BoneCPDataSource targetDataSource = createDataSource(config);
		super.setTargetDataSource(targetDataSource);
		currentConfig = config;
	}

	@Override
	public Connection getConnection() throws SQLException {
		logger.trace("Fetching JDBC Connection from DataSource");
		return wrapLogConnection(super.getConnection());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		logger.trace("Fetching JDBC Connection from DataSource with username & password");
		return wrapLogConnection(super.getConnection(username, password));
	}

	/**
	 * Switch datasource
	 */
	public void switchDataSource(Map<String, String> config) {
		logger.info("Switch to new datasource requested.");
		DataSource oldDS = super.getTargetDataSource();
		if (!(oldDS instanceof BoneCPDataSource)) {
			throw new UnsupportedOperationException("Unknown datasource type! Was expecting BoneCPDataSource but received " + oldDS.getClass() + ". Not switching datasource!");
		}
		// create new datasource and swap the target with updated info
		BoneCPDataSource newDS = createDataSource(config);
		super.setTargetDataSource(newDS);
		currentConfig = config;

		// Closed only after the swap, so new requests already reach the new pool.
		logger.debug("Shutting down old datasource slowly...");
		((BoneCPDataSource)oldDS).close();
	}

	/**
	 * Test datasource connectivity
	 * @param config
	 */
	public void testNewDataSource(Map<String, String> config){
		// Opens one connection and closes the pool; a failure surfaces as an unchecked exception.
		// Override credentials are written into config here too.
		BoneCPDataSource ds = createDataSource(config);
		ds.close();
	}

	/**
	 * Shutdown datasource
	 */
	public void shutdown() {
		logger.info("Shutdown datasource...");
		DataSource oldDS = super.getTargetDataSource();
		if (!(oldDS instanceof BoneCPDataSource)) {
			logger.warn("Unknown datasource type! Was expecting BoneCPDataSource but received " + oldDS.getClass() + ". Not shutdown datasource!");
			return;
		}
		((BoneCPDataSource)oldDS).close();
	}

	/**
	 * Returns the current datasource config info.
	 * @return map
	 */
	public Map<String, String> getConfig() {
		return currentConfig;
	}

	/**
	 * Set properties on the bonecp datasource
	 * @param config
	 * @return BoneCPDataSource object
	 */
	private BoneCPDataSource createDataSource(Map<String, String> config) {
		// apply overrides if necessary
		if (StringUtil.isNotBlank(overrideUsername))
			config.put("username", overrideUsername);
		// Writes into the caller's map, so the map must be mutable, and getConfig later shows the
		// overridden values.
		if (StringUtil.isNotBlank(overridePassword))
			config.put("password", overridePassword);

		try {
			BoneCPDataSource ds = new BoneCPDataSource();
			for (Map.Entry<String, String> e : config.entrySet()) {
				String key = e.getKey();
				Object value = e.getValue();
				// Keys are BoneCP property names, such as the username and password set above.
				ReflectionUtil.setProperty(ds, key, value);
			}
			// force bonecp to initialize, test connection before continuing
			ds.getConnection().close();
			return ds;
		} catch (SQLException e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	/**
	 * Conditionally wrap a connection for logging.
	 * @param targetConnection
	 * @return the spy connection if JDBC logging is enabled, otherwise the target connection
	 */
	private Connection wrapLogConnection(Connection targetConnection) {
		// Checked on every call, so turning logging on or off affects the next connection fetched.
		if (SpyLogFactory.getSpyLogDelegator().isJdbcLoggingEnabled()) {
			return new ConnectionSpy(targetConnection);
		}
		return targetConnection;
	}
}
