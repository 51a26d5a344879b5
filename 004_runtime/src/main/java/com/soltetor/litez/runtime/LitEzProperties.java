/*
 * Holds the four litez.* connection settings that Spring injects, and keeps the most recently
 * constructed instance in a static field so that code outside Spring can reach them through
 * getProp().
 */
package com.soltetor.litez.runtime;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;

/**
 * 应用的数据库配置：litez.driver、litez.url、litez.username、litez.password
 * 由 Spring Boot 自动配置创建（META-INF/spring/...AutoConfiguration.imports）
 */
@AutoConfiguration
public class LitEzProperties {
    /**
     * Set in the constructor; getProp() returns null until Spring creates the bean.
     */
    private static LitEzProperties prop;

    /**
     * The placeholder has no default, so a missing litez.driver makes Spring fail to resolve it at
     * startup; the same holds for the three below.
     */
    @Value("${litez.driver}")
    private String driver;
    @Value("${litez.url}")
    private String url;
    @Value("${litez.username}")
    private String username;
    @Value("${litez.password}")
    private String password;

    public LitEzProperties() {
        // The values are injected after construction, so a getter called on prop before injection
        // ends returns null.
        prop = this;
    }

    public static LitEzProperties getProp() {
        return prop;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
