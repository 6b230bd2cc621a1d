/*
 * Parses a column's slot type from its exact string such as dateTime or badge; unknown types like
 * marquee make toType return null.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

public enum SlotTypeEnum {

    DATE_TIME("dateTime"),
    ELLIPSIS("ellipsis"),
    BADGE("badge"),
    ACTION("action");

    private final String value;

    SlotTypeEnum(String value){
        this.value = value;
    }

    public static SlotTypeEnum toType(String value){
        return Stream.of(SlotTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

}
