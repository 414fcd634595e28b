/*
 * Stand-in for the alicrypto native library: HMAC-SM3 computed with BouncyCastle instead of the
 * native code; only the calls this project makes.
 */
package com.alibaba.alicrypto;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class SmAlgo {

    private static final SmAlgo INSTANCE = new SmAlgo();

    public static SmAlgo getInstance() {
        return INSTANCE;
    }

    /**
     * 1 when ready; nothing native has to be loaded here.
     */
    public int alicryptoSetup() {
        return 1;
    }

    public byte[] hmacEx(byte[] key, byte[] data) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] result = new byte[mac.getMacSize()];
        mac.doFinal(result, 0);
        return result;
    }
}
