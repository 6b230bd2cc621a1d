/*
 * Maps each condition operator, written as a symbol like >= or as a name like inner_like, to a
 * constant; is reports whether a string names any of them.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

public enum QueryTypeEnum {

    EQUALS("="),
    NO_EQUALS("!="),
    LESS_THAN("<"),
    LESS_THAN_EQUALS("<="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUALS(">="),
    INNER_LIKE("inner_like"),
    LEFT_LIKE("left_like"),
    RIGHT_LIKE("right_like"),
    IN("in"),
    NOT_IN("not_in"),
    BETWEEN("between");

    private final String value;

    QueryTypeEnum(String value){
        this.value = value;
    }

    /**
     * Null or unlisted text, such as plain like, returns null.
     */
    public static QueryTypeEnum toType(String value){
        return Stream.of(QueryTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

    public static boolean is(String value){
        return toType(value) != null;
    }

    public String getValue() {
        return value;
    }

}
