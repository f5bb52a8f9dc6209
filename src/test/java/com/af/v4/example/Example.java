/*
 * Spring configuration and runnable demo: two in-memory H2 databases sit behind a
 * DynamicDataSource with master as default, one transaction manager wraps that routing source, and
 * the scanned library components receive it as their DataSource. main creates a table, inserts
 * three people, then prints a rendered named SQL, its query result, its total and the database
 * type.
 */
package com.af.v4.example;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.SqlService;

import java.util.Map;
import javax.sql.DataSource;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * 示例: 应用声明数据源与事务管理器, 扫描组件后调用SqlService
 */
@Configuration
@ComponentScan("com.af.v4.system.common")
@EnableTransactionManagement
public class Example {

    @Bean
    public DynamicDataSource dataSource() {
        return new DynamicDataSource(Map.of("master", h2("master"), "second", h2("second")), "master");
    }

    @Bean
    public DataSourceTransactionManager transactionManager(DataSource dataSource) {
        // The routing source is the only DataSource bean, so transactions open on whichever
        // database the thread has selected.
        return new DataSourceTransactionManager(dataSource);
    }

    private static DataSource h2(String name) {
        // DB_CLOSE_DELAY=-1 keeps each in-memory database alive between the separate connections
        // DriverManagerDataSource opens; DATABASE_TO_LOWER makes result column keys lowercase,
        // like id.
        return new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
            SqlService sqlService = context.getBean(SqlService.class);
            sqlService.execSQL("建表", "create table person (id int primary key, name varchar(20), age int)");
            sqlService.execSQL("插入", "insert into person values (1, '张三', 20), (2, '李四', 30), (3, '王五', 40)");
            JSONObject params = new JSONObject().put("condition", "age > 25");
            System.out.println(sqlService.getSQL("person", params));
            System.out.println(sqlService.query("person", params));
            System.out.println(sqlService.queryTotal("person", params));
            System.out.println(sqlService.getDbTypeName());
        }
    }
}
