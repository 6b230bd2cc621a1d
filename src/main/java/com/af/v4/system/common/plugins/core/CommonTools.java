package com.af.v4.system.common.plugins.core;

import org.json.JSONArray;

import java.util.StringJoiner;

/**
 * 通用工具
 */
public class CommonTools {

    /**
     * 把数组拼成 SQL IN 所需的形式，元素中的单引号写两次
     *
     * @param array 数组
     * @return 'a','b','c'
     */
    public static String union(JSONArray array) {
        StringJoiner joiner = new StringJoiner(",");
        for (Object item : array) {
            // Doubled quotes keep a value inside its literal: O'Brien becomes 'O''Brien'.
            joiner.add("'" + String.valueOf(item).replace("'", "''") + "'");
        }
        return joiner.toString();
    }

}
