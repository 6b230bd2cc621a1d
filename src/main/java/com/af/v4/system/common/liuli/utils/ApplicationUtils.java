/*
 * Holds application facts bound from settings when the bean is created.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 应用信息
 */
@Component
public class ApplicationUtils {

    /**
     * Falls back to dev when af.environment is unset.
     */
    @Value("${af.environment:dev}")
    private EnvType envType;

    /**
     * There is no default here, so a missing af.tenant-name leaves the placeholder unresolved when
     * the bean is created.
     */
    @Value("${af.tenant-name}")
    private String tenantName;

    @Value("${spring.application.name}")
    private String applicationName;

    public EnvType getEnvType() {
        return envType;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getApplicationName() {
        return applicationName;
    }

}
