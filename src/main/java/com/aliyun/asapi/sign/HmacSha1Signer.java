/*
 * Computes HMAC-SHA1 signatures as a lazily created singleton, delegating the keyed hashing to
 * Signer's shared helpers. Each thread gets its own Mac from a ThreadLocal, so concurrent callers
 * never share Mac state. signString returns Base64 text and sign returns the raw bytes.
 */
package com.aliyun.asapi.sign;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

public class HmacSha1Signer extends Signer {
    private static HmacSha1Signer INSTANCE;

    private HmacSha1Signer() {
    }

    public static Signer getInstance() {
        if (INSTANCE == null) {
            synchronized (HmacSha1Signer.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HmacSha1Signer();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Mac objects keep internal state between calls, so each thread receives its own instance. A
     * JCA provider without HmacSHA1 makes the first get() on a thread throw a RuntimeException.
     */
    private final static ThreadLocal<Mac> LOCAL_HMAC = ThreadLocal.withInitial(() -> {
        try {
            return Mac.getInstance(SignatureMethod.HMAC_SHA1.getAlgorithmName());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    });

    @Override
    public String signString(String stringToSign, String accessKeySecret) {
        // Passes the thread's own Mac, which the base helper resets and re-keys on every call.
        return signString(stringToSign, accessKeySecret, SignatureMethod.HMAC_SHA1.getAlgorithmName(), LOCAL_HMAC.get());
    }

    @Override
    public String getSignerName() {
        return SignatureMethod.HMAC_SHA1.getSignatureMethod();
    }

    @Override
    public byte[] sign(String stringToSign, String accessKeySecret) {
        return signByteArray(stringToSign, accessKeySecret, SignatureMethod.HMAC_SHA1.getAlgorithmName(), LOCAL_HMAC.get());
    }

    @Override
    public byte[] hash(byte[] raw) throws NoSuchAlgorithmException {
        return new byte[0];
    }

}
