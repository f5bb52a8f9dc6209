/*
 * Runs named SQL templates and raw SQL against the current data source and returns rows as JSON.
 * For named queries, getSQLByFile loads the template from SqlMapper, adds ENV and RESOURCE entries
 * to the caller's params and evaluates the template with Expression. The resulting text goes to
 * SqlAction for paged queries, totals or updates. concurrentQuerySQL splits a known row count into
 * pages of 10000, fetches them in parallel through SqlNewTranService and merges them in page
 * order. resolveSQL picks a statement for the current database type.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rollback covers every Exception, so checked exceptions also undo the transaction.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);

    private final SqlMapper sqlMapper;
    private final SqlNewTranService sqlNewTranService;
    private final SqlAction sqlAction;
    private final ApplicationUtils applicationUtils;

    public SqlService(SqlMapper sqlMapper, SqlNewTranService sqlNewTranService, SqlAction sqlAction,
            ApplicationUtils applicationUtils) {
        this.sqlMapper = sqlMapper;
        this.sqlNewTranService = sqlNewTranService;
        this.sqlAction = sqlAction;
        this.applicationUtils = applicationUtils;
    }

    public String getSQL(String name, JSONObject params) {
        return getSQLByFile(name, params);
    }

    /**
     * The optional "sums" entry is read before the template runs. The result is the single row of
     * the wrapping aggregate query: n holds the row count, and each sum adds one column.
     */
    public JSONObject queryTotal(String name, JSONObject params) {
        Object sums = null;
        if (params.has("sums")) {
            sums = params.get("sums");
        }
        String sql = getSQLByFile(name, params);
        sql = filterOutOrderBy(sql, sums);
        JSONArray array = sqlAction.query(name, sql);
        return array.getJSONObject(0);
    }

    public JSONObject queryTotal(String name, String str) {
        // An empty string gives empty params, so the template sees only ENV and RESOURCE.
        return queryTotal(name, StringUtils.isEmpty(str) ? new JSONObject() : new JSONObject(str));
    }

    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        String sql = getSQLByFile(name, params);
        return sqlAction.query(name, sql, pageNo, pageSize);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        return query(name, params, 1, pageSize);
    }

    public JSONArray query(String name, JSONObject params) {
        // Defaults to the first page with 1000 rows.
        return query(name, params, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql) {
        return querySQL(name, sql, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        return querySQL(name, sql, 1, pageSize);
    }

    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        return sqlAction.query(name, sql, pageNo, pageSize);
    }

    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize, String totals, String userId, String taskName) {
        // Only when both values are -1 is totals parsed, and a non-numeric totals throws
        // NumberFormatException. In every other case totals is ignored.
        if (pageNo == -1 && pageSize == -1) {
            // 当pageNo和pageSize都为-1时，按总数查询全部数据
            Integer total = Integer.parseInt(totals);
            // 进行并发查询
            return concurrentQuerySQL(name, sql, total, userId, taskName);
        }
        return querySQL(name, sql, pageNo, pageSize);
    }

    public JSONArray concurrentQuerySQL(String name, String sql, Integer totals, String userId, String taskName) {
        // 每次查询10000条数据
        int pageSize = 10000;
        // For example, totals 25000 gives ceil(2.5) = 3 pages. With totals 0 there are 0 pages, so
        // the pool still gets 1 thread and the method returns an empty array.
        int pageCount = (int) Math.ceil((double) totals / pageSize);

        // 使用固定大小的线程池来管理并发查询
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(4, pageCount)));

        List<CompletableFuture<JSONArray>> futures = new ArrayList<>();

        // 用于跟踪已完成的查询
        AtomicInteger completedCount = new AtomicInteger(0);

        // 获取当前数据源标识符
        String dataSource = DynamicDataSource.getDataSource();


        // 要使用分页查询
        for (int i = 0; i < pageCount; i++) {
            // The per-iteration copy lets each task capture its own page number.
            int pageNo = i + 1;
            futures.add(CompletableFuture.supplyAsync(() -> {
                // The counter is bumped in finally, so failed pages still advance progress.
                // Progress scales completion to the 0–50 range and rounds up to two decimals, so 1
                // of 3 pages gives ceil(1666.67)/100 = 16.67.
                try {
                    // The data source identifier read on the calling thread is reapplied inside
                    // the worker, so every page runs against the caller's data source.
                    return DynamicDataSource.withDataSource(dataSource,
                            () -> sqlNewTranService.action(name, sql, pageNo, pageSize));
                } finally {
                    // 增加已完成计数, 并构建进度消息
                    int completed = completedCount.incrementAndGet();
                    // 查询进度只占总进度的50%
                    double progress = (double) completed / pageCount * 50;
                    // 保留2位小数
                    progress = Math.ceil(progress * 100) / 100;

                    // The message nests taskName and progress under a "task" message, addressed to
                    // a one-element user list, with the event carried as a string.
                    JSONObject progressJson = new JSONObject().put("taskName", taskName).put("progress", progress);
                    JSONObject message = new JSONObject().put("messageType", "task").put("progress", progressJson);
                    JSONArray userList = new JSONArray().put(userId);
                    JSONObject jsonObject = new JSONObject().put("userList", userList).put("event", message.toString());
                }
            }, executor));
        }

        // 等待所有查询完成并收集结果
        List<JSONArray> results;
        try {
            // Waits for all pages. If any page throws, join throws, and the catch logs the error,
            // stops the pool and raises ServiceException.
            CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            allOf.join();
            // Results are joined in list order, so pages are merged 1, 2, 3… whatever order they
            // finished in.
            results = futures.stream()
                    .map(CompletableFuture::join)
                    .toList();
        } catch (Exception e) {
            LOGGER.error("查询失败: ", e);
            executor.shutdown();
            throw new ServiceException("查询失败");
        }

        // 合并所有结果
        JSONArray allData = new JSONArray();
        // Flattens the page arrays into one array of rows.
        for (JSONArray result : results) {
            for (int i = 0; i < result.length(); i++) {
                allData.put(result.get(i));
            }
        }

        // 关闭线程池
        executor.shutdown();

        return allData;
    }

    public Integer exec(String name, JSONObject params) {
        String sql = getSQLByFile(name, params);
        return execSQL(name, sql);
    }

    public Integer execSQL(String name, String sql) {
        return sqlAction.exec(name, sql);
    }

    /**
     * Mutates the caller's params: ENV and RESOURCE overwrite any keys of the same name and remain
     * visible to the caller afterwards.
     */
    private String getSQLByFile(String sqlName, JSONObject params) {
        SqlMapper.SqlResource resource = sqlMapper.getResource(sqlName);
        String source = resource.getSource();
        params.put("ENV", applicationUtils.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        return Expression.run(source, params.toMap()).toString();
    }

    private String filterOutOrderBy(String source, Object sums) {
        // Cuts at the last "order by", matched case-insensitively, and keeps everything before it.
        // For example, "select a from t order by a" with sums ["x"] becomes "select sum(x) x,
        // count(*) n, 1 placeholder from ( select a from t ) t_".
        int idx = source.toLowerCase().lastIndexOf("order by");
        if (idx == -1) {
            idx = source.length();
        }

        StringBuilder sql = new StringBuilder("select ");
        if (sums != null) {
            // In an array, each entry must be a String that serves as both column and alias. In an
            // object, the key is the alias and the value is the summed expression. Any other sums
            // type adds no sums.
            if (sums instanceof JSONArray arraySums) {
                for (int i = 0; i < arraySums.length(); i++) {
                    String name = (String) arraySums.get(i);
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject objSums) {
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    String value = objSums.getString(name);
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }

        if (idx != -1) {
            sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        }

        return sql.toString();
    }

    /**
     * Returns the enum constant name of the current database type, which resolveSQL uses as the
     * lookup key.
     */
    public String getDbTypeName() {
        return DynamicDataSource.getDbType().name();
    }

    public String resolveSQL(JSONObject sqlList) {
        String dbType = getDbTypeName();
        // sqlList maps database type names to statements. If the current type has no entry,
        // ServiceException is thrown instead of returning null.
        String sqlStr = sqlList.optString(dbType, null);
        if (sqlStr == null) {
            throw new ServiceException("未找到符合数据源[" + dbType + "]的SQL");
        }
        return sqlStr;
    }

}
