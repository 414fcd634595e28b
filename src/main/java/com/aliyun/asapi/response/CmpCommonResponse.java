package com.aliyun.asapi.response;

/**
 * CMP API 的返回：data 为响应数据（文本），httpStatus 为 HTTP 状态码
 */
public class CmpCommonResponse {

    private String data;

    private int httpStatus;

    /**
     * HTTP 状态为 2xx 时成功
     */
    public boolean isSuccess() {
        // Redirects count as failures. So does a status of 0, which is what remains if it is never
        // set.
        return 200 <= httpStatus && httpStatus < 300;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }
}
