/*
 * Holds join keywords as SQL text, with LEFT JOIN as the only constant; toType needs the exact
 * uppercase keyword, so lowercase input yields null.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

public enum JoinTypeEnum {

    LEFT_OUT_JOIN("LEFT JOIN");

    private final String value;

    JoinTypeEnum(String value){
        this.value = value;
    }

    public static JoinTypeEnum toType(String value){
        return Stream.of(JoinTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

    public String getValue() {
        return value;
    }

}
