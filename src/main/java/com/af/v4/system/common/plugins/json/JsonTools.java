/*
 * Small helpers over org.json objects and arrays.
 */
package com.af.v4.system.common.plugins.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 工具
 */
public class JsonTools {

    /**
     * 把 source 的所有键放入 target
     */
    public static void addJSON(JSONObject target, JSONObject source) {
        for (String key : source.keySet()) {
            // Keys already in target are overwritten by the values from source.
            target.put(key, source.get(key));
        }
    }

    public static JSONArray parseArray(String value) {
        return new JSONArray(value);
    }

}
