/*
 * Loads a named SQL template: sql.json on the classpath maps each name to an object giving the
 * template file path and optional params, and both files are read as UTF-8 on every call.
 */
package com.af.v4.system.common.resource.mapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * 按类路径下sql.json的映射读取命名SQL
 */
@Component
public class SqlMapper {

    public SqlResource getResource(String name) {
        // An unknown name makes getJSONObject throw JSONException; an entry without path fails the
        // same way.
        JSONObject mapping = new JSONObject(read("sql.json")).getJSONObject(name);
        return new SqlResource(read(mapping.getString("path")), mapping.optJSONObject("params", new JSONObject()));
    }

    private static String read(String path) {
        try {
            return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 命名SQL资源: 模板文本及其参数
     */
    public static class SqlResource {

        private final String source;
        private final JSONObject jsonParams;

        public SqlResource(String source, JSONObject jsonParams) {
            this.source = source;
            this.jsonParams = jsonParams;
        }

        public String getSource() {
            return source;
        }

        public JSONObject getJsonParams() {
            return jsonParams;
        }
    }
}
