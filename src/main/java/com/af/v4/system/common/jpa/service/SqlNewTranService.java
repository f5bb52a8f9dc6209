/*
 * Runs paged queries in a transaction of their own: any caller's transaction is suspended, the
 * query commits by itself, and any exception, checked or not, rolls it back.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.action.SqlAction;
import org.json.JSONArray;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 在新事务中执行SQL查询的服务
 */
@Service
@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
public class SqlNewTranService {

    private final SqlAction sqlAction;

    public SqlNewTranService(SqlAction sqlAction) {
        this.sqlAction = sqlAction;
    }

    /**
     * The transaction applies only when called through the Spring proxy.
     */
    public JSONArray action(String name, String sql, Integer pageNo, Integer pageSize) {
        return sqlAction.query(name, sql, pageNo, pageSize);
    }
}
