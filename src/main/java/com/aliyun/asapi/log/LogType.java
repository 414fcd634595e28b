package com.aliyun.asapi.log;

/**
 * 日志类型：INFO/ERROR
 */
public enum LogType {

    /**
     * INFO日志类型
     */
    INFO,
    /**
     * ERROR日志类型
     */
    ERROR;
}
