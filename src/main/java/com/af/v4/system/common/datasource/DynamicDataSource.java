/*
 * Reads the database type from the setting af.datasource.db-type on every call, through the static
 * bean lookup, so the Spring context must already be set.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.datasource.enums.DbType;

import org.springframework.core.env.Environment;

/**
 * 动态数据源
 */
public class DynamicDataSource {

    /**
     * 获取当前使用的数据源的数据库类型
     *
     * @return 数据库类型，由设置 af.datasource.db-type 给出，默认 mysql
     */
    public static DbType getDbType() {
        return SpringUtils.getBean(Environment.class).getProperty("af.datasource.db-type", DbType.class, DbType.mysql);
    }

}
