/*
 * One page of query records, with the paging inputs used and the count of all matching rows.
 */
package com.renvavan.portal.dao;

import java.util.List;

/**
 * 分页查询的结果: 一页记录及符合条件的总数
 */
public class RecordResult<T> {

    private int firstResult;

    private int maxResults;

    /**
     * Counts every match regardless of paging; HibernateDaoTest gets 3 here for a page of 2
     * records.
     */
    private int total;

    private List<T> records;

    public int getFirstResult() {
        return firstResult;
    }

    public void setFirstResult(int firstResult) {
        this.firstResult = firstResult;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }
}
