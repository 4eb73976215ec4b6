/*
 * Tests IBatisDao over an SqlMapClient that PortalSqlMapClientFactoryBean builds from
 * sqlmap-config.xml on an in-memory H2 PortalDataSource. createItems runs once, creates the table,
 * gives the shared dao a client built with no SqlExecutor and inserts 35 rows that the first two
 * tests share. The third test builds its own dao with a counting executor to check that the
 * factory hands the given executor to the client and that the shared client keeps the plain
 * SqlExecutor.
 */
package com.renvavan.portal.dao.ibatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapException;
import com.ibatis.sqlmap.engine.execution.SqlExecutor;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.ibatis.sqlmap.engine.mapping.statement.RowHandlerCallback;
import com.ibatis.sqlmap.engine.scope.StatementScope;
import com.renvavan.portal.dao.support.PortalDataSource;
import com.renvavan.portal.dao.support.PortalDataSourceTest;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

public class IBatisDaoTest {

    /** Counts the queries it runs. */
    public static class CountingSqlExecutor extends SqlExecutor {
        int queries;

        @Override
        public void executeQuery(StatementScope statementScope, Connection conn, String sql, Object[] parameters,
                int skipResults, int maxResults, RowHandlerCallback callback) throws SQLException {
            // Counting comes before the delegate call, so a query that throws is still counted.
            queries++;
            super.executeQuery(statementScope, conn, sql, parameters, skipResults, maxResults, callback);
        }
    }

    /**
     * Set once in createItems before any client is built, because client reads it.
     */
    private static PortalDataSource dataSource;

    private static IBatisDao dao = new IBatisDao();

    /**
     * afterPropertiesSet must run after the three setters and before getObject, since it builds
     * the client from them; passing null leaves the client with a plain SqlExecutor, as the last
     * test asserts.
     */
    private static SqlMapClient client(SqlExecutor sqlExecutor) throws Exception {
        PortalSqlMapClientFactoryBean factory = new PortalSqlMapClientFactoryBean();
        factory.setConfigLocation(new ClassPathResource("sqlmap-config.xml"));
        factory.setDataSource(dataSource);
        factory.setSqlExecutor(sqlExecutor);
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    /** 35 items: C00 to C34, each with its number as quantity. */
    @BeforeClass
    public static void createItems() throws Exception {
        // DB_CLOSE_DELAY=-1 in h2Config keeps the table after this connection closes.
        dataSource = new PortalDataSource(PortalDataSourceTest.h2Config("ibatis"));
        Connection conn = dataSource.getConnection();
        conn.createStatement().execute("create table item (code varchar(10) primary key, qty int)");
        conn.close();
        dao.setSqlMapClientWorkAround(client(null));
        for (int i = 0; i < 35; i++) {
            // %02d pads to two digits (7 gives C07), so ordering by code matches numeric order,
            // which the C20 to C29 page relies on.
            dao.insert("insertItem", item(String.format("C%02d", i), i));
        }
    }

    /**
     * The parameter map the insert and update statements read code and qty from.
     */
    private static Map<String, Object> item(String code, int qty) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("code", code);
        item.put("qty", qty);
        return item;
    }

    @Test
    public void statementsRunThroughTheFactoryClient() {
        // update returns the number of rows changed, here the one row C01.
        assertEquals(1, dao.update("updateItem", item("C01", 100)));
        assertEquals(Integer.valueOf(100), dao.queryForObject("getQty", "C01"));
        // Inserting and then deleting X01 leaves 35 rows, so the counts here and in the total test
        // hold in any test order.
        dao.insert("insertItem", item("X01", 1));
        assertEquals(1, dao.delete("deleteItem", "X01"));
        List<String> codes = dao.queryForList("listCodes");
        assertEquals(35, codes.size());
        // Skips 20 rows and takes at most 10; the expected page assumes listCodes orders by code.
        List<String> page = dao.queryForList("listCodes", null, 20, 10);
        assertEquals("[C20, C21, C22, C23, C24, C25, C26, C27, C28, C29]", page.toString());
    }

    @Test
    public void totalComesFromTheCountStatement() {
        // The total comes from a separate count statement, not from fetching the list.
        assertEquals(35, dao.queryForTotal("listCodes", null));
        try {
            // The expected message shows the count statement's id is the statement id plus Count,
            // so getQty needs a getQtyCount, and without one the call throws SqlMapException.
            dao.queryForTotal("getQty", "C01");
            fail();
        } catch (SqlMapException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("getQtyCount"));
        }
    }

    @Test
    public void givenSqlExecutorRunsTheStatements() throws Exception {
        CountingSqlExecutor counting = new CountingSqlExecutor();
        IBatisDao countingDao = new IBatisDao();
        countingDao.setSqlMapClientWorkAround(client(counting));
        countingDao.queryForList("listCodes");
        assertEquals(1, counting.queries);
        // The cast reaches the client's delegate, where the executor the factory was given is
        // kept.
        assertSame(counting, ((SqlMapClientImpl) countingDao.getSqlMapClient()).getDelegate().getSqlExecutor());
        // assertSame on the class demands exactly SqlExecutor, not a subclass.
        assertSame(SqlExecutor.class, ((SqlMapClientImpl) dao.getSqlMapClient()).getDelegate().getSqlExecutor().getClass());
    }
}
