/*
 * Routes each connection request to one of several named data sources by a key held per thread,
 * and a null key picks the default. withDataSource sets the key for one call, and getDbType reads
 * the type from the URL of whichever source the thread currently routes to.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;

import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

/**
 * 按线程切换的动态数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * Lookup key per thread; unset means the default source.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    /**
     * Last constructed instance; getDbType reads metadata through it.
     */
    private static DynamicDataSource instance;

    public DynamicDataSource(Map<String, DataSource> dataSources, String defaultName) {
        setTargetDataSources(new HashMap<>(dataSources));
        setDefaultTargetDataSource(dataSources.get(defaultName));
        instance = this;
    }

    /**
     * 当前线程的数据源标识, null表示默认数据源
     */
    public static String getDataSource() {
        return CURRENT.get();
    }

    public static <T> T withDataSource(String name, Supplier<T> supplier) {
        // Restoring the saved key in finally lets nested calls and thrown exceptions leave the
        // outer choice in place.
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            return supplier.get();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * 从当前数据源的JDBC URL(jdbc:TYPE:...)读取数据库类型
     */
    public static DbType getDbType() {
        try {
            String url = JdbcUtils.extractDatabaseMetaData(instance, DatabaseMetaData::getURL);
            // jdbc:h2:mem:master splits to h2, which matches the lowercase constant; a type not
            // listed makes valueOf throw.
            return DbType.valueOf(url.split(":")[1]);
        } catch (MetaDataAccessException e) {
            throw new ServiceException("获取数据库类型失败: " + e.getMessage());
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return CURRENT.get();
    }

    /**
     * 支持的数据库类型
     */
    public enum DbType {
        h2, mysql, mariadb, postgresql
    }
}
