/*
 * Checked exception that carries only a message, with no code or cause.
 */
package com.aliyun.asapi.exception;

/**
 * 服务端响应处理异常
 */
public class ASServerException extends Exception {

    public ASServerException(String message) {
        super(message);
    }
}
