/*
 * Maps each signature method label to the algorithm name used for signing, and looks constants up
 * by that label. The constructor takes the label first and the algorithm second. For example,
 * HMAC_SHA1 has the label "HMAC-SHA1" and the JCA name "HmacSHA1", which the SHA signers pass to
 * Mac.getInstance.
 */
package com.aliyun.asapi.sign;

import org.apache.commons.lang3.StringUtils;

public enum SignatureMethod {
    HMAC_SHA1("HMAC-SHA1", "HmacSHA1"),
    HMAC_SHA256("HMAC-SHA256", "HmacSHA256"),
    HMAC_SM3("HMAC-SM3","HMAC-SM3"),
    /**
     * This constant shares the label "HMAC-SHA256" with HMAC_SHA256. fromSignatureMethod therefore
     * returns HMAC_SHA256 for that label, because it is declared first, and this constant is
     * reachable only directly.
     */
    ACS3_HMAC_SHA256("HMAC-SHA256","ACS3-HMAC-SHA256")
    ;
    private String algorithmName;
    private String signatureMethod;

    SignatureMethod(String signatureMethod, String algorithmName) {
        this.signatureMethod = signatureMethod;
        this.algorithmName = algorithmName;
    }

    /**
     * Case-insensitive lookup in declaration order. Null, empty or unknown labels give null, so
     * callers must handle a null result.
     */
    public static SignatureMethod fromSignatureMethod(String signatureMethod) {
        if (StringUtils.isEmpty(signatureMethod)) {
            return null;
        }
        for (SignatureMethod iter : SignatureMethod.values()) {
            if (iter.getSignatureMethod().equalsIgnoreCase(signatureMethod)) {
                return iter;
            }
        }
        return null;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getSignatureMethod() {
        return signatureMethod;
    }

    public void setSignatureMethod(String signatureMethod) {
        this.signatureMethod = signatureMethod;
    }
}
