package com.renvavan.portal.dao.hibernate;

import com.renvavan.portal.dao.BasicDao;
import com.renvavan.portal.dao.RecordResult;
import com.renvavan.portal.exception.GenericException;
import com.renvavan.portal.util.ValidateUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

/**
 * 基于Hibernate实现的数据访问
 */
public class HibernateDao implements BasicDao {
    /** 注入sessionFactory */
    private SessionFactory sessionFactory;
    /**
     * getClass() names the logger after the runtime subclass.
     */
    protected transient Logger logger = LoggerFactory.getLogger(getClass());

    // ----------------------------------基本操作---------------------------------------------//

    /**
     * set sessionFactory
     * 
     * @param sessionFactory not null
     */
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * 得到session
     * 
     * @return
     */
    private Session getSession() {
        // getCurrentSession needs a session bound to the current context, typically an active
        // transaction. setSessionFactory must have been called first.
        return this.sessionFactory.getCurrentSession();
    }

    /**
     * 保存一个对象, not null
     * 
     * @param entity
     * @return
     */
    @Override
    public Object save(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        // Returns the same instance passed in, not the generated id. Hibernate writes the id into
        // the entity.
        getSession().save(entity);
        return entity;
    }

    /**
     * 保存或更新一个对象, not null
     * 
     * @param entity 数据库映射对象
     */
    @Override
    public void saveOrUpdate(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        getSession().saveOrUpdate(entity);
    }

    /**
     * 更新一个对象, not null
     * 
     * @param entity
     */
    @Override
    public void update(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        getSession().update(entity);
    }

    /**
     * 合并一个(临时)对象的值到源(持久)对象, not null
     * 
     * @param entity 数据库映射对象
     */
    public void merge(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        getSession().merge(entity);
    }

    /**
     * 用于删除一个对象, not null
     * 
     * @param entity 数据库映射对象
     */
    @Override
    public void delete(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        getSession().delete(entity);
    }

    @Override
    public void delete(Class<?> clazz, Serializable id) {
        ValidateUtil.notNull(clazz, "类名不能为空");
        ValidateUtil.notNull(id, "主键不能为空");
        // The entity is loaded before deletion, so an unknown id is a silent no-op rather than an
        // error.
        Object obj = getSession().get(clazz, id);
        if (obj != null) {
            getSession().delete(obj);
        }
    }

    /** 用于将缓存数据同步到数据库 */
    @Override
    public void flush() {
        getSession().flush();
    }

    /** 清空session中缓存的所有对象 */
    public void clear() {
        getSession().clear();
    }

    /**
     * 刷新一个对象, not null
     * 
     * @param entity
     */
    @Override
    public void refresh(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        getSession().refresh(entity);
    }

    /**
     * 一个对象是否存在于当前session中, not null
     * 
     * @param entity
     * @return
     */
    public boolean contains(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        return getSession().contains(entity);
    }

    /**
     * 删除缓存的一个对象，用于释放内存, not null
     * 
     * @param entity
     */
    public void evict(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        getSession().evict(entity);
    }

    /**
     * 得到对象的主键
     * 
     * @param entity 对象, not null
     * @return
     */
    public Serializable getIdentifier(Object entity) {
        ValidateUtil.notNull(entity, "entity不能为空");
        return getSession().getIdentifier(entity);
    }

    public void lock(Object entity) {
        // Uses a default lock wait of 1000 ms.
        lock(entity, 1000);
    }

    /**
     * 锁, not null
     * 
     * @param entity
     */
    public void lock(Object entity, int timeOut) {
        ValidateUtil.notNull(entity, "entity不能为空");
        // UPGRADE takes a pessimistic database row lock that is held until the transaction ends.
        // The timeout is in milliseconds.
        getSession().buildLockRequest(LockOptions.UPGRADE).setTimeOut(timeOut).lock(entity);
    }

    // -----------------------------------得到数据-----------------------------------------//
    /**
     * 根据主键id查询获取对象
     * 
     * @param clazz 类名, not null
     * @param id 主键, not null
     * @return
     */
    @Override
    public <T> T get(Class<T> clazz, Serializable id) {
        ValidateUtil.notNull(clazz, "类名不能为空");
        ValidateUtil.notNull(id, "主键不能为空");
        return (T) getSession().get(clazz, id);
    }

