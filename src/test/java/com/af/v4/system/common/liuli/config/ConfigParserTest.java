/*
 * Spring Boot tests for the parser factory. The first checks that ConfigParser.build yields a
 * parser reporting each type, and that types without a compile rule return their input object
 * itself. The second compiles the sample form group and compares the output group by group.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class ConfigParserTest {

    @Test
    void buildsTheParserOfEachTypeAndHandsBackTypesWithoutCompileRule() {
        // These three types compile their configuration, so the identity check skips them; any
        // other type given a compile rule must be added here or assertSame fails.
        EnumSet<LiuLiConfigTypeEnum> compiled = EnumSet.of(LiuLiConfigTypeEnum.CRUD_FORM, LiuLiConfigTypeEnum.SIMPLE_FORM, LiuLiConfigTypeEnum.SIMPLE_FORM_GROUP);
        JSONObject config = new JSONObject().put("value", "select 1");
        for (LiuLiConfigTypeEnum type : LiuLiConfigTypeEnum.values()) {
            ConfigParser parser = ConfigParser.build(type);
            assertEquals(type, parser.getType());
            if (!compiled.contains(type)) {
                // assertSame checks identity rather than equality, so a parser returning an equal
                // copy would fail.
                assertSame(config, parser.parse(config));
            }
        }
    }

    @Test
    void compilesEachFormGroupAndKeepsSlotGroups() {
        JSONObject config = SampleConfigs.content("userFormGroup");
        JSONArray groups = ConfigParser.build(LiuLiConfigTypeEnum.SIMPLE_FORM_GROUP).parse(config).getJSONArray("groups");

        JSONObject basic = groups.getJSONObject(0);
        assertEquals("基本信息", basic.getString("title"));
        // The compiled group no longer has a column list; it carries formJson instead.
        assertFalse(basic.has("column"));
        assertTrue(new JSONArray("""
                [{"model": "f_name", "type": "input", "name": "姓名", "rule": {"required": true}, "placeholder": "请输入姓名"},
                 {"model": "f_photo", "type": "image", "name": "照片", "uploadConfig": {"accept": ".jpg", "maxCount": 1}}]
                """).similar(basic.getJSONArray("formJson")));
        // The second group must come out similar to its input, which means it passes through
        // uncompiled.
        assertTrue(config.getJSONArray("groups").getJSONObject(1).similar(groups.getJSONObject(1)));
    }

}
