/*
 * Maps the add/edit setting strings to constants; toType matches the text exactly and returns null
 * for unknown or null input.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

public enum AddOrEditTypeEnum {

    ALL("all"),
    NO("no"),
    ADD("add"),
    EDIT("edit"),
    SILENCE_ADD("silenceAdd");

    private final String value;

    AddOrEditTypeEnum(String value){
        this.value = value;
    }

    public static AddOrEditTypeEnum toType(String value){
        return Stream.of(AddOrEditTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

    public String getValue() {
        return value;
    }

}
