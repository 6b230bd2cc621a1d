/*
 * Starts the Spring Boot application, fetches the userCrud configuration from the configuration
 * service, and prints its query SQL. It then rebuilds that SQL for sample form parameters, prints
 * a form-group configuration, and prints whatever comes back for a name that has no configuration.
 */
package com.af.v4;

import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：一个扫描 com.af.v4 的 Spring Boot 应用，从琉璃中心获取配置并生成查询 SQL。
 * 设置见 application.properties；琉璃中心与 af-system 由 stubs/ 的替身提供。
 */
@SpringBootApplication
public class LiuLiExample {

    public static void main(String[] args) {
        // try-with-resources closes the context once the last line is printed, so the application
        // shuts down on its own.
        try (ConfigurableApplicationContext context = SpringApplication.run(LiuLiExample.class, args)) {
            LiuLiConfigService liuLiConfigService = context.getBean(LiuLiConfigService.class);
            // getString throws if the returned object has no querySql key.
            JSONObject userCrud = liuLiConfigService.get("userCrud");
            System.out.println("== userCrud 编译后的 querySql ==\n" + userCrud.getString("querySql"));
            // 表单参数 u_f_name，以及固定条件中 {orgName} 的值
            JSONObject params = new JSONObject().put("u_f_name", "张").put("orgName", "总公司");
            System.out.println("== 按 " + params + " 查询的 SQL ==\n" + SQLParserUtil.getQuerySQL(userCrud, params, null, null).getString("querySql"));
            System.out.println("== userFormGroup ==\n" + liuLiConfigService.get("userFormGroup").toString(2));
            System.out.println("== 琉璃中心没有的配置 noSuchConfig ==\n" + liuLiConfigService.get("noSuchConfig"));
        }
    }

}
