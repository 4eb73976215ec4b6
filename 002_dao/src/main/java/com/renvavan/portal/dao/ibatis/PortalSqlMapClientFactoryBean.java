/*
 * Builds the SqlMapClient through Spring's iBATIS factory and then, when an SqlExecutor was
 * injected and the client is an SqlMapClientImpl, writes that executor into the client's executor
 * delegate by reflection, so statements run by that client go through it.
 */
package com.renvavan.portal.dao.ibatis;

import com.renvavan.portal.util.ReflectionUtil;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.execution.SqlExecutor;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ibatis.SqlMapClientFactoryBean;

public class PortalSqlMapClientFactoryBean extends SqlMapClientFactoryBean {
	private Logger logger = LoggerFactory.getLogger(PortalSqlMapClientFactoryBean.class);

	private SqlExecutor sqlExecutor;

	public void setSqlExecutor(SqlExecutor sqlExecutor) {
		this.sqlExecutor = sqlExecutor;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Must run first: getObject only has the built client after it.
		super.afterPropertiesSet();

		SqlMapClient c = getObject();
		// replace the delegate's sqlExecutor field with the configured one
		if (sqlExecutor != null && c instanceof SqlMapClientImpl) {
			SqlMapClientImpl client = (SqlMapClientImpl) c;

			SqlMapExecutorDelegate delegate = client.getDelegate();
			// The string must match the delegate's field name exactly.
			ReflectionUtil.setFieldValue(delegate, "sqlExecutor", sqlExecutor);

			logger.debug("success set ibatis SqlMapClient.sqlExecutor = {}", sqlExecutor.getClass().getName());
		}
	}


}