    /**
     * 根据主键id查询获取对象，并重新载入
     * 
     * @param clazz 类名, not null
     * @param id 主键, not null
     * @return
     */
    public <T> T getAndRefresh(Class<T> clazz, Serializable id) {
        T obj = get(clazz, id);
        // refresh re-reads the row from the database, discarding unflushed changes to this
        // instance in the session.
        if (obj != null) {
            getSession().refresh(obj);
        }
        return obj;
    }

    public <T> T getAndLock(Class<T> clazz, Serializable id) {
        // Fetches and locks in one step with no argument checks. Returns null when the id does not
        // exist.
        return (T) getSession().get(clazz, id, LockOptions.UPGRADE);
    }

    /**
     * 根据主键id查询获取对象们
     * 
     * @param clazz 类名, not null
     * @param ids 主键, not null
     * @return
     */
    @Override
    public <T> List<T> getByIds(Class<T> clazz, Serializable[] ids) {
        ValidateUtil.notNull(clazz, "类名不能为空");
        ValidateUtil.notNull(ids, "主键不能为空");
        Criteria criteria = getSession().createCriteria(clazz);
        ClassMetadata meta = sessionFactory.getClassMetadata(clazz);
        String idName = meta.getIdentifierPropertyName();
        // The entity must be mapped so its identifier property name can be looked up. Ids with no
        // row are simply absent from the result, and result order is not tied to the order of ids.
        criteria.add(Restrictions.in(idName, ids));
        return criteria.list();
    }

    /**
     * 得到数据库里clazz实例的全部数据集
     * 
     * @param clazz
     * @return
     */
    @Override
    public <T> List<T> getAll(Class<T> clazz) {
        Criteria criteria = getSession().createCriteria(clazz);
        return criteria.list();
    }

    /**
     * 得到数据库里clazz实例的全部数据集，并按propertyName排序
     * 
     * @param clazz
     * @param propertyName 排序字段,not null
     * @param isAsc
     * @return
     */
    @Override
    public <T> List<T> getAll(Class<T> clazz, String propertyName, boolean isAsc) {
        ValidateUtil.notNull(propertyName, "排序字段名不能为空");
        Criteria criteria = getSession().createCriteria(clazz);
        criteria.addOrder(isAsc ? Order.asc(propertyName) : Order.desc(propertyName));
        return criteria.list();
    }

    /**
     * 得到数据库里clazz实例的全部数据集，并按orderBys中的字段排序
     * 
     * @param clazz
     * @param orderBys 排序字段及是否正序,not empty
     * @return
     */
    @Override
    public <T> List<T> getAll(Class<T> clazz, Map<String, Boolean> orderBys) {
        ValidateUtil.notEmpty(orderBys, "排序字段名不能为空");
        Criteria criteria = getSession().createCriteria(clazz);
        Iterator<String> iter = orderBys.keySet().iterator();
        while (iter.hasNext()) {
            String propertyName = iter.next();
            boolean isAsc = orderBys.get(propertyName);
            criteria.addOrder(isAsc ? Order.asc(propertyName) : Order.desc(propertyName));
        }
        return criteria.list();
    }

    // -----------------------------查询基本接口-----------------------------------------//

    /**
     * 分页查询，可选排序、参数集
     * 
     * @param <T>
     * @param clazz not null
     * @param paramCriteria 参数集
     * @param orderBys 排序字段及是否正序
     * @param firstResult 首条记录索引必须>=0
     * @param maxResults 最大记录数必须>=0,=0表示不限制
     * @return
     */
    @Override
    public <T> RecordResult<T> query(Class<T> clazz, Criterion[] paramCriteria,
            Map<String, Boolean> orderBys, int firstResult, int maxResults) {
        ValidateUtil.isTrue(firstResult >= 0, "第一条记录必须>=0");
        ValidateUtil.isTrue(maxResults >= 0, "最大记录数必须>=0,0表示不限制");
        RecordResult<T> result = new RecordResult<T>();
        result.setFirstResult(firstResult);
        result.setMaxResults(maxResults);
        Criteria criteria = getSession().createCriteria(clazz);
        // 排序
        Iterator<String> iter = orderBys == null ? Collections.<String> emptyIterator()
                : orderBys.keySet().iterator();
        while (iter.hasNext()) {
            String propertyName = iter.next();
            // Each map value is unboxed to boolean, so it must be non-null.
            boolean isAsc = orderBys.get(propertyName);
            criteria.addOrder(isAsc ? Order.asc(propertyName) : Order.desc(propertyName));
        }
        // 循环条件
        if (paramCriteria != null) {
            // All criteria are added to one Criteria and are therefore ANDed.
            for (Criterion param : paramCriteria) {
                criteria.add(param);
            }
        }
        // Paging is applied only when maxResults is non-zero. With 0, firstResult is ignored and
        // all matching rows come back.
        if (maxResults != 0) {
            criteria.setFirstResult(firstResult);
            criteria.setMaxResults(maxResults);
        }
        List<T> queryList = criteria.list();
        result.setRecords(queryList);
        // 总数
        if (firstResult >= 0 && maxResults > 0) {
            Criteria countCriteria = getSession().createCriteria(clazz);
            if (paramCriteria != null) {
                for (Criterion param : paramCriteria) {
                    countCriteria.add(param);
                }
            }
            countCriteria.setProjection(Projections.rowCount());
            // The row count goes through String.valueOf and parseInt, so any Number type works. A
            // count above Integer.MAX_VALUE throws NumberFormatException.
            result.setTotal(
                    Integer.parseInt(String.valueOf(countCriteria.uniqueResult())));
        } else {
            // When nothing is paged, the list already holds every match, so its size is the total.
            result.setTotal(queryList.size());
        }
        return result;
    }

