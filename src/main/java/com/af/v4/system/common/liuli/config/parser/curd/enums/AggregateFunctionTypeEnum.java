/*
 * Maps aggregate function names such as sum or count to constants by exact, case-sensitive match;
 * toType returns null when nothing matches, null included.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

public enum AggregateFunctionTypeEnum {

    SUM("sum"),
    MAX("max"),
    MIN("min"),
    AVG("avg"),
    COUNT("count");

    private final String value;

    AggregateFunctionTypeEnum(String value){
        this.value = value;
    }

    public static AggregateFunctionTypeEnum toType(String value){
        return Stream.of(AggregateFunctionTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

}
