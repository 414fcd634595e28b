/*
 * Stand-in for the fastjson library's JSONObject: a map of names to values, written as a JSON
 * object; only the calls this project makes.
 */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

public class JSONObject extends JSON {

    @JsonValue
    private final Map<String, Object> map;

    public JSONObject() {
        this(new LinkedHashMap<>());
    }

    JSONObject(Map<String, Object> map) {
        this.map = map;
    }

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    /**
     * The value as text; an object or array value gives its JSON text.
     */
    public String getString(String key) {
        Object value = map.get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof Map || value instanceof Iterable ? toJSONString(value) : value.toString();
    }
}
