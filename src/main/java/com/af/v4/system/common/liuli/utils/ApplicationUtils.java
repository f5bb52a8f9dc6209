/*
 * Flattens the Spring environment into one map from property name to value.
 */
package com.af.v4.system.common.liuli.utils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

/**
 * 读取应用配置值
 */
@Component
public class ApplicationUtils {

    private final ConfigurableEnvironment environment;

    public ApplicationUtils(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /**
     * 配置名到配置值, 优先级高的属性源在前
     */
    public Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        for (PropertySource<?> source : environment.getPropertySources()) {
            // Sources that cannot list their names are skipped.
            if (source instanceof EnumerablePropertySource<?> enumerable) {
                for (String name : enumerable.getPropertyNames()) {
                    // Sources come highest precedence first, so putIfAbsent keeps the winning
                    // value: a system property adult.age=18 beats 21 from a lower source.
                    values.putIfAbsent(name, enumerable.getProperty(name));
                }
            }
        }
        return values;
    }
}
