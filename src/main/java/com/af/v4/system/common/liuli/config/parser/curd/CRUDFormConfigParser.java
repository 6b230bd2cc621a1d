/*
 * Turns one CRUD form JSON config into a JSONObject holding the SELECT, count and summary SQL, the
 * table column list, the form items, the query conditions, the Excel import template and the join
 * bookkeeping. parse copies the config, then walks its "column" array once. For each column the
 * DataMode flags decide which builders run, and every builder appends into the same StringBuilders
 * and JSON collections that parse owns. Group columns call parse again on a generated config, so a
 * JSON field can be expanded into extra columns, form items and conditions. Joins are never
 * written into the SQL here; they are collected through SQLParserUtil.putJoinCondition and
 * returned as separate fields.
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import cn.hutool.core.lang.Tuple;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.entity.DataMode;
import com.af.v4.system.common.liuli.config.parser.curd.enums.AddOrEditTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.AggregateFunctionTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.ColumnFixedTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.SilencePurposeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.SlotTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.FormBuildUtil;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component whose getType reports CRUD_FORM. Its only state is the static logger, so parse,
 * including its recursive calls from buildGroup, works entirely on local values.
 */
@Component
public class CRUDFormConfigParser extends ConfigParser {

    private final static Logger LOGGER = LoggerFactory.getLogger(CRUDFormConfigParser.class);

