package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;

import org.json.JSONObject;

/**
 * 表单项构建工具
 */
public class FormBuildUtil {

    /**
     * 获取列的表单类型
     *
     * @param column 列配置
     * @param key    表别名.字段名
     * @return 表单类型，未配置时为 input
     */
    public static FormTypeEnum getFormType(JSONObject column, String key) {
        // A missing formType falls back to input; any other unknown value ends in the 400 error
        // below.
        String formType = column.optString("formType", FormTypeEnum.INPUT.getValue());
        FormTypeEnum formTypeEnum = FormTypeEnum.toType(formType);
        if (formTypeEnum == null) {
            // Code 400 marks a configuration error, as the parser tests check.
            throw new ServiceException("列["+ key +"]无法生成表单项，因为这个表单类型不存在："+ formType, 400);
        }
        return formTypeEnum;
    }

    /**
     * 构建文件/图片表单项的上传配置
     *
     * @param column       列配置
     * @param formTypeEnum 表单类型
     * @param item         表单项
     */
    public static void buildFileRes(JSONObject column, FormTypeEnum formTypeEnum, JSONObject item) {
        if (formTypeEnum == FormTypeEnum.FILE || formTypeEnum == FormTypeEnum.IMAGE) {
            // An empty uploadConfig is still written, so file and image items always carry the
            // key.
            item.put("uploadConfig", column.optJSONObject("uploadConfig", new JSONObject()));
        }
    }

    /**
     * 构建表单项的校验规则和占位提示
     *
     * @param column 列配置
     * @param key    表别名.字段名
     * @param item   表单项
     */
    public static void buildRuleAndPlaceholder(JSONObject column, String key, JSONObject item) {
        // put with a null value removes the key, so an item without rule or placeholder has
        // neither key.
        item.put("rule", column.opt("rule"));
        item.put("placeholder", column.opt("placeholder"));
    }

}
