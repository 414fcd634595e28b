/*
 * Static helpers for a parameter map: one reads the first present key's value as a string, the
 * other deletes the listed keys in place.
 */
package com.aliyun.asapi;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class GatewayUtil {
    
    /**
     * 根据参数名称，取第一个存在的参数，并返回其字符串值（值为null时返回null）
     */
    public static String getFirstValueByParams(Map<String, Object> params, String[] keys) {
        for (String param : keys) {
            if (params.containsKey(param)) {
                // A present key mapped to null stops the search and yields null, even when later
                // keys have values.
                return params.get(param) != null ? String.valueOf(params.get(param)) : null;
            }
        }
        return null;
    }

    public static void removeKeys(Map<String, Object> map, String[] excludeKeys) {
        // Removing through the key-set view changes the caller's map itself.
        map.keySet().removeIf(key -> ArrayUtils.contains(excludeKeys, key));
    }

}