    /**
     * 生成基于输入文本的短哈希表名
     * @param input 输入文本
     * @return 短哈希表名
     */
    private static String generateShortHashTableName(String input) {
        // The same input always yields the same name, for example "tbl" followed by 8 hex digits,
        // so a group column's JSON alias is stable for a given key. getBytes uses the platform
        // default charset, so the name for non-ASCII keys depends on that setting.
        try {
            // 创建 MD5 哈希实例
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());

            // 将字节数组转换为数字
            BigInteger hashNumber = new BigInteger(1, messageDigest);

            // 将哈希值转换为 16 进制字符串
            String hashText = hashNumber.toString(16);

            // 生成短哈希表名（取哈希值的前 8 位）
            return "tbl" + hashText.substring(0, 8);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is only rethrown as
            // unchecked to satisfy the signature.
            throw new RuntimeException(e);
        }
    }

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.CRUD_FORM;
    }

    @Override
    public JSONObject parse(JSONObject config) {
        // 还原被转义的尖括号
        config = new JSONObject(config.toString().replace("&lt;", "<").replace("&gt;", ">"));
        // Every select item is appended with a trailing comma, and the last one is stripped after
        // the loop. The count and summary statements start with COUNT(0) n, so each summary
        // snippet carries its own leading comma.
        StringBuilder sql = new StringBuilder("SELECT ");
        StringBuilder countSql = new StringBuilder("SELECT COUNT(0) n");
        StringBuilder tableSummarySql = new StringBuilder("SELECT COUNT(0) n");
        String mainTableName = config.getString("tableName");
        String queryBeforeAggSql = config.optString("queryBeforeAggSql", null);
        // tableName must be "physicalName alias" split at the first space, for example "t_user u"
        // gives meta "t_user" and alias "u". If there is no space, indexOf returns -1 and
        // substring(0, -1) throws.
        int mainTableNameSpiltIndex = mainTableName.indexOf(' ');
        String mainTableMetaName = mainTableName.substring(0, mainTableNameSpiltIndex);
        String mainTableAliasName = mainTableName.substring(mainTableNameSpiltIndex + 1);
        JSONObject joinTableNameObject = config.getJSONObject("joinArray");
        // Wraps each configured join string as {value, type:"join"}. buildGroup later adds entries
        // of type "json" to the same object, so consumers can tell the two kinds apart.
        for (String key : joinTableNameObject.keySet()) {
            joinTableNameObject.put(key, new JSONObject()
                    .put("value", joinTableNameObject.getString(key))
                    .put("type", "join"));
        }
        // These are passed through unchanged. Because org.json put drops a key whose value is
        // null, a missing buttonState, apiSlot, dataSourceName or queryBeforeAggSql is simply
        // absent from the result.
        JSONObject buttonState = config.has("buttonState") ? config.getJSONObject("buttonState") : null;
        JSONObject apiSlot = config.has("apiSlot") ? config.getJSONObject("apiSlot") : null;
        JSONArray queryColumnArray = config.getJSONArray("column");
        JSONArray chineseQueryColumnArray = new JSONArray(queryColumnArray.length());
        JSONArray excelImportTemplate = new JSONArray();
        JSONArray canJoinTableNameArray = new JSONArray();
        JSONObject selectColumnObject = new JSONObject();
        JSONArray showColumnArray = new JSONArray(queryColumnArray.length());
        JSONObject tableSummaryMap = new JSONObject();
        JSONArray formItemArray = new JSONArray(queryColumnArray.length());
        String xAddFormLayout = config.optString("xAddFormLayout", "horizontal");
        Boolean allowedCardMode = config.optBoolean("allowedCardMode", false);
        // When allowedCardMode is true, cardModeConfig must be present, because getJSONObject
        // throws otherwise.
        JSONObject cardModeConfig = allowedCardMode
            ? config.getJSONObject("cardModeConfig")
            : new JSONObject();
        for (Object columnItem : queryColumnArray) {
            // Every entry of "column" must be a JSON object, or the cast fails.
            JSONObject column = (JSONObject) columnItem;
            // 表别名.字段名
            String key = column.getString("key");
            String realKey = getRealKey(key);
            String columnAliasName = null;
            // Columns without dataModeArray get DataMode's default flags. The flags below decide
            // independently which outputs a column contributes to.
            DataMode dataModeObject;
            if (column.has("dataModeArray")) {
                dataModeObject = DataMode.getDataMode(column.getJSONArray("dataModeArray"));
            } else {
                dataModeObject = DataMode.getDefaultValue();
            }
            // 构建字段查询项
            if (dataModeObject.sqlQueryItem()) {
                Tuple tuple = buildSQLQueryItem(key, realKey, column, sql, mainTableAliasName, joinTableNameObject, canJoinTableNameArray, chineseQueryColumnArray);
                // For "$" expression columns the returned key has its trailing alias removed, and
                // every later builder in this iteration uses that shortened key.
                key = tuple.get(0);
                columnAliasName = tuple.get(1);
                if (dataModeObject.tableSummary()) {
                    // 表达式列（$）合计表达式本身，以其别名输出
                    boolean isExpression = key.startsWith("$.");
                    // Example: "$.price*qty total" comes back as key "$.price*qty" and alias
                    // "$_total", so the summary sums "price*qty" under the name "total". For
                    // "u.amount" it sums "u.amount" as "amount". A summary is built only for
                    // columns that are also query items.
                    buildSummaryArray(tableSummaryMap, column, tableSummarySql, columnAliasName,
                            isExpression ? key.substring(2) : key, isExpression ? columnAliasName.substring(2) : realKey);
                }
            }
            // 构建查询条件
            if (dataModeObject.sqlQueryCondition()) {
                buildSqlQueryCondition(column, selectColumnObject, key);
            }
            // 构建列表项
            if (dataModeObject.table()) {
                buildTableColumn(showColumnArray, column, columnAliasName, key, realKey, dataModeObject);
            }
            // 构建表单项
            if (dataModeObject.queryForm() || dataModeObject.addOrEditForm()) {
                buildFormItem(column, key, mainTableAliasName, dataModeObject, selectColumnObject, joinTableNameObject, canJoinTableNameArray, chineseQueryColumnArray, formItemArray, sql);
            }
            // 构建excel导入项
            if (dataModeObject.excelImportItem()) {
                // Throws a 400 error if the key has no table alias. Columns from joined tables are
                // silently left out of the import template.
                String tableAlias = getTableAliasByColumn(key);
                // 仅支持主表的字段作为导入项
                if (tableAlias.equals(mainTableAliasName)) {
                    buildExcelImportItem(mainTableMetaName, column, realKey, excelImportTemplate);
                }
            }
            // 构建分组项
            if(dataModeObject.group()){
                // Runs after the other builders for the same column, so the group column's own
                // select item, condition and form item are already in place before its expanded
                // inner columns are added.
                buildGroup(dataModeObject, column, key, joinTableNameObject, showColumnArray, chineseQueryColumnArray, formItemArray, selectColumnObject, sql, mainTableAliasName, canJoinTableNameArray);
            }
        }
        // 构建排序项
        String orderBy = buildOrderBy(config, mainTableAliasName, joinTableNameObject, canJoinTableNameArray);
        // 构建默认查询条件
        String conditionStr = buildFixedQueryCondition(config, mainTableAliasName, joinTableNameObject, canJoinTableNameArray);
        // 构建from/join部分
        String dataSource = config.optString("dataSourceName", null);
        // 去除sql最后一个逗号
        sql.deleteCharAt(sql.length() - 1);
        // Only the main table is appended to all three statements. Joins, the fixed condition and
        // the order-by are returned as separate fields and are not part of these strings.
        sql
            .append("\n")
            .append("FROM ").append(mainTableName)
        ;
        countSql
            .append("\n")
            .append("FROM ").append(mainTableName)
        ;
        tableSummarySql
            .append("\n")
            .append("FROM ").append(mainTableName)
        ;
        JSONObject result = new JSONObject();
        result
            .put("tableName", mainTableName)
            .put("dataSourceName", dataSource)
            .put("queryBeforeAggSql", queryBeforeAggSql)
            .put("tableAliasName", mainTableAliasName)
            .put("countSql", countSql.toString())
            .put("querySql", sql.toString())
            .put("joinTableNameObject", joinTableNameObject)
            .put("canJoinTableNameArray", canJoinTableNameArray)
            .put("selectColumn", selectColumnObject)
            .put("orderBy", orderBy)
            .put("condition", conditionStr)
            .put("columnJson", showColumnArray)
            .put("tableSummaryMap", tableSummaryMap)
            .put("tableSummarySql", tableSummarySql.toString())
            .put("formJson", formItemArray)
            .put("buttonState", buttonState)
            .put("apiSlot", apiSlot)
            .put("chineseQueryColumnArray", chineseQueryColumnArray)
            .put("excelImportTemplate", excelImportTemplate)
            .put("xAddFormLayout", xAddFormLayout)
            .put("allowedCardMode", allowedCardMode)
            .put("cardModeConfig", cardModeConfig)
        ;


        return result;
    }

    /**
     * Returns the text after the first dot, or the whole key when there is none. For example,
     * "u.name" gives "name", "name" gives "name", and "$.a+b x" gives "a+b x".
     */
    private String getRealKey(String key){
        int index = key.indexOf('.');
        if (index == -1) {
            index = 0;
        } else {
            index++;
        }
        return key.substring(index);
    }

    /**
     * 通过列名拿到表别名
     * @param column 表名.列名
     * @return 表别名
     */
    private String getTableAliasByColumn(String column) {
        // "u.name" gives "u" and "$.expr" gives "$". A key without a dot is rejected with a 400
        // error, which also stops parse for that config.
        int spiltIndex = column.indexOf('.');
        if (spiltIndex == -1) {
            throw new ServiceException("列["+ column +"]没有配置表别名，请检查配置", 400);
        }
        return column.substring(0, spiltIndex);
    }

    /**
     * 构建sql查询项
     * @param key 表别名.字段名。表别名为$时会去掉末尾以空格分隔的别名部分
     * @param realKey 实际字段名。
     * @param column 列配置
     * @param sql 正在构建的sql
     * @param tableAliasName 主表别名
     * @param joinTableNameObject 表连接对象
     * @param canJoinTableNameArray 可以连接的表
     * @param chineseQueryColumnArray 中文列名数组
     * @return 返回key、columnAliasName
     */
    private Tuple buildSQLQueryItem(
        String key,
        String realKey,
        JSONObject column,
        StringBuilder sql,
        String tableAliasName,
        JSONObject joinTableNameObject,
        JSONArray canJoinTableNameArray,
        JSONArray chineseQueryColumnArray
    ) {
        String tableAlias = getTableAliasByColumn(key);
        String columnName;
        String columnAliasName;
        String queryKey;
        // Expression columns must end with a space-separated alias. For "$.price*qty total":
        // columnAliasName is "$_total", key becomes "$.price*qty", and the SQL uses "price*qty".
        // Without a space, split is -1 and key.substring(0, -1) throws.
        if (tableAlias.equals("$")) {
            int split = key.lastIndexOf(' ');
            columnAliasName = "$_" + key.substring(split + 1);
            key = key.substring(0, split);
            queryKey = key.substring(2);
        } else {
            // Regular columns are aliased as tableAlias_field, for example "u.name" gives
            // "u_name". This matches the form model that buildFormItem builds from the same key.
            columnAliasName = tableAlias + "_" + realKey;
            queryKey = key;
        }
        if (column.has("default")) {
            String defaultValue = String.valueOf(column.get("default"));
            // A default that starts with "$" is written as raw SQL with the "$" removed, so "$0"
            // gives 0. Any other default is wrapped in single quotes as a string literal, so 0
            // gives '0'.
            if (!defaultValue.startsWith("$")) {
                defaultValue = "'" + defaultValue + "'";
            } else {
                defaultValue = defaultValue.substring(1);
            }
            // The null-replacement function depends on the current data source dialect, for
            // example IFNULL(u.name,'x') AS "u_name" on MySQL. Any dialect other than SQL Server,
            // MySQL or Oracle throws here.
            DbType dbType = DynamicDataSource.getDbType();
            switch (dbType) {
                case sqlserver:
                    columnName = "ISNULL(" + queryKey + ","+ defaultValue +") AS \"" + columnAliasName + "\"";
                    break;
                case mysql:
                    columnName = "IFNULL(" + queryKey + ","+ defaultValue +") AS \"" + columnAliasName + "\"";
                    break;
                case oracle:
                    columnName = "NVL(" + queryKey + ","+ defaultValue +") AS \"" + columnAliasName + "\"";
                    break;
                default:
                    throw new ServiceException("数据库类型不支持：" + dbType);
            }
        } else {
            columnName = queryKey + " AS \"" + columnAliasName + "\"";
        }
        sql
            .append("\n\t")
            .append(columnName)
            .append(",");
        // Hands the column's table alias, the main alias and both join collections to
        // SQLParserUtil.putJoinCondition. The last argument is false here and in buildOrderBy, and
        // true only for the fixed condition's joins.
        SQLParserUtil.putJoinCondition(tableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, false);
        // 记录原始的中文列名
        if (chineseQueryColumnArray != null) {
            chineseQueryColumnArray.put(column.getString("title"));
        }

        return new Tuple(key, columnAliasName);
    }

    /**
     * 构建sql查询条件
     * @param column 列配置
     * @param selectColumnObject 查询列对象
     * @param key 表别名.字段名
     */
    private void buildSqlQueryCondition(JSONObject column, JSONObject selectColumnObject, String key) {
        QueryTypeEnum queryTypeEnum;
        if (column.has("queryType")) {
            String queryType = column.getString("queryType");
            queryTypeEnum = QueryTypeEnum.toType(queryType);
            if (queryTypeEnum == null) {
                throw new ServiceException("列["+ key +"]无法生成表单项，因为这个表单查询类型不存在："+ queryType, 400);
            }
        } else {
            queryTypeEnum = QueryTypeEnum.EQUALS;
        }
        JSONObject selectColumnItem = new JSONObject();
        selectColumnItem.put("queryType", queryTypeEnum.getValue());
        selectColumnItem.put("key", key);
        // Entries are keyed by the full key, so a later column with the same key replaces the
        // earlier condition.
        selectColumnObject.put(key, selectColumnItem);
    }

    /**
     * 构建表格列
     * @param showColumnArray 表格列Json列表
     * @param column 列配置
     * @param columnAliasName 纯数据库查询别名
     * @param key 表别名.字段名
     * @param realKey 实际字段名
     * @param dataModeObject 数据模式
     */
    private void buildTableColumn(
        JSONArray showColumnArray,
        JSONObject column,
        String columnAliasName,
        String key,
        String realKey,
        DataMode dataModeObject) {
        JSONObject item = new JSONObject();
        item.put("title", column.getString("title"));
        item.put("dataIndex", columnAliasName == null ? realKey : columnAliasName);
        // 同时作为查询项和查询条件时才可排序
        item.put("sorter", dataModeObject.sqlQueryItem() && dataModeObject.sqlQueryCondition());
        // A width of 0 means no width was configured. Only positive widths are written out at the
        // end.
        int width = column.optInt("width", 0);

        // 构建插槽
        JSONObject slot;
        // Columns without a slot get an ellipsis slot of 16 characters. A configured slot that has
        // no "type" is rejected at the end of this method.
        if (!column.has("slot")) {
            slot = new JSONObject();
            slot.put("type", "ellipsis");
            slot.put("value", 16);
        } else {
            slot = column.getJSONObject("slot");
        }
        // The same object is stored under both scopedSlots and slots, so a change to one also
        // shows in the other.
        JSONObject scopedSlots = new JSONObject();
        scopedSlots.put("customRender", columnAliasName == null ? realKey : columnAliasName);
        item.put("scopedSlots", scopedSlots);
        item.put("slots", scopedSlots);
        if (slot.has("type")) {
            String slotType = slot.getString("type");
            SlotTypeEnum slotTypeEnum = SlotTypeEnum.toType(slotType);
            if (slotTypeEnum == null) {
                throw new ServiceException("列["+ key +"]无法适用插槽，因为这个插槽类型不存在："+ slotType, 400);
            }
            item.put("slotType", slotType);
            // 具体构建
            switch (slotTypeEnum) {
                case DATE_TIME:
                    // A date-time slot always gets width 160, overriding any configured width.
                    width = 160;
                    break;
                case ELLIPSIS:
                {
                    int ellipsisValue = slot.getInt("value");
                    if (width == 0) {
                        // Applies only when no width was set. With the default value 16, the width
                        // is 16*7+20+32 = 164.
                        width = ellipsisValue * 7 + 20 + 32;
                    }
                    item.put("slotValue", ellipsisValue);
                    break;
                }
                case BADGE:
                {
                    item.put("slotKeyMap", String.valueOf(slot.get("keyMap")));
                    // The key map is stored as its string form, and the width is fixed at 130.
                    width = 130;
                    break;
                }
                case ACTION:
                {
                    String actionText = slot.optString("actionText", "详情");
                    if (slot.has("actionArr") && !slot.getJSONArray("actionArr").isEmpty()) {
                        // When actionArr is non-empty, the label becomes the column title already
                        // stored in item, and actionText is ignored. Slot types with no case here
                        // keep the configured width.
                        actionText = item.optString("title", "操作");
                        item.put("actionArr", slot.getJSONArray("actionArr"));
                    }
                    item.put("slotValue", actionText);
                    break;
                }
            }
            // 宽度大于 0 时设置列宽
            if (width > 0) item.put("width", width);

            // 是否可排序
            if (column.has("sortable")) {
                // Only true adds "sortable". This flag is separate from "sorter", which comes from
                // the data mode.
                if (column.getBoolean("sortable")) {
                    item.put("sortable", true);
                }
            }

            // 列数据样式
            if (column.has("styleFunctionForValue")) {
                item.put("styleFunctionForValue", column.optString("styleFunctionForValue"));
            }

            // 列标题样式
            if (column.has("styleFunctionForTitle")) {
                item.put("styleFunctionForTitle", column.optString("styleFunctionForTitle"));
            }
            
            // 在移动端的类型
            item.put("mobileColumnType", column.optString("mobileColumnType", "mobile_hide_column"));

            // 比例弹性跨度
            item.put("flexSpan", column.opt("flexSpan"));

            if (column.has("fixed")) {
                String fixedType = column.getString("fixed");
                // The fixed value is checked against ColumnFixedTypeEnum but stored as the raw
                // string.
                ColumnFixedTypeEnum columnFixedTypeEnum = ColumnFixedTypeEnum.toType(fixedType);
                if (columnFixedTypeEnum == null) {
                    throw new ServiceException("列["+ key +"]无法适用固定列，因为这个固定列类型不存在："+ fixedType, 400);
                }
                item.put("fixed", fixedType);
            }

            // Columns are appended in configuration order. buildGroup later appends its expanded
            // columns after the group column's own entry.
            showColumnArray.put(item);
        } else {
            throw new ServiceException("列["+ key +"]无法适用插槽，因为没有指定插槽类型参数", 400);
        }
    }

    /***
     * 构建表格合计项
     * @param tableSummaryMap 表格合计对象
     * @param column 列配置
     * @param tableSummarySql 表格合计sql
     */
    private void buildSummaryArray(
        JSONObject tableSummaryMap,
        JSONObject column,
        StringBuilder tableSummarySql,
            String columnAliasName,
            String key,
            String realKey) {
        // The map goes from the summary's output alias to its title. Every summary uses the
        // aggregate looked up from "sum". Each snippet follows "COUNT(0) n" with a leading comma,
        // giving for example SELECT COUNT(0) n ,IFNULL(SUM(u.amount), 0) AS amount.
        tableSummaryMap.put(realKey, column.getString("title"));
        tableSummarySql.append("\n\t")
            .append(",")
            .append(buildSummarySqlSnippet(key, realKey, AggregateFunctionTypeEnum.toType("sum")));
    }

    /**
     * 构建表格合计语句
     * @param key 表别名.字段名
     * @param realKey 数据库实际字段名
     * @param type 汇总类型
     * @return 合计语句片段
     */
    private String buildSummarySqlSnippet(String key, String realKey, AggregateFunctionTypeEnum type) {
        DbType dbType = DynamicDataSource.getDbType();
        String nullHandlingFunction;
        // Unlike buildSQLQueryItem, this falls back to NVL for any dialect that is not SQL Server
        // or MySQL instead of throwing.
        if (dbType.equals(DbType.sqlserver)) {
            nullHandlingFunction = "ISNULL";
        } else if (dbType.equals(DbType.mysql)) {
            nullHandlingFunction = "IFNULL";
        } else {
            nullHandlingFunction = "NVL";
        }
        String snippet;
        switch (type) {
            case SUM:
                // Only SUM is wrapped to return 0 when there are no rows. MAX, MIN and AVG return
                // NULL in that case, and COUNT returns 0.
                snippet = nullHandlingFunction + "(SUM(" + key + "), 0) AS " + realKey;
                break;
            case MAX:
                snippet = "MAX(" + key + ") AS " + realKey;
                break;
            case MIN:
                snippet = "MIN(" + key + ") AS " + realKey;
                break;
            case AVG:
                snippet = "AVG(" + key +") AS " + realKey;
                break;
            case COUNT:
                snippet = "COUNT(" + key + ") AS " + realKey;
                break;
            default:
                throw new IllegalArgumentException("表单汇总类型不存在: " + type);
        }
        return snippet;
    }

    /**
     * Builds one form entry for a column used in the query form, the add/edit form, or both. For
     * option-style inputs it may also add an extra select item and condition, so it writes to sql
     * and selectColumnObject as well.
     */
    private void buildFormItem(
            JSONObject column,
            String key,
            String mainTableAliasName,
            DataMode dataModeObject,
            JSONObject selectColumnObject,
            JSONObject joinTableNameObject,
            JSONArray canJoinTableNameArray,
            JSONArray chineseQueryColumnArray,
            JSONArray formItemArray,
            StringBuilder sql
            ) {
        FormTypeEnum formTypeEnum = FormBuildUtil.getFormType(column, key);
        AddOrEditTypeEnum addOrEditTypeEnum;
        // The add/edit scene is read only when the column is part of the add/edit form. It
        // defaults to ALL, and query-only columns get NO.
        if (dataModeObject.addOrEditForm()) {
           if (column.has("addOrEdit")) {
               String addOrEditType = column.getString("addOrEdit");
               addOrEditTypeEnum = AddOrEditTypeEnum.toType(addOrEditType);
                if (addOrEditTypeEnum == null) {
                    throw new ServiceException("列["+ key +"]无法生成表单项，因为这个新增/修改场景类型不存在："+ addOrEditType, 400);
                }
           } else {
               addOrEditTypeEnum = AddOrEditTypeEnum.ALL;
           }
        } else {
            addOrEditTypeEnum = AddOrEditTypeEnum.NO;
        }
        JSONObject item = new JSONObject();
        // Only the first dot is replaced, so "u.name" becomes the model "u_name", matching the
        // select alias.
        item.put("model", key.replaceFirst("\\.", "_"));
        item.put("type", formTypeEnum.getValue());
        item.put("queryType", column.optString("queryType", null));
        item.put("queryFormDefault", column.opt("queryFormDefault"));
        item.put("dataChangeFunc", column.opt("dataChangeFunc"));
        item.put("showFormItemFunc", column.opt("showFormItemFunc"));
        item.put("name", column.getString("title"));
        if (formTypeEnum == FormTypeEnum.SELECT
                || formTypeEnum == FormTypeEnum.CHECKBOX
                || formTypeEnum == FormTypeEnum.RADIO
                || formTypeEnum == FormTypeEnum.TREE_SELECT
                || formTypeEnum == FormTypeEnum.CASCADER
                || formTypeEnum == FormTypeEnum.RATE) {
            // 指向键的值
            if (column.has("selectKeyName")) {
                // When the stored value lives in another field, that field is added to the select
                // list using this column's default and title, so the title is added to
                // chineseQueryColumnArray a second time. It also gets an EQUALS condition, and the
                // model points to it with every dot replaced.
                String selectKeyName = column.getString("selectKeyName");
                if (!selectKeyName.equals(key)) {
                    String realSelectKey = getRealKey(selectKeyName);
                    buildSQLQueryItem(selectKeyName, realSelectKey, column, sql, mainTableAliasName, joinTableNameObject, canJoinTableNameArray, chineseQueryColumnArray);
                    buildSqlQueryCondition(new JSONObject(), selectColumnObject, selectKeyName);
                    item.put("model", selectKeyName.replace('.', '_'));
                }
            }
            if (column.has("selectKey")) {
                Object selectKey = column.get("selectKey");
                // An array of keys is sent as "keys", and anything else as a single "keyName".
                // lazyLoad is copied only when selectKey is present.
                if (selectKey instanceof JSONArray) {
                    // 多个键
                    item.put("keys", selectKey);
                } else {
                    // 单个键
                    item.put("keyName", selectKey);
                }
                if (column.has("lazyLoad")) {
                    item.put("lazyLoad", column.get("lazyLoad"));
                }
            }
        } else {
            FormBuildUtil.buildFileRes(column, formTypeEnum, item);
        }
        FormBuildUtil.buildRuleAndPlaceholder(column, key, item);
        item.put("addOrEdit", addOrEditTypeEnum.getValue());
        // True when the column appears only in the add/edit form and not in the query form.
        item.put("isOnlyAddOrEdit", !dataModeObject.queryForm());
        // Silent add needs a valid silencePurpose. The CUSTOMIZE purpose also needs silenceSource.
        // Either missing value is rejected with a 400 error.
        if (addOrEditTypeEnum == AddOrEditTypeEnum.SILENCE_ADD) {
            if (!column.has("silencePurpose")) {
                throw new ServiceException("列["+ key +"]无法生成表单项，因为静默新增场景必须指定字段用途", 400);
            }
            String silencePurpose = column.getString("silencePurpose");
            SilencePurposeEnum silencePurposeEnum = SilencePurposeEnum.toType(silencePurpose);
            if (silencePurposeEnum == null) {
                throw new ServiceException("列["+ key +"]无法生成表单项，因为这个静默新增场景指定的字段用途不存在："+ silencePurpose, 400);
            }
            if (silencePurposeEnum == SilencePurposeEnum.CUSTOMIZE) {
                if (!column.has("silenceSource")) {
                    throw new ServiceException("列["+ key +"]无法生成表单项，因为静默新增场景的自定义字段用途必须指定业务逻辑名称(silenceSource)", 400);
                }
                item.put("silenceSource", column.getString("silenceSource"));
            }
            item.put("silencePurpose", column.getString("silencePurpose"));
        }
        formItemArray.put(item);
    }

    /**
     * 构建分组项
     */
    private void buildGroup(
            DataMode dataModeObject,
            JSONObject column,
            String key,
            JSONObject joinTableNameObject,
            JSONArray showColumnArray,
            JSONArray chineseQueryColumnArray,
            JSONArray formItemArray,
            JSONObject selectColumnObject,
            StringBuilder sql,
            String tableAliasName,
            JSONArray canJoinTableNameArray) {
        // A group column that is not a query item produces nothing more. Its JSON source field
        // would not be selected in that case.
        if(!dataModeObject.sqlQueryItem()){
            return;
        }
        // The hashed alias is used both as the inner table name and as its alias, so the generated
        // config's tableName splits correctly in parse.
        String innerTableAlias = generateShortHashTableName(key);
        // 拿到这一项分组配置的列
        JSONArray metaJsonArray = column.getJSONArray("column");
        JSONObject jsonTable = new JSONObject();
        jsonTable.put("column", metaJsonArray);
        // 设置唯一表名
        jsonTable.put("tableName", innerTableAlias + " " + innerTableAlias);
        // 设置空的连接对象
        jsonTable.put("joinArray", new JSONObject());
        List<String> innerKeys = new ArrayList<>(metaJsonArray.length());
        for (Object item : metaJsonArray) {
            JSONObject jsonColumnItem = (JSONObject) item;
            String innerKey = jsonColumnItem.getString("key");
            // Prefixes each inner key in place, for example "name" becomes "tbl1a2b3c4d.name". The
            // second pass below relies on these prefixed keys.
            innerKey = innerTableAlias + "." + innerKey;
            jsonColumnItem.put("key",innerKey);
            innerKeys.add(innerKey);
        }
        // json表连接语句
        StringBuilder jsonTableContent = new StringBuilder();
        DbType dbType = DynamicDataSource.getDbType();
        // Expands the JSON field into rows, with every inner field read as a 100-character string.
        // On MySQL, for example: CROSS JOIN JSON_TABLE(IFNULL(u.items,'{}'), '$' COLUMNS ( name
        // VARCHAR(100) PATH '$.name' )) tbl1a2b3c4d. A null field is treated as an empty object.
        switch (dbType) {
            case sqlserver:
                jsonTableContent.append("CROSS APPLY OPENJSON(ISNULL(").append(key).append(",'{}')) WITH(");
                innerKeys.forEach(innerKeyItem -> {
                    jsonTableContent.append("\n\t\t").append(getRealKey(innerKeyItem)).append(" ").append("varchar(100),");
                });
                jsonTableContent.deleteCharAt(jsonTableContent.length() - 1);
                jsonTableContent.append("\n\t) ").append(innerTableAlias);
                break;
            case mysql:
                jsonTableContent.append("CROSS JOIN JSON_TABLE(IFNULL(").append(key).append(",'{}'), '$' COLUMNS (");
                innerKeys.forEach(innerKeyItem -> {
                    String realKeyValue = getRealKey(innerKeyItem);
                    jsonTableContent.append("\n\t\t").append(realKeyValue).append(" ").append("VARCHAR(100) PATH '$.").append(realKeyValue).append("',");
                });
                jsonTableContent.deleteCharAt(jsonTableContent.length() - 1);
                jsonTableContent.append("\n\t)) ").append(innerTableAlias);
                break;
            case oracle:
                jsonTableContent.append("CROSS JOIN JSON_TABLE(NVL(").append(key).append(",'{}'), '$' COLUMNS (");
                innerKeys.forEach(innerKeyItem -> {
                    String realKeyValue = getRealKey(innerKeyItem);
                    jsonTableContent.append("\n\t\t").append(realKeyValue).append(" ").append("varchar2(100) PATH '$.").append(realKeyValue).append("',");
                });
                jsonTableContent.deleteCharAt(jsonTableContent.length() - 1);
                jsonTableContent.append("\n\t)) ").append(innerTableAlias);
                break;
            default:
                throw new ServiceException("数据库类型不支持：" + dbType);
        }
        // Registered as type "json" under the hashed alias. The outer join bookkeeping can then
        // find this alias when the prefixed inner columns are added to the outer SQL below.
        joinTableNameObject.put(innerTableAlias, new JSONObject().put("value", jsonTableContent.toString()).put("type", "json"));
        // The recursive parse applies each inner column's own dataModeArray. Only its columns,
        // titles, form items and conditions are kept; its SQL strings and join data are discarded.
        JSONObject parseJsonColumns = parse(jsonTable);
        JSONArray jsonColumns = parseJsonColumns.getJSONArray("formJson");
        showColumnArray.putAll(parseJsonColumns.getJSONArray("columnJson"));
        chineseQueryColumnArray.putAll(parseJsonColumns.getJSONArray("chineseQueryColumnArray"));
        // The inner form items are nested under a single "group" item whose model comes from the
        // group column's key.
        formItemArray.put(new JSONObject()
                .put("type", "group")
                .put("name", column.getString("title"))
                .put("groupItems", jsonColumns)
                .put("model", key.replaceFirst("\\.", "_")));
        // 查询条件
        JsonTools.addJSON(selectColumnObject, parseJsonColumns.getJSONObject("selectColumn"));
        // Appends the inner fields to the outer select list with the outer main alias, for example
        // "tbl1a2b3c4d.name" AS "tbl1a2b3c4d_name". This covers every inner column, whatever its
        // data mode.
        for (Object item : metaJsonArray) {
            JSONObject jsonColumnItem = (JSONObject) item;
            String innerKey = jsonColumnItem.getString("key");
            String innerRealKey = getRealKey(innerKey);
            buildSQLQueryItem(innerKey, innerRealKey, jsonColumnItem, sql, tableAliasName, joinTableNameObject, canJoinTableNameArray, null);
        }
    }

    private String buildOrderBy(JSONObject config, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray) {
        // The order-by must start with "alias.", for example "u.create_time desc" gives alias "u".
        // Without a dot, substring(0, -1) throws. The string itself is returned unchanged.
        String orderBy = config.optString("orderBy", null);
        if (orderBy != null) {
            String tableAlias = orderBy.substring(0, orderBy.indexOf('.'));
            SQLParserUtil.putJoinCondition(tableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, false);
        }
        return orderBy;
    }

    private String buildFixedQueryCondition(JSONObject config, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray) {
        String conditionStr;
        if (!config.has("condition")) {
            // Without a configured condition the result is the always-true predicate "1=1". A
            // configured condition's value is returned as written.
            conditionStr = "1=1";
        } else {
            JSONObject condition = config.getJSONObject("condition");
            conditionStr = condition.getString("value");
            if (condition.has("join")) {
                JSONArray joinArray = condition.getJSONArray("join");
                // Each entry names a table alias whose join the condition needs. These are the
                // only calls that pass true to putJoinCondition.
                for (Object item: joinArray) {
                    String joinItem = item.toString();
                    SQLParserUtil.putJoinCondition(joinItem, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
                }
            }
        }
        return conditionStr;
    }

    /**
     * 构建excel导入项
     * @param tableName 数据库表名（无别名）
     * @param column 列配置
     * @param realKey 实际字段名
     * @param excelImportTemplate excel导入模板
     */
    private void buildExcelImportItem(String tableName, JSONObject column, String realKey, JSONArray excelImportTemplate) {
        // Finds the template entry for this table. parse only passes the main table's name, so the
        // array holds at most one entry per parse call.
        JSONObject excelImportTemplateItem = null;
        for (Object item : excelImportTemplate) {
            JSONObject excelItem = (JSONObject) item;
            if (excelItem.getString("tableName").equals(tableName)) {
                excelImportTemplateItem = excelItem;
                break;
            }
        }
        if (excelImportTemplateItem == null) {
            excelImportTemplateItem = new JSONObject();
        }
        JSONArray titleArray;
        JSONArray columnArray;
        // A newly created entry has no "title", so it is set up and added to the template here.
        // Existing entries reuse their arrays.
        if (!excelImportTemplateItem.has("title")) {
            titleArray = new JSONArray();
            columnArray = new JSONArray();
            excelImportTemplateItem.put("tableName", tableName);
            excelImportTemplateItem.put("title", titleArray);
            excelImportTemplateItem.put("column", columnArray);
            excelImportTemplate.put(excelImportTemplateItem);
        } else {
            titleArray = excelImportTemplateItem.getJSONArray("title");
            columnArray = excelImportTemplateItem.getJSONArray("column");
        }
        // Titles and field names are appended in pairs, so index i of "title" matches index i of
        // "column" in the order the columns are configured.
        titleArray.put(column.getString("title"));
        columnArray.put(realKey);
    }

}
