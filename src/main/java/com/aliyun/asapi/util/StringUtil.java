/*
 * String helpers for lowercase hex encoding, upper-casing the first letter, and random nonces.
 */
package com.aliyun.asapi.util;

import java.util.UUID;

public class StringUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 小写十六进制编码
     */
    public static String hexEncode(byte[] raw) {
        if (raw == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(raw.length * 2);
        for (byte b : raw) {
            // Masking with 0x0f handles negative bytes. Byte 0xAB (-85) shifts to -6, and -6 &
            // 0x0f is 10, giving 'a'; -85 & 0x0f is 11, giving 'b'; together "ab". An empty array
            // gives "".
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    public static String upperFirst(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Only the first character changes: "abc" becomes "Abc". Null and "" are returned as they
        // are.
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static String getUniqueNonce() {
        // A random UUID in its 36-character string form.
        return UUID.randomUUID().toString();
    }
}
