/*
 * Tests the SQL service against the example configuration: one static context is shared by all
 * tests, and a person table of five rows aged 10 to 50 is rebuilt before each. The tests check
 * rendered SQL, paging, totals, raw queries on the second database, updates and the choice of SQL
 * by database type.
 */
package com.af.v4.system.common.jpa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.af.v4.example.Example;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * SqlService各项功能的测试, 使用示例的配置和H2数据库
 */
public class SqlServiceTest {

    private static SqlService sqlService;

    @BeforeClass
    public static void start() {
        // Set before the context is built; the 18 in the expected adult SQL equals this value.
        System.setProperty("adult.age", "18");
        sqlService = new AnnotationConfigApplicationContext(Example.class).getBean(SqlService.class);
    }

    @Before
    public void rows() {
        // Rebuilding per test undoes changes such as the age update in execSQLReturnsAffectedRows.
        sqlService.execSQL("重建", "drop table if exists person");
        sqlService.execSQL("建表", "create table person (id int primary key, name varchar(20), age int)");
        sqlService.execSQL("插入", "insert into person values (1, 'a', 10), (2, 'b', 20), (3, 'c', 30), (4, 'd', 40), (5, 'e', 50)");
    }

    @Test
    public void getSQLRendersParamResourceAndEnv() {
        JSONObject params = new JSONObject().put("condition", "id > 0");
        assertEquals("select id, age from person where age >= 18 and id > 0", sqlService.getSQL("adult", params));
    }

    @Test
    public void queryReturnsAskedPage() {
        // age > 10 leaves ids 2 to 5; page 2 of size 2 holds ids 4 and 5.
        JSONArray rows = sqlService.query("person", new JSONObject().put("condition", "age > 10"), 2, 2);
        assertEquals(2, rows.length());
        assertEquals(4, rows.getJSONObject(0).getInt("id"));
    }

    @Test
    public void queryTotalCountsAndSumsWithoutOrderBy() {
        // Adult rows with age < 45 have ages 20, 30 and 40, so n is 3 and total is 90; sums given
        // as a list key each sum by its column name.
        JSONObject total = sqlService.queryTotal("adult", "{condition: 'age < 45', sums: {total: 'age'}}");
        assertEquals(3, total.getInt("n"));
        assertEquals(90, total.getInt("total"));
        assertEquals(90, sqlService.queryTotal("adult", "{condition: 'age < 45', sums: ['age']}").getInt("age"));
    }

    @Test
    public void querySQLReturnsAskedPage() {
        // Page 3 of size 2 skips four rows, leaving only id 5.
        assertEquals("[{\"id\":5}]", sqlService.querySQL("raw", "select id from person order by id", 3, 2).toString());
    }

    @Test
    public void querySQLReadsAllRowsConcurrentlyOnCallersDataSource() {
        JSONArray rows = DynamicDataSource.withDataSource("second", () -> {
            // system_range fills big with 1 to 10005 in the second database, apart from master.
            sqlService.execSQL("建表", "create table big(id) as select * from system_range(1, 10005)");
            return sqlService.querySQL("big", "select id from big order by id", -1, -1, "10005", "u", "t");
        });
        assertEquals(10005, rows.length());
        assertEquals(10005, rows.getJSONObject(10004).getInt("id"));
        // Table no does not exist, so the failure surfaces as ServiceException.
        assertThrows(ServiceException.class, () -> sqlService.querySQL("x", "select * from no", -1, -1, "1", "u", "t"));
    }

    @Test
    public void execSQLReturnsAffectedRows() {
        // Only ages 40 and 50 exceed 35, so two rows change.
        assertEquals(Integer.valueOf(2), sqlService.execSQL("更新", "update person set age = age + 1 where age > 35"));
    }

    @Test
    public void resolveSQLPicksCurrentDbType() {
        assertEquals("h2", sqlService.getDbTypeName());
        assertEquals("a", sqlService.resolveSQL(new JSONObject().put("h2", "a").put("mysql", "b")));
        assertThrows(ServiceException.class, () -> sqlService.resolveSQL(new JSONObject().put("mysql", "b")));
    }
}
