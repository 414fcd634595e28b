/*
 * HTTP methods used by requests. Each records whether a request body is sent, which is true only
 * for POST and PUT.
 */
package com.aliyun.asapi;

/**
 * HTTP 请求方法
 */
public enum HttpMethod {
    GET(false),
    POST(true),
    PUT(true),
    DELETE(false);

    private final boolean hasContent;

    HttpMethod(boolean hasContent) {
        this.hasContent = hasContent;
    }

    /**
     * 该方法是否携带请求体
     */
    public boolean hasContent() {
        return hasContent;
    }
}
