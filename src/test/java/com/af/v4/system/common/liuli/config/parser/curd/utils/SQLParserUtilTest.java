/*
 * Compiles the sample user CRUD configuration and turns form parameters into SQL with
 * SQLParserUtil. The tests check the condition built for each query type, Oracle date literals,
 * the mobile search across text columns, quote escaping per dialect, joins added to the count only
 * when a condition needs them, and rejection of unknown fields. Tests that change the database
 * type clear the system property in finally so later tests see the default dialect.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.SampleConfigs;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class SQLParserUtilTest {

    private static JSONObject userCrud() {
        // Compiles afresh on every call, so one test's changes to the result, such as putting
        // queryBeforeAggSql, never reach another.
        return ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(SampleConfigs.content("userCrud"));
    }

    @Test
    void buildsTheConditionOfEachQueryType() {
        // Keys are alias_field names, and orgName fills the {orgName} placeholder. The string null
        // on a_id should become IS NULL, while 全部 and the empty value are expected to add nothing.
        JSONObject params = new JSONObject()
                .put("orgName", "总公司")
                .put("u_f_phone", "13800000000")
                .put("u_f_name", "张")
                .put("u_f_state", new JSONArray().put("正常").put("停用"))
                .put("u_f_open_date", new JSONArray().put("2024-01-01").put("2024-01-31 12:00:00"))
                .put("a_id", "null")
                .put("a_f_area_name", "全部")
                .put("b_f_branch_name", "");
        JSONObject result = SQLParserUtil.getQuerySQL(userCrud(), params, null, null);

        String querySql = result.getString("querySql");
        // The slice runs from WHERE up to ORDER BY, so the fixed condition comes first and each
        // form condition follows on its own AND line.
        String where = querySql.substring(querySql.indexOf("\nWHERE "), querySql.indexOf("\nORDER BY "));
        assertTrue(where.startsWith("\nWHERE u.f_org = '总公司'"));
        // A date-only start gains 00:00:00 and a full timestamp stays as given; the array becomes
        // an IN list, and inner_like wraps the value in % on both sides.
        for (String condition : new String[]{
                "u.f_phone = '13800000000'",
                "u.f_name LIKE '%张%'",
                "u.f_state IN ('正常','停用')",
                "u.f_open_date BETWEEN '2024-01-01 00:00:00' AND '2024-01-31 12:00:00'",
                "a.id IS NULL"}) {
            // A condition is either followed by another line or ends the slice.
            assertTrue(where.contains("\n\tAND " + condition + "\n") || where.endsWith("\n\tAND " + condition), condition);
        }
        // Split pieces minus one counts the AND separators: five, so 全部 and the empty
        // b_f_branch_name add nothing, and the empty value is not rejected for lacking a
        // selectColumn entry.
        assertEquals(5, where.split("\n\tAND ").length - 1);
        assertTrue(querySql.endsWith("\nORDER BY u.id DESC"));
        // The count and summary queries end with the same WHERE, so totals cover the same filtered
        // rows.
        assertTrue(result.getString("countSql").endsWith(where));
        assertTrue(result.getString("tableSummarySql").endsWith(where));
    }

    @Test
    void writesOracleDatesWithToDate() {
        // finally clears the property even when the assertion fails, so the other tests keep the
        // default dialect.
        System.setProperty("af.datasource.db-type", "oracle");
        try {
            JSONObject params = new JSONObject().put("u_f_open_date", new JSONArray().put("2024-01-01").put("2024-01-31"));
            // Oracle wraps each bound in TO_DATE with a 24-hour pattern, and the date-only end
            // also gains 00:00:00.
            assertTrue(SQLParserUtil.getQuerySQL(userCrud(), params, null, null).getString("querySql").contains(
                    "u.f_open_date BETWEEN TO_DATE('2024-01-01 00:00:00', 'yyyy-MM-dd HH24:mi:ss') AND TO_DATE('2024-01-31 00:00:00', 'yyyy-MM-dd HH24:mi:ss')"));
        } finally {
            System.clearProperty("af.datasource.db-type");
        }
    }

    @Test
    void mobileSearchLooksForTheValueInEveryTextColumn() {
        // $queryValue carries the mobile search term, while u_f_state still filters as a normal
        // condition.
        JSONObject params = new JSONObject().put("$queryValue", "张").put("orgName", "总公司").put("u_f_state", "正常");
        JSONObject result = SQLParserUtil.getQuerySQL(userCrud(), params, null, null);

        String countSql = result.getString("countSql");
        String where = countSql.substring(countSql.indexOf("\nWHERE "));
        // 各列的模糊查询放在一个括号中，与其他条件用 AND 连接
        String group = where.substring(where.indexOf("\n\tAND ("), where.indexOf("%')") + 3);
        // Every queryable column is searched except the in and between columns, including a.id,
        // c.f_card_no and the expression: seven LIKEs joined by six ORs.
        for (String column : new String[]{"u.f_name", "u.f_phone", "a.f_area_name", "a.id", "c.f_card_no", "CONCAT(u.f_name,u.f_phone)", "tbl750a5eae.f_meter_no"}) {
            assertTrue(group.contains(column + " LIKE '%张%'"), column);
        }
        assertFalse(where.contains("u.f_state LIKE") || where.contains("u.f_open_date LIKE"));
        assertEquals(6, group.split("\n\tOR ").length - 1);
        // With the group removed no OR remains, so the alternatives stay inside their parentheses.
        assertFalse(where.replace(group, "").contains("OR"));
        assertTrue(where.replace(group, "").contains("\n\tAND u.f_state IN ('正常')"));
        // c.f_card_no is searched, so its join enters the count query.
        assertTrue(countSql.contains("\n\tLEFT JOIN t_card c on c.f_user_id = u.id"));
    }

    @Test
    void quotesInAValueStayInsideItsLiteral() {
        // Quote and backslash cases: the fixed-condition value, an equals value, a LIKE value and
        // an IN element.
        JSONObject params = new JSONObject()
                .put("orgName", "O'Brien")
                .put("u_f_phone", "138\\")
                .put("u_f_name", "O'Brien")
                .put("u_f_state", new JSONArray().put("O'Brien"));
        String querySql = SQLParserUtil.getQuerySQL(userCrud(), params, null, null).getString("querySql");

        assertTrue(querySql.contains("\nWHERE u.f_org = 'O''Brien'"));
        // In the default dialect a trailing backslash is doubled, while single quotes are doubled
        // in every case shown.
        assertTrue(querySql.contains("\n\tAND u.f_phone = '138\\\\'"));
        assertTrue(querySql.contains("\n\tAND u.f_name LIKE '%O''Brien%'"));
        assertTrue(querySql.contains("\n\tAND u.f_state IN ('O''Brien')"));

        // 不是 JSON 数组时按逗号分隔的各个值处理；SQL Server 的反斜杠不是转义符
        System.setProperty("af.datasource.db-type", "sqlserver");
        try {
            // A plain string for an in column is split on commas into separate literals, and SQL
            // Server leaves the backslash single.
            params = new JSONObject().put("u_f_state", "正常,停用").put("u_f_phone", "138\\");
            querySql = SQLParserUtil.getQuerySQL(userCrud(), params, null, null).getString("querySql");
            assertTrue(querySql.contains("\n\tAND u.f_state IN ('正常','停用')"));
            assertTrue(querySql.contains("\n\tAND u.f_phone = '138\\'"));
        } finally {
            System.clearProperty("af.datasource.db-type");
        }
    }

    @Test
    void joinsWhatOnlyAConditionNeedsIntoTheCountAndSortsByTheField() {
        JSONObject params = new JSONObject().put("orgName", "总公司").put("c_f_card_no", "A01");
        // Returns the statement in parts (tableName, items, condition and the count parts) and
        // sorts by the form key u_f_phone; descend becomes DESC.
        JSONObject result = SQLParserUtil.getSingleStyleQuerySQL(userCrud(), params, "u_f_phone", "descend");

        // The count joins a, which carries useJoinByCount, and c, which the c.f_card_no condition
        // needs, but not b.
        assertEquals("t_user u\n\tLEFT JOIN t_area a on a.id = u.f_area_id\n\tLEFT JOIN t_card c on c.f_user_id = u.id", result.getString("countTableName"));
        assertEquals("u.f_org = '总公司'\n\tAND c.f_card_no = 'A01'", result.getString("countCondition"));
        assertEquals("COUNT(0) n", result.getString("countItems"));
        // The full table list keeps every join, with the condition-only c joined last.
        assertTrue(result.getString("tableName").endsWith("\n\tLEFT JOIN t_card c on c.f_user_id = u.id"));
        assertTrue(result.getString("tableName").contains("\n\tLEFT JOIN t_branch b on b.id = a.f_branch_id\n"));
        // The requested sort replaces the default u.id DESC and is appended to condition.
        assertEquals("u.f_org = '总公司'\n\tAND c.f_card_no = 'A01'\nORDER BY u.f_phone DESC", result.getString("condition"));
        assertTrue(result.getString("items").startsWith("u.f_name AS \"u_f_name\","));
    }

    @Test
    void rejectsAFieldThatNoColumnConfiguresUnlessQueryingBeforeAggregation() {
        // u_f_remark has no selectColumn entry, so the query is rejected with code 400.
        JSONObject params = new JSONObject().put("u_f_remark", "x");
        ServiceException exception = assertThrows(ServiceException.class, () -> SQLParserUtil.getQuerySQL(userCrud(), params, null, null));
        assertEquals("表单字段[u.f_remark]无法生成查询条件，因为没有配置这个字段的相关信息", exception.getMessage());
        assertEquals(400, exception.getCode());

        // With queryBeforeAggSql set the unknown field is skipped without error, and the
        // placeholder stays {orgName} because the parameters carry no orgName.
        JSONObject aggregated = userCrud().put("queryBeforeAggSql", "SELECT * FROM t_user");
        assertTrue(SQLParserUtil.getQuerySQL(aggregated, params, null, null).getString("querySql").contains("\nWHERE u.f_org = '{orgName}'\nORDER BY"));
    }

}
