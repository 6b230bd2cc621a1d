package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 服务响应：{code, msg, data}
 */
public class R<T> {

    private final Integer code;
    private final String msg;
    private final T data;

    private R(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 由响应内容构建
     *
     * @param response 响应内容 {code, msg, data}
     * @return 响应
     */
    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject response) {
        return new R<>(response.getInt("code"), response.optString("msg", null), (T) response.opt("data"));
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * 转为 JSON 响应
     *
     * @return {code, msg, data}
     */
    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

}
