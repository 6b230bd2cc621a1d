/*
 * Turns a form-group config into its parsed form: each object in the "groups" array is handed to
 * the single-form parser, and the result is appended in order to a new "groups" array. Groups
 * marked as slots are passed through untouched.
 */
package com.af.v4.system.common.liuli.config.parser.simpleformgroup;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.simpleform.SimpleFormConfigParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class SimpleFormGroupConfigParser extends ConfigParser {

    /**
     * 获取配置类型
     *
     * @return 配置类型
     */
    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.SIMPLE_FORM_GROUP;
    }

    /**
     * 解析配置
     *
     * @param config 配置
     * @return 解析结果
     */
    @Override
    public JSONObject parse(final JSONObject config) {
        final JSONArray groups = config.optJSONArray("groups");
        if (groups == null) {
            // A config without a "groups" array still yields {"groups": []}, so callers can always
            // read that key.
            return new JSONObject().put("groups", new JSONArray());
        }
        final JSONObject result = new JSONObject().put("groups", new JSONArray());
        // The form parser is looked up from the Spring context once per call and shared by every
        // group.
        SimpleFormConfigParser simpleFormConfigParser = SpringUtils.getBean(SimpleFormConfigParser.class);

        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONObject groupResult = parseGroup(group, simpleFormConfigParser);
            result.getJSONArray("groups").put(groupResult);
        }
        return result;
    }

    /**
     * 解析分组
     *
     * @param group                 分组
     * @param simpleFormConfigParser 表单解析器
     * @return 解析结果
     */
    private JSONObject parseGroup(final JSONObject group, final SimpleFormConfigParser simpleFormConfigParser) {
        // A group whose formGroupType is "slot" is returned as the same object, unparsed.
        if ("slot".equals(group.optString("formGroupType"))) {
            return group;
        }
        return simpleFormConfigParser.parse(group);
    }


}
