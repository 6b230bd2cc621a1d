/*
 * Parses a column's fixed side, left or right, from its exact lowercase string; any other value,
 * or null, gives null.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

public enum ColumnFixedTypeEnum {

    LEFT("left"),
    RIGHT("right");

    private final String value;

    ColumnFixedTypeEnum(String value){
        this.value = value;
    }

    public static ColumnFixedTypeEnum toType(String value){
        return Stream.of(ColumnFixedTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

}
