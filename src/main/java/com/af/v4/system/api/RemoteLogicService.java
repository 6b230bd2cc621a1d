package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * af-system 业务逻辑服务
 */
public interface RemoteLogicService {

    /**
     * 执行业务逻辑
     *
     * @param logicName 业务逻辑名称
     * @param params    参数（JSON 文本）
     * @param source    请求来源，inner 表示内部调用
     * @return 执行结果
     */
    @RequestLine("POST /logic/{logicName}")
    @Headers({"Content-Type: application/json", "from-source: {source}"})
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);

}
