/*
 * Null-safe emptiness check: true for null or zero-length strings, false for blanks.
 */
package com.af.v4.system.common.core.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
