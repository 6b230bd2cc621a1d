/*
 * Parses a silence purpose string; customize is the only accepted value, and any other text or
 * null makes toType return null.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

public enum SilencePurposeEnum {

    CUSTOMIZE("customize");

    private final String value;

    SilencePurposeEnum(String value){
        this.value = value;
    }

    public static SilencePurposeEnum toType(String value){
        return Stream.of(SilencePurposeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

}
