/*
 * Base class of the HMAC signers. It defines the signing, naming and hashing operations each
 * subclass provides, and offers shared helpers. The helpers key a JCA Mac with the UTF-8 bytes of
 * the secret and return raw or Base64 output. percentEncode is a static helper that produces RFC
 * 3986 style encoding. getDefault returns the HMAC-SHA256 signer.
 */
package com.aliyun.asapi.sign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class Signer {
    public static final String ENCODING_UTF8 = "UTF-8";

    protected String signString(String stringToSign, String accessKeySecret,
                                String algorithmName, Mac mac) {
        // Base64 output uses the standard alphabet with padding and no line breaks.
        byte[] signData = signByteArray(stringToSign, accessKeySecret,
                algorithmName, mac);
        // base64
        return Base64.getEncoder().encodeToString(signData);
    }

    protected byte[] signByteArray(String stringToSign, String accessKeySecret, String algorithmName, Mac mac) {
        // Clears any state left in the Mac from an earlier call on the same thread before it is
        // re-keyed.
        mac.reset();
        try {
            // algorithmName must match the Mac's algorithm. A key the Mac rejects becomes a
            // RuntimeException.
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), algorithmName));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        return mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
    }

    public static String percentEncode(String value) {
        // For example, "a b*~" becomes "a+b*%7E" from URLEncoder, then "a%20b%2A~" after the
        // replacements. A null value returns null.
        try {
            // URLEncoder.encode 后将 "+"、"*"、"%7E" 替换为 RFC 3986 形式
            return value != null ? URLEncoder.encode(value, ENCODING_UTF8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~") : null;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Callers that do not choose a method get HMAC-SHA256.
     */
    public static Signer getDefault() {
        return HmacSha256Signer.getInstance();
    }

    public abstract String signString(String stringToSign, String accessKeySecret);

    public abstract String getSignerName();

    public abstract byte[] sign(String stringToSign, String accessKeySecret);

    public abstract byte[] hash(byte[] raw) throws NoSuchAlgorithmException;
}
