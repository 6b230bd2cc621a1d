/*
 * Picks and returns the Spring-managed parser that compiles one kind of LiuLi configuration, and
 * defines the contract every such parser shares. A caller passes a LiuLiConfigTypeEnum to build,
 * which selects a ConfigParser subclass and fetches its instance from the Spring context. The
 * caller then calls parse on that instance with a JSON config and gets back the generated JSON
 * data.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.CRUDFormConfigParser;
import com.af.v4.system.common.liuli.config.parser.dict.DictionaryConfigParser;
import com.af.v4.system.common.liuli.config.parser.json.JSONConfigParser;
import com.af.v4.system.common.liuli.config.parser.logic.LogicConfigParser;
import com.af.v4.system.common.liuli.config.parser.report.ReportConfigParser;
import com.af.v4.system.common.liuli.config.parser.simpleform.SimpleFormConfigParser;
import com.af.v4.system.common.liuli.config.parser.simpleformgroup.SimpleFormGroupConfigParser;
import com.af.v4.system.common.liuli.config.parser.sql.SQLConfigParser;
import com.af.v4.system.common.liuli.config.parser.workflow.WorkFlowConfigParser;
import com.af.v4.system.common.liuli.config.parser.xml.XMLConfigParser;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public abstract class ConfigParser {

    /**
     * Maps each listed enum constant to one subclass; any constant not named in the switch falls
     * through to JSONConfigParser. A null type makes the enum switch throw a NullPointerException
     * before any lookup.
     */
    public static ConfigParser build(LiuLiConfigTypeEnum type){
        Class<? extends ConfigParser> clazz;
        switch (type){
            case CRUD_FORM:
                clazz = CRUDFormConfigParser.class;
                break;
            case SIMPLE_FORM:
                clazz = SimpleFormConfigParser.class;
                break;
            case SIMPLE_FORM_GROUP:
                clazz = SimpleFormGroupConfigParser.class;
                break;
            case LOGIC:
                clazz = LogicConfigParser.class;
                break;
            case SQL:
                clazz = SQLConfigParser.class;
                break;
            case REPORT:
                clazz = ReportConfigParser.class;
                break;
            case XML:
                clazz = XMLConfigParser.class;
                break;
            case DICTIONARY:
                clazz = DictionaryConfigParser.class;
                break;
            case WORK_FLOW:
                clazz = WorkFlowConfigParser.class;
                break;
            default:
                clazz = JSONConfigParser.class;
        }
        // The parser is looked up by class through SpringUtils, not constructed here, so the
        // chosen class has to be available as a bean in the running context.
        return SpringUtils.getBean(clazz);
    }

    /**
     * Each subclass reports the configuration type it handles, which pairs it with a case in
     * build.
     */
    public abstract LiuLiConfigTypeEnum getType();

    /**
     * 编译 LiuLi 配置
     *
     * @param config 配置
     * @return 生成的具体代码数据
     */
    public abstract JSONObject parse(JSONObject config);

}
