/*
 * A plain holder for values produced while signing a request: the string to sign, the
 * signed-header list, the canonical request and a trace id. It has no logic. Each field starts as
 * null until a caller sets it.
 */
package com.aliyun.asapi.sign;

public class SignInfo {
    /**
     * 待签名字符串
     */
    private String strToSign;
    /**
     * canonicalHeaders
     */
    private String signedHeaders;
    /**
     * 规范化请求
     */
    private String canonicalRequest;

    /**
     * Trace id that travels alongside the signing results.
     */
    private String eagleEyeTraceId;

    public String getStrToSign() {
        return strToSign;
    }

    public void setStrToSign(String strToSign) {
        this.strToSign = strToSign;
    }

    public String getSignedHeaders() {
        return signedHeaders;
    }

    public void setSignedHeaders(String signedHeaders) {
        this.signedHeaders = signedHeaders;
    }

    public String getCanonicalRequest() {
        return canonicalRequest;
    }

    public void setCanonicalRequest(String canonicalRequest) {
        this.canonicalRequest = canonicalRequest;
    }

    public String getEagleEyeTraceId() {
        return eagleEyeTraceId;
    }

    public void setEagleEyeTraceId(String eagleEyeTraceId) {
        this.eagleEyeTraceId = eagleEyeTraceId;
    }
}
