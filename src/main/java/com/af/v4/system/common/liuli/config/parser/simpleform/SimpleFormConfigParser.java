/*
 * Compiles a simple-form config into form items. It copies the config, takes out its column array
 * and turns each column into an item with model, type and name. The FormBuildUtil helpers add any
 * further fields, and the items are stored under formJson.
 */
package com.af.v4.system.common.liuli.config.parser.simpleform;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.FormBuildUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class SimpleFormConfigParser extends ConfigParser {

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.SIMPLE_FORM;
    }

    /**
     * 把表单的列编译为表单项（formJson），保留配置的其他内容
     *
     * @param config 配置
     * @return 编译结果
     */
    @Override
    public JSONObject parse(JSONObject config) {
        // Copying through text keeps the caller's config unchanged, since the remove below would
        // otherwise alter it.
        JSONObject result = new JSONObject(config.toString());
        JSONArray columnArray = (JSONArray) result.remove("column");
        JSONArray formItemArray = new JSONArray();
        // A missing column entry still yields an empty formJson array.
        for (Object columnItem : columnArray == null ? new JSONArray() : columnArray) {
            // Each element must be a JSON object with key and title, or the cast or getString
            // throws.
            JSONObject column = (JSONObject) columnItem;
            String key = column.getString("key");
            FormTypeEnum formTypeEnum = FormBuildUtil.getFormType(column, key);
            JSONObject item = new JSONObject();
            // Only the first dot is replaced, so key a.b.c gives model a_b.c.
            item.put("model", key.replaceFirst("\\.", "_"));
            item.put("type", formTypeEnum.getValue());
            item.put("name", column.getString("title"));
            FormBuildUtil.buildFileRes(column, formTypeEnum, item);
            FormBuildUtil.buildRuleAndPlaceholder(column, key, item);
            formItemArray.put(item);
        }
        return result.put("formJson", formItemArray);
    }

}
