/*
 * Records which parts of a compiled view a column takes part in, as eight flags built either from
 * a JSON array of mode names or from a fixed default.
 */
package com.af.v4.system.common.liuli.config.parser.curd.entity;

import java.util.List;

import org.json.JSONArray;

/**
 * 列的数据模式：列参与哪些部分的构建
 */
public record DataMode(boolean sqlQueryItem,
                       boolean sqlQueryCondition,
                       boolean table,
                       boolean queryForm,
                       boolean addOrEditForm,
                       boolean excelImportItem,
                       boolean tableSummary,
                       boolean group) {

    /**
     * 按列配置的 dataModeArray 获取数据模式
     *
     * @param dataModeArray 开启的数据模式名称
     * @return 数据模式
     */
    public static DataMode getDataMode(JSONArray dataModeArray) {
        // Each flag is a plain contains check on this list, so names must match exactly, unknown
        // names are ignored, and an empty array turns every flag off.
        List<Object> modes = dataModeArray.toList();
        return new DataMode(modes.contains("sqlQueryItem"),
                modes.contains("sqlQueryCondition"),
                modes.contains("table"),
                modes.contains("queryForm"),
                modes.contains("addOrEditForm"),
                modes.contains("excelImportItem"),
                modes.contains("tableSummary"),
                modes.contains("group"));
    }

    /**
     * 没有配置 dataModeArray 时的数据模式：查询项、查询条件、表格列、查询表单、新增/修改表单
     */
    public static DataMode getDefaultValue() {
        // The first five flags are on; Excel import, table summary and group stay off.
        return new DataMode(true, true, true, true, true, false, false, false);
    }

}
