/*
 * Lists the run environments, each paired with its lower-case text value.
 */
package com.af.v4.system.common.core.enums;

/**
 * 运行环境
 */
public enum EnvType {

    DEV("dev"),
    TEST("test"),
    PROD("prod");

    private final String value;

    EnvType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
