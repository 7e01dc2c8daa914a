/*
 * Holds the list that Spring Boot binds from the sso.client prefix, the paths that skip sign-in
 * checks; it only stores them and does no matching.
 */
package cn.lorbenia.client.sso.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 不经过单点登录校验的路径(sso.client.ignored, 支持*通配符)
 */
@Configuration
@ConfigurationProperties(prefix = "sso.client")
public class IgnoreConfig {

    /**
     * This field starts empty, so with no property set the getter returns an empty list, not null;
     * the setter replaces the list with whatever the binding passes.
     */
    private List<String> ignored = new ArrayList<>();

    public List<String> getIgnored() {
        return ignored;
    }

    public void setIgnored(List<String> ignored) {
        this.ignored = ignored;
    }
}
