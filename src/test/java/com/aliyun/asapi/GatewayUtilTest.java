/*
 * Checks two static GatewayUtil helpers on plain maps: picking the value of the first listed key
 * that is present, and removing listed keys.
 */
package com.aliyun.asapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GatewayUtilTest {

    @Test
    void firstPresentKeyDecides() {
        Map<String, Object> params = new HashMap<>();
        params.put("b", 2);
        params.put("c", "3");
        // "a" is absent, so "b" decides and its Integer 2 comes back as the string "2"; "c" is not
        // reached.
        assertEquals("2", GatewayUtil.getFirstValueByParams(params, new String[]{"a", "b", "c"}));
        params.put("a", null);
        // A key present with a null value still decides, so the result is null and "b" is not
        // consulted.
        assertNull(GatewayUtil.getFirstValueByParams(params, new String[]{"a", "b"}));
        assertNull(GatewayUtil.getFirstValueByParams(params, new String[]{"x"}));
    }

    @Test
    void removeKeysDropsOnlyThoseKeys() {
        Map<String, Object> params = new HashMap<>();
        params.put("a", 1);
        params.put("b", 2);
        params.put("c", 3);
        // The absent key "x" is ignored, and only "b" remains.
        GatewayUtil.removeKeys(params, new String[]{"a", "c", "x"});
        assertEquals(1, params.size());
        assertEquals(2, params.get("b"));
    }
}
