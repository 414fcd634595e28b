/*
 * Checked exception for client-side failures, keeping the code and message apart from the combined
 * exception message. errCode is set only by the two constructors that take one; the others leave
 * it null. The trace id is set only by the last constructor or by setTraceId.
 */
package com.aliyun.asapi.exception;

/**
 * 客户端异常：错误码、错误信息及服务端返回的 trace id
 */
public class ASClientException extends Exception {

    private String errCode;

    private String errMsg;

    private String traceId;

    public ASClientException(String errMsg) {
        super(errMsg);
        this.errMsg = errMsg;
    }

    public ASClientException(String errCode, String errMsg) {
        // The combined message is code, " : ", then message; for example ("E1", "bad") gives "E1 :
        // bad" while getErrMsg returns just "bad".
        super(errCode + " : " + errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public ASClientException(String errCode, String errMsg, Throwable cause) {
        super(errCode + " : " + errMsg, cause);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public ASClientException(String errMsg, Throwable cause) {
        super(errMsg, cause);
        this.errMsg = errMsg;
    }

    public ASClientException(String errMsg, Throwable cause, String traceId) {
        super(errMsg, cause);
        this.errMsg = errMsg;
        this.traceId = traceId;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
