/*
 * Computes HMAC-SHA256 signatures and plain SHA-256 digests as a lazily created singleton. This is
 * the signer that Signer.getDefault returns. Keyed signing goes through Signer's helpers with a
 * per-thread Mac, so threads never share Mac state. hash builds a new MessageDigest on every call,
 * so it needs no shared state either.
 */
package com.aliyun.asapi.sign;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

public class HmacSha256Signer extends Signer {
    private static final String HASH_SHA256 = "SHA-256";

    private static HmacSha256Signer INSTANCE;

    private HmacSha256Signer() {
    }

    public static Signer getInstance() {
        if (INSTANCE == null) {
            synchronized (HmacSha256Signer.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HmacSha256Signer();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * One Mac per thread, because a Mac is stateful and is reset and re-keyed on every signing
     * call.
     */
    private final static ThreadLocal<Mac> LOCAL_HMAC = ThreadLocal.withInitial(() -> {
        try {
            return Mac.getInstance(SignatureMethod.HMAC_SHA256.getAlgorithmName());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    });

    @Override
    public String signString(String stringToSign, String accessKeySecret) {
        return signString(stringToSign, accessKeySecret, SignatureMethod.HMAC_SHA256.getAlgorithmName(), LOCAL_HMAC.get());
    }

    @Override
    public byte[] sign(String stringToSign, String accessKeySecret) {
        return signByteArray(stringToSign, accessKeySecret, SignatureMethod.HMAC_SHA256.getAlgorithmName(), LOCAL_HMAC.get());
    }

    @Override
    public String getSignerName() {
        return SignatureMethod.HMAC_SHA256.getSignatureMethod();
    }

    @Override
    public byte[] hash(byte[] raw) throws NoSuchAlgorithmException {
        // A null input gives null rather than the digest of an empty array.
        if (null == raw) {
            return null;
        } else {
            // A fresh digest per call keeps hash free of shared state across threads.
            MessageDigest digest = MessageDigest.getInstance(HASH_SHA256);
            return digest.digest(raw);
        }
    }
}
