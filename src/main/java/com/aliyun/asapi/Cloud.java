/*
 * Global name-to-value settings read by the client, such as the proxy keys used in the tests. An
 * unset name gives null.
 */
package com.aliyun.asapi;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 全局环境配置，如代理：proxy_type、proxy_host、proxy_port
 */
public class Cloud {
    private final Map<String, String> configs = new HashMap<>();

    public String getConfig(String name) {
        return configs.get(name);
    }

    public void setConfig(String name, String value) {
        configs.put(name, value);
    }
}
