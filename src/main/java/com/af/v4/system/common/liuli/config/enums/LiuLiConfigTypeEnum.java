/*
 * Names the LiuLi config types and maps type text to them.
 */
package com.af.v4.system.common.liuli.config.enums;

import java.util.stream.Stream;

/**
 * 琉璃配置类型
 */
public enum LiuLiConfigTypeEnum {

    CRUD_FORM,
    SIMPLE_FORM,
    SIMPLE_FORM_GROUP,
    LOGIC,
    SQL,
    REPORT,
    XML,
    DICTIONARY,
    WORK_FLOW,
    JSON;

    /**
     * 由琉璃中心的类型文本获取类型
     */
    public static LiuLiConfigTypeEnum toType(String value){
        // Matching is exact and case-sensitive on the constant name, so unknown text or null gives
        // null rather than an exception.
        return Stream.of(LiuLiConfigTypeEnum.values()).filter(p -> p.name().equals(value)).findAny().orElse(null);
    }

}
