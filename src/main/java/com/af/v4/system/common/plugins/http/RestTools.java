package com.af.v4.system.common.plugins.http;

import cn.hutool.http.HttpUtil;

import org.json.JSONObject;

/**
 * HTTP 请求工具
 */
public class RestTools {

    /**
     * 发送 JSON POST 请求
     *
     * @param url  地址
     * @param body 请求体
     * @return 响应体
     */
    public static String post(String url, JSONObject body) {
        return HttpUtil.post(url, body.toString());
    }

}
