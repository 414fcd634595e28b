package com.aliyun.asapi.exception;

/**
 * 错误类型枚举
 * 1. 类型用于表征，错误是由于客户端错误、服务端错误、限流引起的
 * 2. 服务端异常，表示客户端正常使用调用SDK，但是由于某种原因，在服务端处理过程中出现异常；常见反馈HTTP5XX；
 * 3. 客户端异常，表示客户端调用SDK时，使用错误，如：传参缺失、格式错误等；常见反馈HTTP4XX；
 * 4. 限流，指客户端调用接口频率过高，被服务端限流
 */
public enum ErrorType {

    /**
     * Client 客户端错误
     */
    Client,

    /**
     * 服务端错误
     */
    Server,

    /**
     * 限流错误
     */
    Throttling,

    /**
     * 未归类错误
     */
    Unknown
}
