/*
 * Spring factory bean that builds a PortalDataSource from the configuration properties selected by
 * prefix, and shuts that data source down when the container destroys the bean.
 */
package com.renvavan.portal.dao.support;

import com.renvavan.portal.config.PropsUtil;
import com.renvavan.portal.util.ValidateUtil;

import java.util.Map;

import org.springframework.beans.factory.config.AbstractFactoryBean;

public class LocalDataSourceFactoryBean extends AbstractFactoryBean<PortalDataSource> {
	
	/**
	 * Default prefix; setPrefix replaces it, and the value is checked when the instance is
	 * created.
	 */
	private String prefix = "jdbc.";
	
	public void setPrefix(String prefix) {
		this.prefix=prefix;
	}
	
	@Override
	protected PortalDataSource createInstance() throws Exception {
		ValidateUtil.notEmpty(prefix, "prefix MUST be set!");
		Map<String, String> properties = PropsUtil.getMap(prefix, true);
		return new PortalDataSource(properties);
	}
	
	@Override
	protected void destroyInstance(PortalDataSource dataSource) throws Exception { 
		dataSource.shutdown();
	}
	

	@Override
	public Class<?> getObjectType() {
		return PortalDataSource.class;
	}

	 
}
