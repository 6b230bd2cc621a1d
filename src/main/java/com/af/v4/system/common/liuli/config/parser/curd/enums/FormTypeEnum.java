/*
 * Lists the form control kinds that a CRUD form config can name, each tied to the exact string
 * used in the config. toType and is turn such a string back into a constant or test whether it is
 * known.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

public enum FormTypeEnum {

    INPUT("input"),
    SELECT("select"),
    CHECKBOX("checkbox"),
    RADIO("radio"),
    CASCADER("cascader"),
    CALCULATOR("calculator"),
    TREE_SELECT("treeSelect"),
    RANGE_PICKER("rangePicker"),
    YEAR_PICKER("yearPicker"),
    MONTH_PICKER("monthPicker"),
    WEEK_PICKER("weekPicker"),
    DATE_PICKER("datePicker"),
    TEXTAREA("textarea"),
    FILE("file"),
    IMAGE("image"),
    ADDRESS_SEARCH("addressSearch"),
    CITY_SELECT("citySelect"),
    RATE("rate");

    private final String value;

    FormTypeEnum(String value){
        this.value = value;
    }

    /**
     * Scans every constant and compares its string exactly and case-sensitively. "datePicker"
     * gives DATE_PICKER, while "DatePicker" or a null input gives null.
     */
    public static FormTypeEnum toType(String value){
        return Stream.of(FormTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

    /**
     * True only when toType finds a constant, so unknown strings and null give false.
     */
    public static boolean is(String value){
        return toType(value) != null;
    }

    public String getValue() {
        return value;
    }

}
