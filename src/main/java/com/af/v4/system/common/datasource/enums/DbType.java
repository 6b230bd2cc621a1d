/*
 * Lists the three database types by lowercase constant name.
 */
package com.af.v4.system.common.datasource.enums;

/**
 * 数据库类型
 */
public enum DbType {
    mysql,
    sqlserver,
    oracle
}
