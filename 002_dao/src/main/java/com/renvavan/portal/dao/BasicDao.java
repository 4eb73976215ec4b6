package com.renvavan.portal.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;

/**
 * 基础的数据访问规范
 */
public interface BasicDao {

    /** 局部命名查询前缀 */
    String NAMEDQUERY_PREFIX = "QRY_";

    //基本操作

    /**
     * 保存一个对象
     * 
     * @param entity
     * @return
     */
    Object save(Object entity);

    /**
     * 更新一个对象
     * 
     * @param entity
     */
    void update(Object entity);

    /**
     * 保存或更新一个对象
     * 
     * @param entity 对象
     */
    void saveOrUpdate(Object entity);

    /**
     * 用于删除一个对象
     * 
     * @param entity 对象
     */
    void delete(Object entity);

    /**
     * 用于删除一个对象
     * 
     * @param clazz clazz
     * @param id 主键
     */
    void delete(Class<?> clazz, Serializable id);

    /** 将缓存数据同步到数据库 */
    void flush();

    /**
     * 刷新一个对象
     * 
     * @param obj 对象
     */
    void refresh(Object obj);

    /**
     * 根据<code>id</code>得到该实体<code>clazz</code>的一个实例对象
     * 
     * @param <T>
     * 
     * @param clazz
     * @param id
     * @return
     */
    <T> T get(Class<T> clazz, Serializable id);

    /**
     * 根据<code>ids</code>得到该实体<code>clazz</code>的多个实例对象
     * 
     * @param <T>
     * 
     * @param clazz
     * @param ids
     * @return
     */
    <T> List<T> getByIds(Class<T> clazz, Serializable[] ids);

    /**
     * 查询某个实体<code>clazz</code>的所有实例对象
     * 
     * @param <T>
     * 
     * @param clazz
     * @return
     */
    <T> List<T> getAll(Class<T> clazz);

    /**
     * 查询某个实体<code>clazz</code>的所有实例对象，并排序
     * 
     * @param <T>
     * 
     * @param clazz
     * @param propertyName 排序字段名称
     * @param isAsc 是否正序排列
     * @return
     */
    <T> List<T> getAll(Class<T> clazz, String propertyName, boolean isAsc);

    /**
     * 查询某个实体<code>clazz</code>的所有实例对象，并排序
     * 
     * @param <T>
     * 
     * @param clazz
     * @param orderBys 以Map的形式传递顺序 String：排序的字段名称 boolean是否正序排列
     * @return
     */
    <T> List<T> getAll(Class<T> clazz, Map<String, Boolean> orderBys);

    // -----------------------------查询基本接口-----------------------------------------//
    /**
     * 分页查询
     * <p>
     * 示例: 如果orderBy中strcreateTime=true，strId=false
     * 最终的排序后的数据将首先按strcreateTime排序然后再按strId排序。
     * 其中paramCriteria只能实现and行为
     * 
     * @param clazz
     * @param paramCriteria
     * @param orderBys
     * @param firstResult
     * @param maxResults
     * @return
     */
    <T> RecordResult<T> query(Class<T> clazz, Criterion[] paramCriteria,
            Map<String, Boolean> orderBys, int firstResult, int maxResults);

    /**
     * 根据SQL查询
     * 
     * @param sqlString
     * @return
     */
    <T> List<T> query(String sqlString);

    /**
     * 根据SQL查询
     * @param <T>
     * 
     * @param sqlString
     * @param params 参数
     * @return
     */
    <T> List<T> query(String sqlString, Object params);

    /**
     * 查询指定条数的数据
     * 
     * @param <T>
     * 
     * @param sqlString 查询sql
     * @param firstResult 返回的第一条记录
     * @param maxResults 返回的记录数
     * @return
     */
    <T> List<T> query(String sqlString, int firstResult, int maxResults);

    /**
     * 查询指定条数的数据
     * 
     * @param <T>
     * 
     * @param sqlString 查询sql
     * @param params 参数
     * @param firstResult 返回的第一条记录
     * @param maxResults 返回的记录数
     * @return
     */
    <T> List<T> query(String sqlString, Object params, int firstResult, int maxResults);

    /**
     * 根据条件查询结果的总数
     * 
     * @param countSql
     * @param params 参数
     * @param firstResult 返回的第一条记录
     * @param maxResults 返回的记录数
     * @return
     */
    int queryForTotal(String countSql, Object params, int firstResult, int maxResults);
}
