/*
 * Handles work-flow configs, which need no compiling. parse hands back the very object it
 * receives, so changing the result changes the caller's input.
 */
package com.af.v4.system.common.liuli.config.parser.workflow;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class WorkFlowConfigParser extends ConfigParser {

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.WORK_FLOW;
    }

    /**
     * 该类型没有编译规则，原样返回配置
     */
    @Override
    public JSONObject parse(JSONObject config) {
        return config;
    }

}
