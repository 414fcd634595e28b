/*
 * Computes HMAC-SM3 signatures and SM3 digests as a lazily created singleton. signString first
 * tries the alicrypto SmAlgo implementation, and falls back to BouncyCastle's HMac over SM3Digest
 * only when the Base64 result is blank. sign and the fallback both go straight to the BouncyCastle
 * path, which allocates a new HMac on each call. hash computes SM3 through a fresh BouncyCastle
 * provider instance.
 */
package com.aliyun.asapi.sign;

import com.alibaba.alicrypto.SmAlgo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class HmacSm3Signer extends Signer {
    private static final String HASH_SM3 = "SM3";

    private static HmacSm3Signer INSTANCE;

    private HmacSm3Signer() {
    }

    public static Signer getInstance() {
        if (INSTANCE == null) {
            synchronized (HmacSm3Signer.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HmacSm3Signer();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public String signString(String stringToSign, String accessKeySecret) {
        // 使用 alicrypto 库 计算 hmac-sm3, 结果为空时退回 bouncycastle 实现
        SmAlgo smAlgo = SmAlgo.getInstance();
        // Setup runs on every signString call. Any return value other than 1 aborts signing with a
        // RuntimeException before any hashing happens.
        int ret = smAlgo.alicryptoSetup();
        if (ret != 1) {
            throw new RuntimeException("sm3初始化失败");
        }
        byte[] inputBytes = stringToSign.getBytes(StandardCharsets.UTF_8);
        byte[] secretBytes = accessKeySecret.getBytes(StandardCharsets.UTF_8);
        // Both key and message are UTF-8 bytes, passed key first, the same encoding the
        // BouncyCastle fallback uses.
        byte[] hmacValue = smAlgo.hmacEx(secretBytes, inputBytes);
        // 转base64
        String signature = DatatypeConverter.printBase64Binary(hmacValue);
        // The double negation means the fallback runs only when the alicrypto result encodes to a
        // blank string.
        if (!StringUtils.isNotBlank(signature)) {
            signature = generateOpenHmacSM3Signature(accessKeySecret, stringToSign);
        }

        return signature;
    }

    private static String generateOpenHmacSM3Signature(String keyStr, String stringToSign) {
        return DatatypeConverter.printBase64Binary(
                signByteArray(stringToSign,keyStr));
    }

    @Override
    public String getSignerName() {
        return SignatureMethod.HMAC_SM3.getSignatureMethod();
    }

    /**
     * Static and two-argument, so this overloads, not overrides, the base class helper and uses no
     * Mac.
     */
    static byte[] signByteArray(String stringToSign, String accessKeySecret) {
        // The SecretKeySpec only carries the key bytes, which getEncoded hands back to
        // KeyParameter. Its algorithm name is not used by HMac.
        SecretKey key = new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8),
                SignatureMethod.HMAC_SM3.getAlgorithmName());
        HMac mac = new HMac(new SM3Digest());
        // SM3 yields 256-bit digests, so the output buffer is 32 bytes.
        byte[] macFinalbytes = new byte[mac.getMacSize()];
        byte[] inputBytes = stringToSign.getBytes(StandardCharsets.UTF_8);
        mac.init(new KeyParameter(key.getEncoded()));
        mac.update(inputBytes, 0, inputBytes.length);
        mac.doFinal(macFinalbytes,0);
        return macFinalbytes;
    }

    @Override
    public byte[] sign(String stringToSign, String accessKeySecret) {

        return signByteArray(stringToSign, accessKeySecret);
    }

    @Override
    public byte[] hash(byte[] raw) throws NoSuchAlgorithmException {
        if (null == raw) {
            return null;
        } else {
            // The provider is created for this call only and is not registered globally.
            java.security.Provider bcProvider = new BouncyCastleProvider();
            MessageDigest digest = MessageDigest.getInstance(HASH_SM3, bcProvider);
            return digest.digest(raw);
        }
    }
}