    @Override
    public <T> List<T> query(String sqlString) {
        return createQuery(sqlString, null, 0, 0).list();
    }

    @Override
    public <T> List<T> query(String sqlString, Object params) {
        return createQuery(sqlString, params, 0, 0).list();
    }

    @Override
    public <T> List<T> query(String sqlString, int firstResult, int maxResults) {
        return createQuery(sqlString, null, firstResult, maxResults).list();
    }

    @Override
    public <T> List<T> query(String sqlString, Object params, int firstResult, int maxResults) {
        return createQuery(sqlString, params, firstResult, maxResults).list();
    }

    /**
     * 创建一个Query
     * 
     * @param sqlString
     * @param params
     * @param firstResult
     * @param maxResults
     * @return
     */
    private Query createQuery(String sqlString, Object params, int firstResult, int maxResults) {
        ValidateUtil.notEmpty(sqlString, "查询sqlString不能为空");
        ValidateUtil.isTrue(firstResult >= 0, "第一条记录必须>=0");
        ValidateUtil.isTrue(maxResults >= 0, "最大记录数必须>=0,0表示不限制");
        Query query = null;
        // Names are upper-cased before the prefix test, so "qry_userList" and "QRY_userList" both
        // resolve as named queries; any other string is parsed as HQL.
        if (sqlString.toUpperCase().startsWith(NAMEDQUERY_PREFIX)) {
            query = getSession().getNamedQuery(sqlString);
        } else {
            query = getSession().createQuery(sqlString);
        }
        // The array check comes first, so an array, primitive or not, binds positionally from
        // index 0. The batchExecute varargs always arrive here as an array, and calling it with no
        // values binds nothing.
        if (params != null && params.getClass().isArray()) {// 如果是数组
            Object[] arrayParams = ObjectUtils.toObjectArray(params);
            for (int i = 0; i < arrayParams.length; i++) {
                query.setParameter(i, arrayParams[i]);
            }
        } else if (params != null && params instanceof Iterable) {// 如果是集合
            Iterable<?> iterableParams = (Iterable<?>) params;
            Iterator<?> ir = iterableParams.iterator();
            int i = 0;
            while (ir.hasNext()) {
                query.setParameter(i, ir.next());
                i++;
            }
        } else if (params != null && params instanceof Map) {// 如果是键值对
            Map<?, ?> mapParams = (Map<?, ?>) params;
            for (Map.Entry<?, ?> param : mapParams.entrySet()) {
                String name = String.valueOf(param.getKey());
                Object val = param.getValue();
                query.setParameter(name, val);
            }
        } else if (params != null) {// 如果是单值
            query.setParameter(0, params);
        }
        // A maxResults of 0 leaves the row limit unset, which returns every row. firstResult is
        // always applied because it was validated as >= 0.
        if (maxResults > 0) {
            query.setMaxResults(maxResults);
        }
        if (firstResult >= 0) {
            query.setFirstResult(firstResult);
        }
        return query;
    }

