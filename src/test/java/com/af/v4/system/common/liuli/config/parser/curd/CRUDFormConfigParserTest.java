/*
 * Compiles the sample user CRUD configuration through the CRUD_FORM parser and checks the
 * generated SQL, join list, query types, table columns, form items and import template. Further
 * tests switch the database type through a system property, add a summed expression column, and
 * feed one-column configs that must fail with a 400 ServiceException. The AfterEach hook clears
 * that property so each test starts in the default dialect.
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.SampleConfigs;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class CRUDFormConfigParserTest {

    /**
     * Every test compiles through this helper, and the assertions read querySql, countSql and the
     * other generated keys from the returned object.
     */
    static JSONObject compile(JSONObject config) {
        return ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(config);
    }

    @AfterEach
    void useDefaultDbType() {
        // Without this, a dialect set by assertDialect would carry into later tests, which expect
        // default-dialect output such as IFNULL.
        System.clearProperty("af.datasource.db-type");
    }

    @Test
    void compilesUserCrud() {
        JSONObject result = compile(SampleConfigs.content("userCrud"));

        // The select list follows column order and aliases each field as alias_field in double
        // quotes, for example u.f_name as u_f_name. A column default is wrapped in IFNULL, the
        // CONCAT expression is named $_f_label, and the JSON field is read through tbl750a5eae. \s
        // keeps the space after SELECT that a text block would otherwise strip.
        assertEquals("""
                SELECT\s
                \tu.f_name AS "u_f_name",
                \tIFNULL(u.f_state,'正常') AS "u_f_state",
                \tu.f_phone AS "u_f_phone",
                \ta.f_area_name AS "a_f_area_name",
                \ta.id AS "a_id",
                \tb.f_branch_name AS "b_f_branch_name",
                \tu.f_balance AS "u_f_balance",
                \tu.f_open_date AS "u_f_open_date",
                \tCONCAT(u.f_name,u.f_phone) AS "$_f_label",
                \tu.f_devices AS "u_f_devices",
                \ttbl750a5eae.f_meter_no AS "tbl750a5eae_f_meter_no"
                FROM t_user u""", result.getString("querySql"));
        // With no parameters the count query names only the main table, although a is flagged
        // useJoinByCount.
        assertEquals("SELECT COUNT(0) n\nFROM t_user u", result.getString("countSql"));
        // The summary query adds one IFNULL(SUM(...), 0) per summed column, named by the bare
        // field name, so u.f_balance becomes f_balance.
        assertEquals("SELECT COUNT(0) n\n\t,IFNULL(SUM(u.f_balance), 0) AS f_balance\nFROM t_user u", result.getString("tableSummarySql"));
        // b 经 a 连接主表：先加入 a；固定条件需要的 a 参与计数
        assertTrue(new JSONArray("""
                [{"alias": "a", "type": "join", "useJoinByCount": true, "value": "LEFT JOIN t_area a on a.id = u.f_area_id"},
                 {"alias": "b", "type": "join", "useJoinByCount": false, "value": "LEFT JOIN t_branch b on b.id = a.f_branch_id"},
                 {"alias": "tbl750a5eae", "type": "json", "useJoinByCount": false,
                  "value": "CROSS JOIN JSON_TABLE(IFNULL(u.f_devices,'{}'), '$' COLUMNS (\\n\\t\\tf_meter_no VARCHAR(100) PATH '$.f_meter_no'\\n\\t)) tbl750a5eae"}]
                """).similar(result.getJSONArray("canJoinTableNameArray")));
        // queryTypes also checks that each entry's key equals its map key. u.f_balance,
        // b.f_branch_name and u.f_devices have no entry, while c.f_card_no has one without
        // appearing in the select list.
        assertTrue(new JSONObject("""
                {"u.f_name": "inner_like", "u.f_state": "in", "u.f_phone": "=", "a.f_area_name": "=", "a.id": "=", "u.f_open_date": "between",
                 "c.f_card_no": "=", "$.CONCAT(u.f_name,u.f_phone)": "=", "tbl750a5eae.f_meter_no": "="}
                """).similar(queryTypes(result.getJSONObject("selectColumn"))));
        assertEquals("u.id DESC", result.getString("orderBy"));
        // At compile time the fixed condition keeps its {orgName} placeholder; SQLParserUtil fills
        // it from the query parameters later.
        assertEquals("u.f_org = '{orgName}'", result.getString("condition"));

        JSONArray columnJson = result.getJSONArray("columnJson");
        // a_id and u_f_devices are selected but get no table column; the other columns keep their
        // select order.
        assertEquals("[u_f_name, u_f_state, u_f_phone, a_f_area_name, b_f_branch_name, u_f_balance, u_f_open_date, $_f_label, tbl750a5eae_f_meter_no]",
                columnJson.toList().stream().map(item -> ((java.util.Map<?, ?>) item).get("dataIndex")).toList().toString());
        // A slot column points both scopedSlots and slots at its dataIndex for customRender, next
        // to its slotType and slotKeyMap.
        assertTrue(new JSONObject("""
                {"title": "分公司", "dataIndex": "b_f_branch_name", "sorter": false, "slotType": "badge", "slotKeyMap": "branch", "width": 130,
                 "scopedSlots": {"customRender": "b_f_branch_name"}, "slots": {"customRender": "b_f_branch_name"}, "mobileColumnType": "mobile_hide_column"}
                """).similar(columnJson.getJSONObject(4)));

        JSONArray formJson = result.getJSONArray("formJson");
        // Form items use alias_field as model; this select item carries keyName areaList, and
        // addOrEdit all with isOnlyAddOrEdit false.
        assertTrue(new JSONObject("""
                {"model": "a_id", "type": "select", "name": "片区", "keyName": "areaList", "addOrEdit": "all", "isOnlyAddOrEdit": false}
                """).similar(formJson.getJSONObject(2)));
        // The JSON column becomes a group item, and its groupItems hold the fields read through
        // tbl750a5eae.
        assertTrue(new JSONObject("""
                {"model": "u_f_devices", "type": "group", "name": "设备", "groupItems": [
                 {"model": "tbl750a5eae_f_meter_no", "type": "input", "name": "表号", "addOrEdit": "all", "isOnlyAddOrEdit": false}]}
                """).similar(formJson.getJSONObject(5)));
        // The template is keyed by the main table name without its alias, with titles and bare
        // field names matched by position; here only f_phone is listed.
        assertTrue(new JSONArray("[{\"tableName\": \"t_user\", \"title\": [\"电话\"], \"column\": [\"f_phone\"]}]")
                .similar(result.getJSONArray("excelImportTemplate")));
    }

    @Test
    void compilesInTheDialectOfTheDataSource() {
        // Each dialect changes three outputs: the null-default function, the summary wrapper, and
        // the JSON expansion. SQL Server uses ISNULL with CROSS APPLY OPENJSON, and Oracle uses
        // NVL with varchar2 inside JSON_TABLE.
        assertDialect("sqlserver", "ISNULL(u.f_state,'正常')", "ISNULL(SUM(u.f_balance), 0)",
                "CROSS APPLY OPENJSON(ISNULL(u.f_devices,'{}')) WITH(\n\t\tf_meter_no varchar(100)\n\t) tbl750a5eae");
        assertDialect("oracle", "NVL(u.f_state,'正常')", "NVL(SUM(u.f_balance), 0)",
                "CROSS JOIN JSON_TABLE(NVL(u.f_devices,'{}'), '$' COLUMNS (\n\t\tf_meter_no varchar2(100) PATH '$.f_meter_no'\n\t)) tbl750a5eae");
    }

    private static void assertDialect(String dbType, String defaultValue, String summary, String jsonTable) {
        // Setting the property before compiling is enough to switch the dialect; the AfterEach
        // hook clears it again.
        System.setProperty("af.datasource.db-type", dbType);
        JSONObject result = compile(SampleConfigs.content("userCrud"));

        assertTrue(result.getString("querySql").contains("\t" + defaultValue + " AS \"u_f_state\","));
        assertTrue(result.getString("tableSummarySql").contains("," + summary + " AS f_balance"));
        // joinTableNameObject is keyed by join alias, so the JSON expansion is looked up under
        // tbl750a5eae.
        assertEquals(jsonTable, result.getJSONObject("joinTableNameObject").getJSONObject("tbl750a5eae").getString("value"));
    }

    @Test
    void sumsAnExpressionColumnUnderItsAlias() {
        JSONObject config = SampleConfigs.content("userCrud");
        // A key starting with $. holds an SQL expression, and its trailing word f_double is the
        // alias; the column is only selected and summed.
        config.getJSONArray("column").put(new JSONObject().put("key", "$.u.f_balance*2 f_double").put("title", "双倍余额")
                .put("dataModeArray", new JSONArray().put("sqlQueryItem").put("tableSummary")));
        JSONObject result = compile(config);

        // The summary sums the expression itself and names the result by the expression's alias,
        // not in alias_field form.
        assertTrue(result.getString("tableSummarySql").contains("\n\t,IFNULL(SUM(u.f_balance*2), 0) AS f_double\n"));
        // tableSummaryMap maps each summary alias to the column title.
        assertEquals("双倍余额", result.getJSONObject("tableSummaryMap").getString("f_double"));
    }

    @Test
    void rejectsColumnsItCannotCompile() {
        // Each case expects an exact message and code 400: a key without a table alias, a slot
        // type absent from SlotTypeEnum, an unknown form type, and like, which QueryTypeEnum only
        // knows as inner_like, left_like or right_like.
        assertRejected("列[f_name]没有配置表别名，请检查配置", new JSONObject().put("key", "f_name"));
        assertRejected("列[u.f_name]无法适用插槽，因为这个插槽类型不存在：marquee",
                new JSONObject().put("key", "u.f_name").put("slot", new JSONObject().put("type", "marquee")));
        assertRejected("列[u.f_name]无法生成表单项，因为这个表单类型不存在：colorPicker",
                new JSONObject().put("key", "u.f_name").put("formType", "colorPicker"));
        assertRejected("列[u.f_name]无法生成表单项，因为这个表单查询类型不存在：like",
                new JSONObject().put("key", "u.f_name").put("queryType", "like"));
    }

    private static void assertRejected(String message, JSONObject column) {
        // Minimal config: an aliased main table, an empty joinArray, and one column; column.put
        // adds the title to the caller's object in place.
        JSONObject config = new JSONObject()
                .put("tableName", "t_user u")
                .put("joinArray", new JSONObject())
                .put("column", new JSONArray().put(column.put("title", "姓名")));
        ServiceException exception = assertThrows(ServiceException.class, () -> compile(config));
        assertEquals(message, exception.getMessage());
        assertEquals(400, exception.getCode());
    }

    private static JSONObject queryTypes(JSONObject selectColumn) {
        JSONObject queryTypes = new JSONObject();
        for (String key : selectColumn.keySet()) {
            // Each selectColumn entry must repeat its map key in its own key field.
            assertEquals(key, selectColumn.getJSONObject(key).getString("key"));
            queryTypes.put(key, selectColumn.getJSONObject(key).getString("queryType"));
        }
        return queryTypes;
    }

}
