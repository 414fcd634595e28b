/*
 * Builds the User-Agent value. A fixed SDK part is computed once from system properties when the
 * class loads, and each instance holds extra key/value agents in insertion order.
 */
package com.aliyun.asapi.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User-Agent 请求头：SDK 自身的标识，其后是调用方追加的 agent
 */
public class UserAgentUtil {

    private static final String SDK_AGENT = "AsapiJavaSDK/1.0.7.3-RELEASE (" + System.getProperty("os.name") + " "
            + System.getProperty("os.version") + "; " + System.getProperty("os.arch") + ") Java/"
            + System.getProperty("java.version");

    private final Map<String, String> agents = new LinkedHashMap<>();

    /**
     * 追加 agent，以 " key/value" 形式加在 SDK 标识之后
     */
    public UserAgentUtil append(String key, String value) {
        // Because this is a LinkedHashMap, repeating a key replaces its value but keeps its first
        // position.
        agents.put(key, value);
        return this;
    }

    /**
     * For example, append("a","1").append("b","2") resolves to the SDK part followed by " a/1
     * b/2". A null config gives the SDK part alone.
     */
    public static String resolve(UserAgentUtil userAgentConfig) {
        StringBuilder agent = new StringBuilder(SDK_AGENT);
        if (userAgentConfig != null) {
            for (Map.Entry<String, String> entry : userAgentConfig.agents.entrySet()) {
                agent.append(" ").append(entry.getKey()).append("/").append(entry.getValue());
            }
        }
        return agent.toString();
    }
}
