package com.renvavan.portal.dao.ibatis;

import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;

public class CountStatementUtil {

	/**
	 * The count statement of select X is the statement XCount of the sql map. It is looked up in
	 * the delegate, so a missing one fails with iBATIS's own error naming it.
	 */
	public static String getCountStatementId(String id, SqlMapExecutorDelegate delegate) {
		String countStatementId = id + "Count";
		delegate.getMappedStatement(countStatementId);
		return countStatementId;
	}
}