    /**
     * 根据条件查询结果的总数
     * 
     * @param countSql
     * @param params
     * @param firstResult
     * @param maxResults
     * @return
     */
    public int queryForTotal(String countSql, Object params, int firstResult, int maxResults) {
        ValidateUtil.notEmpty(countSql, "查询sqlString不能为空");
        ValidateUtil.isTrue(firstResult >= 0, "第一条记录必须>=0");
        ValidateUtil.isTrue(maxResults >= 0, "最大记录数必须>=0,0表示不限制");
        Query query = createQuery(countSql, params, 0, 0);
        // uniqueResult expects the count query to return exactly one row, so the paging
        // arguments are not applied to it.
        return Integer.parseInt(query.uniqueResult().toString());
    }

    /**
     * 查询某一字段等于value的列表数据
     * 
     * @param <T>
     * @param clazz 类型, not null
     * @param propertyName 字段名称,not null
     * @param value 值
     * @return
     */
    public <T> List<T> findBy(Class<T> clazz, String propertyName, Object value) {
        ValidateUtil.notEmpty(propertyName, "propertyName不能为空");
        Criterion criterion = Restrictions.eq(propertyName, value);
        return getSession().createCriteria(clazz).add(criterion).list();
    }

    /**
     * 查询某一字段等于value的唯一一条数据
     * 
     * @param <T>
     * @param clazz 类型, not null
     * @param propertyName 字段名称,not null
     * @param value 值
     * @return
     */
    public <T> T findDistinctBy(Class<T> clazz, String propertyName, Object value) {
        ValidateUtil.notEmpty(propertyName, "propertyName不能为空");
        Criterion criterion = Restrictions.eq(propertyName, value);
        // Returns null when nothing matches. Hibernate throws if more than one row matches.
        return (T) getSession().createCriteria(clazz).add(criterion).uniqueResult();
    }

    /**
     * 检查单个字段是否已经存在
     * 
     * @param clazz
     * @param excludeId
     * @param propertyName
     * @param propertyValue
     */
    public <T> void checkPropertyExists(Class<T> clazz, Serializable excludeId, String propertyName,
            Object propertyValue) {
        checkPropertyExists(clazz, excludeId, new String[] {propertyName},
                new Object[] {propertyValue});
    }

    /**
     * 检查字段是否已经存在,依据Criteria，存在时抛出GenericException
     * 
     * @param <T>
     * @param clazz
     * @param excludeId 排除这个id 查询null表示不过滤
     * @param propertyName
     * @param propertyValue
     */
    public <T> void checkPropertyExists(Class<T> clazz, Serializable excludeId,
            String[] propertyName, Object[] propertyValue) {
        ValidateUtil.notNull(clazz, "类名不能为空");
        ValidateUtil.notEmpty(propertyName, "propertyName不能为空");
        ValidateUtil.isTrue(propertyName.length == propertyValue.length,
                "propertyName和propertyValue个数必须一致");
        Criteria criteria = getSession().createCriteria(clazz);
        for (int i = 0; i < propertyName.length; i++) {// 拼接嵌套查询条件
            // The name/value pairs are ANDed, so a row must match every pair to count as existing.
            Criterion criterion = Restrictions.eq(propertyName[i], propertyValue[i]);
            criteria.add(criterion);
        }
        if (excludeId != null) {
            ClassMetadata meta = sessionFactory.getClassMetadata(clazz);
            String idName = meta.getIdentifierPropertyName();
            // Excluding this id lets an entity being updated keep its own values without counting
            // itself as a duplicate.
            criteria.add(Restrictions.ne(idName, excludeId));
        }
        int size = criteria.list().size();
        if (size > 0) {
            // The message key gets the names and values as two printed arrays, e.g. "[code]" and
            // "[A01]".
            throw new GenericException("portal.object.exists",
                    new String[] {Arrays.toString(propertyName), Arrays.toString(propertyValue)});
        }
    }

    /**
     * 使用sql或者hql
     * 
     * @param hql not null
     * @param values
     * @return
     */
    public int batchExecute(String hql, Object... values) {
        // Varargs arrive as an Object[] and are bound as positional parameters. executeUpdate
        // returns the affected row count.
        return createQuery(hql, values, 0, 0).executeUpdate();
    }

    /**
     * 使用sql或者hql
     * 
     * @param hql not null
     * @param values
     * @return
     */
    public int batchExecute(String hql, Map<String, Object> values) {
        // Map keys become named parameters.
        return createQuery(hql, values, 0, 0).executeUpdate();
    }
}
