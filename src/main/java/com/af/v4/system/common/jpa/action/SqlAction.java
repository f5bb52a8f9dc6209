/*
 * Runs SQL through a JdbcTemplate over the injected data source and turns query rows into a JSON
 * array of column-to-value objects; the name argument only labels debug logs.
 */
package com.af.v4.system.common.jpa.action;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 通过JdbcTemplate在应用数据源上执行SQL
 */
@Component
public class SqlAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);

    private final JdbcTemplate jdbcTemplate;

    public SqlAction(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public JSONArray query(String name, String sql) {
        return query(name, sql, new Object[0]);
    }

    public JSONArray query(String name, String sql, Integer pageNo, Integer pageSize) {
        // Page 2 of size 2 appends limit 2 offset 2, skipping the first two rows.
        return query(name, sql + " limit ? offset ?", new Object[]{pageSize, (pageNo - 1) * pageSize});
    }

    public Integer exec(String name, String sql) {
        LOGGER.debug("执行SQL[{}]: {}", name, sql);
        // Returns the affected row count.
        return jdbcTemplate.update(sql);
    }

    private JSONArray query(String name, String sql, Object[] args) {
        LOGGER.debug("查询SQL[{}]: {}", name, sql);
        JSONArray array = new JSONArray();
        for (var row : jdbcTemplate.queryForList(sql, args)) {
            JSONObject item = new JSONObject();
            // JSONObject.put with null would drop the key, so NULL keeps the column present.
            row.forEach((column, value) -> item.put(column, value == null ? JSONObject.NULL : value));
            array.put(item);
        }
        return array;
    }
}
