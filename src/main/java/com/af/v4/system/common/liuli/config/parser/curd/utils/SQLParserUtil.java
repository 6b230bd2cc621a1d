/*
 * Builds the final list query, row-count query and summary query for a table config by adding
 * filters, JOIN clauses and ORDER BY to base SQL held in a JSON map. getQuerySQL drives the work:
 * getConditionValue turns each request parameter into a predicate through appendConditionByType.
 * For each column a predicate uses, it calls putJoinCondition, which records that table's join,
 * and recursively the joins it depends on, into the canJoinTableNameArray held in the map. Only
 * after all predicates are built are the recorded joins written out, and the same WHERE text goes
 * into all three statements. Values are escaped for the current database type before they are
 * quoted.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import cn.hutool.core.date.DateException;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.liuli.config.parser.curd.enums.JoinTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.util.Iterator;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLParserUtil {
    /**
     * 匹配字符串 '$queryValue' 的查询条件查询key
     */
    private static final String MOBILE_FIXED_QUERY_KEY = "$queryValue";
    /**
     * select条件框中默认的“全部”值
     * 此值一般代表着“查询全部，不作条件判断”用的
     */
    private static final String DEFAULT_ALL_VALUE = "全部";
    /** NULL默认值 */
    private static final String DEFAULT_NULL_VALUE = "NULL";

    /**
     * 获取单表风格的查询sql条件
     *
     * @param queryParamsMap 查询相关配置信息
     * @param params         其他查询条件（一般为表单的select下拉框），会验证其值和配置的查询信息是否一致，如果一致才会成为有效条件
     * @param sortField      排序字段
     * @param sortOrder      排序方式
     * @return 查询条件
     */
    public static JSONObject getSingleStyleQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        // Splits the built statements back into parts by searching for the first uppercase SELECT,
        // FROM and WHERE, so the base SQL must have its outer keywords first and in uppercase.
        // WHERE is always present, because appendWhereAndJoinCondition appends it.
        JSONObject querySqlMap = SQLParserUtil.getQuerySQL(queryParamsMap, params, sortField, sortOrder);

        String querySql = querySqlMap.getString("querySql");
        String countSql = querySqlMap.getString("countSql");


        JSONObject result = new JSONObject();

        result.put("items", extractSqlPart(querySql, "SELECT", "FROM"));
        result.put("tableName", extractSqlPart(querySql, "FROM", "WHERE"));
        // Everything after the first WHERE is kept, so for the query this also holds the trailing
        // ORDER BY clause; countCondition below has none, because ORDER BY is only added to the
        // query.
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + "WHERE".length()).trim());

        // 提取 count 字段
        result.put("countItems", extractSqlPart(countSql, "SELECT", "FROM"));
        result.put("countTableName", extractSqlPart(countSql, "FROM", "WHERE"));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + "WHERE".length()).trim());

        result.put("querySql", querySql);
        result.put("countSql", countSql);

        return result;
    }

    public static JSONObject getQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {

        // querySql and countSql are required and getString throws when either is missing.
        // tableSummarySql is optional; optString yields an empty string, so the summary then
        // starts directly with any joins and the WHERE clause.
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        StringBuilder tableSummarySql = new StringBuilder(queryParamsMap.optString("tableSummarySql"));

        // Builds WHERE first and ORDER BY after it, as SQL requires. This step appends entries to
        // the canJoinTableNameArray inside queryParamsMap in place, so a second call with the same
        // map starts from the joins added by the first.
        appendWhereAndJoinCondition(querySql, tableSummarySql, countSql, queryParamsMap, params);
        // Only the query is ordered; the count and summary statements get no ORDER BY.
        appendOrderBy(querySql, queryParamsMap, sortField, sortOrder);

        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        result.put("tableSummarySql", tableSummarySql.toString());

        return result;
    }

    /**
     * 增加JOIN条件
     *
     * @param joinTableAlias     JOIN表别名
     * @param tableAliasName     主要表别名
     * @param joinTableNameObject      JOIN表表达式参考对象
     * @param canJoinTableNameArray       已经存在的JOIN表对象
     * @param useJoinByCount     当前表是否需要JOIN一同后续查询的行数
     */
    public static void putJoinCondition(String joinTableAlias, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, Boolean useJoinByCount) {
        /* 检测参数 */
        if (joinTableAlias.equals(tableAliasName) || joinTableAlias.equals("$")) {
            // 主表自身或无表别名时不需要 join
            return;
        }
        /*
         * 找寻 joinTableAlias 对应的 join 语句表达式
         */
        if (!joinTableNameObject.has(joinTableAlias)) {
            // Every alias other than the main alias and "$" must have a join entry in the config;
            // otherwise the request fails with status 400.
            throw new ServiceException("在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息", 400);
        }

        /* 当前表达式是否已经存在 */
        boolean isContains = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias) != null;

        // An alias already in the array is updated instead of being appended again.
        if (!isContains) {
            /* 新增表达式 */
            addNewJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, tableAliasName, useJoinByCount);
        } else {
            /* 更新表达式 */
            updateJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, tableAliasName, useJoinByCount);
        }
    }

    /**
     * 添加新的JOIN条件
     */
    private static void addNewJoinCondition(JSONArray canJoinTableNameArray, JSONObject joinTableNameObject, String joinTableAlias,
                                            String tableAliasName, boolean useJoinByCount) {
        // Each config entry must carry "type" and "value", or getString throws.
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");
        String joinCondition = joinObj.getString("value");
        // 生成需要的 Join 表达式配置 Item 对象
        JSONObject params = new JSONObject();
        params.put("type", joinType);
        params.put("alias", joinTableAlias);
        params.put("useJoinByCount", useJoinByCount);

        if (joinType.equals("join")) {
            // The whole join text is lowercased before it is parsed. For example, "T_USER u ON
            // u.id = o.uid" becomes "t_user u on u.id = o.uid".
            joinCondition = joinCondition.toLowerCase();
            /* 找到我们 join 当前表所需要连接的另一个表 */
            String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);

            /* 检查是否符合条件 */
            if (shouldJoinTableAlias != null) {
                /* 需要继续递归 */
                SQLParserUtil.putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, useJoinByCount);
            }

            // The stored clause is the LEFT_OUT_JOIN keyword followed by the lowercased config
            // text.
            params.put("value", JoinTypeEnum.LEFT_OUT_JOIN.getValue() + " " + joinCondition);
        } else {
            // Any other join type is used verbatim, and its dependencies are not resolved.
            params.put("value", joinCondition);
        }

        canJoinTableNameArray.put(params);
    }

    /**
     * 更新已存在的JOIN条件
     * 检查并更新useJoinByCount状态，必要时递归处理关联表
     */
    private static void updateJoinCondition(JSONArray canJoinTableNameArray, JSONObject joinTableNameObject,
                                            String joinTableAlias, String tableAliasName, boolean useJoinByCount) {
        // 已经存在
        JSONObject params = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
        assert params != null;
        // The count flag takes the value from the latest call, whichever value that is.
        params.put("useJoinByCount", useJoinByCount);

        // When the table is not needed for counting, its dependency chain is left as it is.
        if (!useJoinByCount) {
            return;
        }

        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");

        if (!joinType.equals("join")) {
            return;
        }

        String joinCondition = joinObj.getString("value");
        joinCondition = joinCondition.toLowerCase();

        String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);

        if (shouldJoinTableAlias == null) {
            return;
        }

        // This relies on the dependency having been recorded when this alias was first added
        // through a "join" entry; setting the flag here and then recursing with true carries the
        // count flag down the whole chain.
        params = getCanJoinTableItem(canJoinTableNameArray, shouldJoinTableAlias);
        assert params != null;
        params.put("useJoinByCount", true);

        SQLParserUtil.putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);

    }

    /**
     * 获取符合条件的可以JOIN表的信息
     *
     * @param canJoinTableNameArray 可连接表名称数组
     * @param joinTableAlias        要连接的表别名
     * @return 返回符合条件的表信息JSON对象，如果没有找到则返回null
     */
    private static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameArray, String joinTableAlias) {
        // Linear scan that returns the first entry whose alias matches; every entry must be a
        // JSONObject with an "alias" key.
        for (Object itemObject : canJoinTableNameArray) {
            JSONObject item = (JSONObject) itemObject;
            if (item.getString("alias").equals(joinTableAlias)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reads the two sides of the first equality after " on ". For "t_c c on c.bid = b.id" with
     * joinTableAlias c and main alias a, firstAlias is "c", secondAlias is "b" (the text between
     * "=" and the next "."), and it returns "b". It returns null when either side is the main
     * alias, because the main table is already in the base FROM.
     */
    private static String getShouldJoinTableAlias(String joinTableAlias, String tableAliasName, String joinCondition) {
        // 找到 on
        joinCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        // 找到 tb. ， 以获取JOIN_ON两侧的表别名
        int firstAliasIndex = joinCondition.indexOf(".");
        // 两侧表别名
        String firstAlias = joinCondition.substring(0, firstAliasIndex);
        String conditionPart = joinCondition.substring(firstAliasIndex + 1);
        String secondAlias = conditionPart.substring(conditionPart.indexOf("=") + 1, conditionPart.indexOf(".")).trim();

        // 排除含有主要表的情况（不处理主要表）
        if (firstAlias.equals(tableAliasName) || secondAlias.equals(tableAliasName)) {
            return null;
        }
        // 找到我们 join 当前表所需要连接的另一个表
        return firstAlias.equals(joinTableAlias) ? secondAlias : firstAlias;
    }

    /**
     * Appends one predicate to condition for a single column, following the configured queryType.
     * The mobile key is always treated as INNER_LIKE, whatever the config says.
     */
    private static void appendConditionByType(StringBuilder condition, JSONObject queryParams, String key, String realKey, String value, DbType dbType) {
        String queryTypeStr = queryParams.getString("queryType");

        // An unknown queryType is rejected with status 400, except for the mobile key, which does
        // not use it.
        if (!QueryTypeEnum.is(queryTypeStr) && !key.equals(SQLParserUtil.MOBILE_FIXED_QUERY_KEY)) {
            throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在："+queryTypeStr, 400);
        }

        QueryTypeEnum queryType;

        if (key.equals(MOBILE_FIXED_QUERY_KEY)) {
            queryType = QueryTypeEnum.INNER_LIKE;
        } else {
            queryType = QueryTypeEnum.toType(queryTypeStr);
        }

        switch (queryType) {
            // 等于
            // 不等于
            // 小于
            // 小于等于
            // 大于
            // 大于等于
            case EQUALS:
            case NO_EQUALS:
            case LESS_THAN:
            case LESS_THAN_EQUALS:
            case GREATER_THAN:
            case GREATER_THAN_EQUALS: {
                String mark = queryType.getValue();
                // The text "null" in any case becomes IS NULL for every operator in this group. A
                // JSON null parameter reaches this check as "null" through String.valueOf.
                if (DEFAULT_NULL_VALUE.equalsIgnoreCase(value)) {
                    condition.append("\n\tAND ")
                            .append(realKey).append(" IS NULL");
                } else {
                    // The operator text comes from the enum value, and the value is escaped and
                    // quoted; for example, O'Brien is written as 'O''Brien'.
                    condition.append("\n\tAND ")
                            .append(realKey).append(" ").append(mark).append(" ")
                            .append("'").append(escapeValue(value, dbType)).append("'");
                }
                break;
            }
            // 内模糊
            case INNER_LIKE: {
                // In mobile mode the first column gets "AND" and later ones get "OR", because the
                // builder already holds an AND. getConditionValue then removes the leading AND and
                // wraps the group in parentheses.
                if (condition.indexOf("AND") != -1 && key.equals(MOBILE_FIXED_QUERY_KEY)) {
                    condition.append("\n\tOR ")
                            .append(realKey).append(" LIKE ")
                            .append("'%").append(escapeValue(value, dbType)).append("%'");
                } else {
                    condition.append("\n\tAND ")
                            .append(realKey).append(" LIKE ")
                            .append("'%").append(escapeValue(value, dbType)).append("%'");
                }
                break;
            }
            // 左模糊
            case LEFT_LIKE: {
                // A % before the value only matches column values that end with the input.
                condition.append("\n\tAND ")
                        .append(realKey).append(" LIKE ")
                        .append("'%").append(escapeValue(value, dbType)).append("'");
                break;
            }
            // 右模糊
            case RIGHT_LIKE: {
                // A % after the value only matches column values that start with the input.
                condition.append("\n\tAND ")
                        .append(realKey).append(" LIKE ")
                        .append("'").append(escapeValue(value, dbType)).append("%'");
                break;
            }
            // IN
            case IN: {
                condition.append("\n\tAND ").append(realKey).append(" IN (").append(toInList(value, dbType)).append(")");
                break;
            }
            // NOT IN
            case NOT_IN: {
                condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(toInList(value, dbType)).append(")");
                break;
            }
            // BETWEEN
            case BETWEEN: {
                // value 应为JSONArray的JSON字符串形式
                JSONArray array = new JSONArray(value);
                // value must parse as a JSON array with at least two elements, or the JSONArray
                // constructor or get throws.
                String beginValue = array.get(0).toString();
                String endValue = array.get(1).toString();

                try {
                    // Values that Hutool can parse as dates are replaced by the string form of the
                    // parsed date and are not escaped. A value that is not a date raises
                    // DateException and is escaped and quoted in the catch block below.
                    beginValue = DateUtil.parse(beginValue).toString();
                    endValue = DateUtil.parse(endValue).toString();

                    if (DbType.oracle == dbType) {
                        // Oracle needs TO_DATE. A string of ten characters or fewer is treated as
                        // a date without time and gets the day-only pattern.
                        if (beginValue.length() <= 10) {
                            // 没有时分秒，将to_date第二个参数设置为yyyy-MM-dd
                            beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd')";
                            endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd')";
                        } else {
                            beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                            endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                        }
                    } else {
                        beginValue = "'" + beginValue + "'";
                        endValue = "'" + endValue + "'";
                    }

                } catch (DateException e) {
                    // 非日期字符串值
                    beginValue = "'" + escapeValue(beginValue, dbType) + "'";
                    endValue = "'" + escapeValue(endValue, dbType) + "'";
                }

                condition.append("\n\tAND ").append(realKey).append(" BETWEEN ").append(beginValue).append(" AND ").append(endValue);
                break;
            }
            default:
                // Query types that have no case above are rejected with status 400.
                throw new ServiceException("不支持的查询类型：" + queryType.getValue(), 400);
        }
    }

    /**
     * Builds the filter text, then writes the recorded joins and the shared WHERE clause into the
     * three builders.
     */
    private static void appendWhereAndJoinCondition(StringBuilder querySql, StringBuilder tableSummarySql, StringBuilder countSql, JSONObject queryParamsMap, JSONObject params) {

        // 拿到 join 表达式对象
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        // 加载上可以拼接 join 的表达式集合
        JSONArray canJoinTableNameArray = queryParamsMap.getJSONArray("canJoinTableNameArray");
        // 主表别名
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        // 查询sql的初始查询条件
        String conditionStr = queryParamsMap.getString("condition");
        // 存在 queryBeforeAggSql 时跳过未配置字段的校验
        boolean isCheck = queryParamsMap.has("queryBeforeAggSql");

        // Must run before the join loop below, because building the predicates is what adds the
        // needed entries to canJoinTableNameArray.
        String whereConditionStr = SQLParserUtil.getConditionValue(
                queryParamsMap.getJSONObject("selectColumn"),
                params,
                tableAliasName,
                joinTableNameObject,
                canJoinTableNameArray,
                conditionStr,
                isCheck
        );

        // 需要根据最终拼接好的查询条件的具体结果，再去过滤添加join语句
        // 需要参与统计的join语句片段同时添加到count及汇总sql中
        canJoinTableNameArray.forEach(item -> {
            JSONObject joinObject = (JSONObject) item;
            String condition = joinObject.getString("value");

            querySql.append("\n\t").append(condition);

            // Every entry, including those preloaded from the config, needs a "useJoinByCount"
            // key, or getBoolean throws. Only flagged joins go into the count and summary
            // statements.
            if (joinObject.getBoolean("useJoinByCount")) {
                countSql.append("\n\t").append(condition);
                tableSummarySql.append("\n\t").append(condition);
            }
        });

        // Filters are appended as "\n\tAND ...", so the configured condition must be a complete
        // predicate such as 1=1 for the WHERE clause to be valid.
        querySql.append("\nWHERE ").append(whereConditionStr);
        countSql.append("\nWHERE ").append(whereConditionStr);
        tableSummarySql.append("\nWHERE ").append(whereConditionStr);
    }

    private static void appendOrderBy(StringBuilder querySql, JSONObject queryParamsMap, String sortField, String sortOrder) {
        String orderBy;
        // Without a sort field, the config must provide orderBy, or getString throws.
        if (sortField == null) {
            // 提取默认的排序语句
            orderBy = queryParamsMap.getString("orderBy");
        } else {
            // 自定义排序
            // 表单字段风格转为SQL所需字段风格
            if (sortField.indexOf('.') == -1 || sortField.startsWith("$_")) {
                // Converts the form style to the column style by turning the first underscore into
                // a dot: "u_user_name" becomes "u.user_name", and "$_total" becomes "$.total".
                sortField = sortField.replaceFirst("_", ".");
            }
            // 获取配置
            JSONObject queryParams = queryParamsMap.getJSONObject("selectColumn").getJSONObject(sortField);

            Tuple tuple = getRealKeyAndTableAlias(queryParams, sortField);
            String realKey = tuple.get(0);

            // Only "descend" adds DESC; null, "ascend" or any other value leaves the column
            // unmarked.
            orderBy = Optional.ofNullable(sortOrder).filter("descend"::equals).map(o -> realKey + " DESC").orElse(realKey);

        }

        querySql.append("\nORDER BY ").append(orderBy);
    }

    /**
     * 获取查询条件的拼接语句
     *
     * @param queryMap  查询条件配置信息
     * @param params    请求参数表单信息
     * @param condition 初始查询条件
     * @return 查询条件拼接语句
     */
    public static String getConditionValue(JSONObject queryMap, JSONObject params, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, String condition) {
        // Public entry point that always checks parameters: a parameter with no column config
        // fails with status 400.
        return getConditionValue(queryMap, params, tableAliasName, joinTableNameObject, canJoinTableNameArray, condition, false);
    }

    /**
     * Starts from the configured condition and, for each request parameter, either fills in a
     * placeholder or appends a predicate, recording any join the column needs.
     */
    private static String getConditionValue(JSONObject queryMap, JSONObject params, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, String condition, boolean skipCheck) {
        // The database type of the current data source decides how values are escaped.
        DbType dbType = DynamicDataSource.getDbType();

        StringBuilder sb = new StringBuilder(condition);
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = String.valueOf(params.get(key));
            // A parameter named by a "{key}" placeholder in the base condition is only
            // substituted, escaped, and does not also become a filter. This happens before the
            // empty check, so an empty value is still substituted.
            if (condition.contains("{" + key + "}")) {
                replaceInStringBuilder(sb, "{" + key + "}", escapeValue(value, dbType));
                continue;
            }

            // An empty value or the select box "all" value adds no filter.
            if (value.isEmpty() || DEFAULT_ALL_VALUE.equals(value)) {
                continue;
            }
            // 表单字段风格转为SQL所需字段风格
            if (key.indexOf('.') == -1 || key.startsWith("$_")) {
                key = key.replaceFirst("_", ".");
            }

            // A parameter with no column config is skipped when skipCheck is set; otherwise it
            // fails with status 400.
            if (!queryMap.has(key) && !key.equals(SQLParserUtil.MOBILE_FIXED_QUERY_KEY)) {
                if (skipCheck) {
                    continue;
                }
                throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息", 400);
            }

            if (key.equals(MOBILE_FIXED_QUERY_KEY)) {
                // MOBILE，定义统一型模糊查询，各列的条件用 OR 连接，放在一个括号中
                StringBuilder mobileCondition = new StringBuilder();
                // Tries every configured column, but only those with EQUALS or LIKE types take
                // part, and each of them is matched with INNER_LIKE.
                for (String queryKey : queryMap.keySet()) {
                    JSONObject queryParams = queryMap.getJSONObject(queryKey);
                    QueryTypeEnum queryTypeEnum = QueryTypeEnum.toType(queryParams.get("queryType").toString());
                    if (queryTypeEnum != QueryTypeEnum.EQUALS && queryTypeEnum != QueryTypeEnum.LEFT_LIKE && queryTypeEnum != QueryTypeEnum.RIGHT_LIKE && queryTypeEnum != QueryTypeEnum.INNER_LIKE) {
                        // 非字符串型查询
                        continue;
                    }

                    Tuple tuple = getRealKeyAndTableAlias(queryParams, queryKey);
                    appendConditionByType(mobileCondition, queryParams, key, tuple.get(0), value, dbType);

                    String shouldJoinTableAlias = tuple.get(1);
                    // Each column that takes part pulls in its table's join and marks that join
                    // for counting.
                    SQLParserUtil.putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
                }
                if (!mobileCondition.isEmpty()) {
                    // Removes the first "\n\tAND " and wraps the rest in parentheses, giving for
                    // example "AND (a.name LIKE '%x%' OR b.tel LIKE '%x%')".
                    sb.append("\n\tAND (").append(mobileCondition.substring("\n\tAND ".length())).append(")");
                }
            } else {
                JSONObject queryParams = queryMap.getJSONObject(key);
                Tuple tuple = getRealKeyAndTableAlias(queryParams, key);
                appendConditionByType(sb, queryParams, key, tuple.get(0), value, dbType);

                String shouldJoinTableAlias = tuple.get(1);
                // A filtered column's table must also be present in the count statement, so the
                // join is marked with true.
                SQLParserUtil.putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the column expression and its table alias from the column's "key", which must
     * contain a dot or substring throws. For "u.name" it returns ("u.name", "u"). For the alias
     * "$", the expression is the converted field name without its first two characters: "$_total"
     * becomes "$.total" and then "total". putJoinCondition then ignores the "$" alias.
     */
    private static Tuple getRealKeyAndTableAlias(JSONObject queryParams, String key) {
        // 表单字段风格转为SQL所需字段风格
        if (key.indexOf('.') == -1 || key.startsWith("$_")) {
            key = key.replaceFirst("_", ".");
        }
        String realKey = queryParams.getString("key");

        String tableAlias = realKey.substring(0, realKey.indexOf('.'));
        if (tableAlias.equals("$")) {
            String[] spiltKeyArray = key.split(" ");
            realKey = spiltKeyArray[0].substring(2);
        }

        return new Tuple(realKey, tableAlias);
    }

    /**
     * 把 IN / NOT IN 的值拼成转义后的 SQL 列表
     * 看看前端传过来的是不是JSON字符串数组样式形式，如果是则进行格式化操作，否则按逗号分隔的各个值处理
     */
    private static String toInList(String value, DbType dbType) {
        // Input such as "a,b" is split on commas into ["a","b"], while "[...]" is parsed as JSON.
        // CommonTools.union builds the list text, and backslashes are then doubled for MySQL.
        JSONArray array = value.startsWith("[") && value.endsWith("]") ? JsonTools.parseArray(value) : new JSONArray(value.split(","));
        return escapeBackslash(CommonTools.union(array), dbType);
    }

    /**
     * 转义放入SQL字符串中的值：单引号写两次，MySQL 的反斜杠也写两次
     */
    private static String escapeValue(String value, DbType dbType) {
        // For MySQL, O'Neil\x becomes O''Neil\\x; for other databases only the quote is doubled.
        return escapeBackslash(value, dbType).replace("'", "''");
    }

    /**
     * MySQL 默认把反斜杠当作字符串中的转义符，需要写两次
     */
    private static String escapeBackslash(String value, DbType dbType) {
        // Only MySQL is changed; any other database type gets the value back as it came in.
        return DbType.mysql == dbType ? value.replace("\\", "\\\\") : value;
    }

    /**
     * Takes the trimmed text between the first startKeyword and the next endKeyword after it. For
     * "SELECT a.id FROM t a WHERE 1=1" with FROM and WHERE it gives "t a"; a missing end keyword
     * makes substring throw.
     */
    private static String extractSqlPart(String sql, String startKeyword, String endKeyword) {
        int startIndex = sql.indexOf(startKeyword) + startKeyword.length();
        int endIndex = sql.indexOf(endKeyword, startIndex);
        return sql.substring(startIndex, endIndex).trim();
    }

    /**
     * StringBuilder，替换字符串，替换oldStr为newStr
     *
     * @param sb     StringBuilder引用
     * @param oldStr 旧的字符串
     * @param newStr 替换成的新的字符串
     */
    private static void replaceInStringBuilder(StringBuilder sb, String oldStr, String newStr) {
        int index = sb.indexOf(oldStr);
        while (index != -1) {
            sb.replace(index, index + oldStr.length(), newStr);
            // 从当前位置开始查找下一个需要替换的字符串
            index = sb.indexOf(oldStr, index + newStr.length());
        }
    }
}
