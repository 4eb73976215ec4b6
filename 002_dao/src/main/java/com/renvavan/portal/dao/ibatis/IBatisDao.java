/*
 * Runs iBATIS mapped statements, named by statement id, through Spring's SqlMapClientTemplate and
 * hands results back with an unchecked cast to the type the caller assigns them to, so a wrong
 * type fails at the caller. The SqlMapClient must be set, here through setSqlMapClientWorkAround,
 * before any call. queryForTotal pairs a paged select with its count statement.
 */
package com.renvavan.portal.dao.ibatis;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

/**
 * <P> Function Describe:  xml  --> statementID --> sql for dao
 */
public class IBatisDao extends SqlMapClientDaoSupport {

	/**
	 * Built with getClass(), so log lines carry the concrete subclass name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * workaround parent final setSqlMapClient method
	 * @param sqlMapClient
	 */
	public void setSqlMapClientWorkAround(SqlMapClient sqlMapClient) {
		// Only forwards to the inherited setter, giving it a second property name for wiring.
		super.setSqlMapClient(sqlMapClient);
	}


	private String getRealId(String id) {
		return id;
	}

	public <X> X queryForObject(String id) {
		return (X) getSqlMapClientTemplate().queryForObject(getRealId(id));
	}

	public <X> X queryForObject(String id, Object param) {
		return (X) getSqlMapClientTemplate().queryForObject(getRealId(id), param);
	}

	public <X> X queryForObject(String id, Object param, Object result) {
		return (X) getSqlMapClientTemplate().queryForObject(getRealId(id), param, result);
	}

	public <X> List<X> queryForList(String id) {
		return getSqlMapClientTemplate().queryForList(getRealId(id));
	}

	public <X> List<X> queryForList(String id, Object param) {
		return getSqlMapClientTemplate().queryForList(getRealId(id), param);
	}

	public <X> X insert(String id, Object object) {
		return (X) getSqlMapClientTemplate().insert(id, object);
	}

	public int update(String id, Object object) {
		return getSqlMapClientTemplate().update(id, object);
	}

	public int delete(String id, Object object){
		return getSqlMapClientTemplate().delete(id, object);
	}

	/**
	 * Skips skipResults rows and returns at most maxResults, e.g. 20 and 10 give rows 21 to 30.
	 */
	public <X> List<X> queryForList(String id, Object param, int skipResults, int maxResults) {
		return getSqlMapClientTemplate().queryForList(id, param, skipResults, maxResults);
	}

	/**
	 * @param id queryForPage select id
	 * @param param queryForPage
	 * @return total count from the matching count statement
	 */
	public int queryForTotal(String id, Object param) {
		String countStatementId = CountStatementUtil.getCountStatementId(id, ((SqlMapClientImpl) getSqlMapClientTemplate().getSqlMapClient()).getDelegate());
		// The count statement must return a Long, which is narrowed to int here.
		return ((Long) queryForObject(countStatementId, param)).intValue();
	}
}
