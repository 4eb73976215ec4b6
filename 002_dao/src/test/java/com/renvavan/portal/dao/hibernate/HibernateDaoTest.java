/*
 * Tests HibernateDao against an H2 database wired as a Spring application would: a Hibernate
 * session factory built once for the annotated Item class, with the schema created at startup, and
 * a Hibernate transaction manager. Each test runs in a transaction that is opened before five seed
 * items are saved and rolled back after, so every test starts from the same five rows. The tests
 * cover session calls, criteria paging with totals, HQL parameter forms, batch updates and the
 * duplicate-property check.
 */
package com.renvavan.portal.dao.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvavan.portal.dao.RecordResult;
import com.renvavan.portal.dao.support.PortalDataSource;
import com.renvavan.portal.dao.support.PortalDataSourceTest;
import com.renvavan.portal.exception.GenericException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Environment;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.orm.hibernate4.LocalSessionFactoryBuilder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class HibernateDaoTest {

    private static SessionFactory sessionFactory;

    private static HibernateTransactionManager transactionManager;

    /**
     * JUnit makes a new instance per test, so each test gets a fresh dao, which begin points at
     * the shared factory.
     */
    private HibernateDao dao = new HibernateDao();

    private TransactionStatus transaction;

    /** The session factory and transaction manager as a Spring application wires them. */
    @BeforeClass
    public static void buildSessionFactory() {
        sessionFactory = new LocalSessionFactoryBuilder(new PortalDataSource(PortalDataSourceTest.h2Config("hibernate")))
                .addAnnotatedClasses(Item.class)
                .setProperty(Environment.DIALECT, "org.hibernate.dialect.H2Dialect")
                .setProperty(Environment.HBM2DDL_AUTO, "create").buildSessionFactory();
        transactionManager = new HibernateTransactionManager(sessionFactory);
    }

    /** Five items in a transaction that each test rolls back: codes A01 to A05, quantities 3 1 2 1 3. */
    @Before
    public void begin() {
        dao.setSessionFactory(sessionFactory);
        // The transaction starts before the saves, so the rollback also removes the seed rows.
        transaction = transactionManager.getTransaction(new DefaultTransactionDefinition());
        int[] qty = {3, 1, 2, 1, 3};
        for (int i = 0; i < qty.length; i++) {
            dao.save(new Item("A0" + (i + 1), "n" + (i + 1), qty[i]));
        }
    }

    @After
    public void rollback() {
        transactionManager.rollback(transaction);
    }

    private static String codes(List<Item> items) {
        StringBuilder buf = new StringBuilder();
        for (Item item : items) {
            buf.append(item.code).append(' ');
        }
        // trim drops the trailing space, giving strings such as "A01 A05".
        return buf.toString().trim();
    }

    /**
     * LinkedHashMap keeps the primary sort first and the tie-break second; true means ascending.
     */
    private static Map<String, Boolean> order(String property, boolean asc, String then, boolean thenAsc) {
        Map<String, Boolean> order = new LinkedHashMap<String, Boolean>();
        order.put(property, asc);
        order.put(then, thenAsc);
        return order;
    }

    @Test
    public void crudAndSessionCalls() {
        Item a = new Item("B01", "bolt", 1);
        assertSame(a, dao.save(a));
        assertEquals(a.id, dao.getIdentifier(a));
        // evict detaches a and update reattaches it, so contains goes false and then true.
        dao.evict(a);
        assertFalse(dao.contains(a));
        a.qty = 2;
        dao.update(a);
        assertTrue(dao.contains(a));
        dao.flush();
        // flush then clear writes pending changes and empties the session, so the next get reads
        // the row from the database.
        dao.clear();
        assertEquals(2, dao.get(Item.class, a.id).qty);

        Item detached = new Item("B01", "nut", 3);
        detached.id = a.id;
        // merge copies the detached state onto the stored row, so name becomes "nut" and qty 3.
        dao.merge(detached);
        dao.flush();
        dao.clear();
        Item locked = dao.getAndLock(Item.class, a.id);
        assertEquals("nut", locked.name);
        dao.lock(locked);
        locked.qty = 9;
        // qty 9 was only set in memory; getAndRefresh rereads the row and gives back 3.
        assertEquals(3, dao.getAndRefresh(Item.class, a.id).qty);

        Item b = new Item("B02", "pin", 4);
        dao.saveOrUpdate(b);
        b.name = "unsaved";
        dao.refresh(b);
        assertEquals("pin", b.name);
        // The unknown id -1 is expected to be skipped rather than to fail, leaving two entities.
        assertEquals(2, dao.getByIds(Item.class, new Long[] {a.id, b.id, -1L}).size());

        dao.delete(b);
        dao.delete(Item.class, a.id);
        // Deleting a missing id is expected to do nothing.
        dao.delete(Item.class, -1L);
        assertNull(dao.get(Item.class, a.id));
        assertEquals(5, dao.getAll(Item.class).size());
        assertEquals("A05 A04 A03 A02 A01", codes(dao.getAll(Item.class, "code", false)));
        // qty ascending with ties by code descending gives A04 A02 (qty 1), A03 (qty 2), A05 A01
        // (qty 3).
        assertEquals("A04 A02 A03 A05 A01", codes(dao.getAll(Item.class, order("qty", true, "code", false))));
        try {
            dao.save(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("entity不能为空", e.getMessage());
        }
    }

    @Test
    public void criteriaQueryPagesInOrderWithTotal() {
        Criterion[] qtyAtLeast2 = {Restrictions.ge("qty", 2)};
        // qty of at least 2 matches A01, A03 and A05. Sorting by qty descending, then code, gives
        // A01 A05 A03. first 1 and max 2 skip A01, leaving A05 A03, while total stays 3.
        RecordResult<Item> page = dao.query(Item.class, qtyAtLeast2, order("qty", false, "code", true), 1, 2);
        assertEquals("A05 A03", codes(page.getRecords()));
        assertEquals(3, page.getTotal());

        // With max 0 no paging is applied, so all three come back even though first is 1.
        RecordResult<Item> all = dao.query(Item.class, qtyAtLeast2, order("code", true, "qty", true), 1, 0);
        assertEquals("A01 A03 A05", codes(all.getRecords()));
        assertEquals(3, all.getTotal());
        assertEquals(3, dao.query(Item.class, qtyAtLeast2, null, 0, 0).getRecords().size());
    }

    @Test
    public void hqlQueriesBindEachParameterForm() {
        // The same query with positional values given as an Object[], a primitive int[], a List, a
        // named map and a single value.
        assertEquals("A02 A04", codes(dao.<Item> query("from Item where qty = ? order by code", new Object[] {1})));
        assertEquals("A01 A05", codes(dao.<Item> query("from Item where qty = ? order by code", new int[] {3})));
        assertEquals("A02 A04", codes(dao.<Item> query("from Item where qty = ? order by code", Arrays.asList(1))));
        assertEquals("A01 A05", codes(dao.<Item> query("from Item where qty = :qty order by code", Collections.singletonMap("qty", 3))));
        assertEquals("A03", codes(dao.<Item> query("from Item where code = ?", "A03")));
        // Offset 1 and two rows of the five ordered by code give A02 A03.
        assertEquals("A02 A03", codes(dao.<Item> query("from Item order by code", 1, 2)));
        // Given a name instead of HQL text; skipping one of the two qty-3 rows leaves A05.
        assertEquals("A05", codes(dao.<Item> query("QRY_itemsByQty", 3, 1, 5)));
        assertEquals(2, dao.queryForTotal("select count(*) from Item where qty = ?", 3, 0, 0));
        // The paging arguments do not change the count, which is 2 either way.
        assertEquals(2, dao.queryForTotal("select count(*) from Item where qty = ?", 3, 1, 1));

        // The update sets A02 and A04 from qty 1 to 5 and returns 2; the delete then removes those
        // two, leaving three.
        assertEquals(2, dao.batchExecute("update Item set qty = ? where qty = ?", 5, 1));
        assertEquals(2, dao.batchExecute("delete from Item where qty = :qty", Collections.<String, Object> singletonMap("qty", 5)));
        assertEquals(3, dao.getAll(Item.class).size());
    }

    @Test
    public void findByAndDuplicateCheck() {
        assertEquals("A01 A05", codes(dao.findBy(Item.class, "qty", 3)));
        Item a02 = dao.findDistinctBy(Item.class, "code", "A02");
        assertEquals("n2", a02.name);

        // With the row's own id excluded, its own code is not a duplicate. With no id, an unused
        // code passes and a used one throws.
        dao.checkPropertyExists(Item.class, a02.id, "code", "A02");
        dao.checkPropertyExists(Item.class, null, "code", "B99");
        try {
            dao.checkPropertyExists(Item.class, null, "code", "A02");
            fail();
        } catch (GenericException e) {
            // The message comes from GenericException(key, args), whose args text is
            // Arrays.toString of the array.
            assertEquals("portal.object.exists [[code], [A02]]", e.getMessage());
        }
    }
}
