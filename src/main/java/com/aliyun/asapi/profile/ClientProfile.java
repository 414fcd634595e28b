/*
 * Read-only set of client settings: endpoint and region, CA path and credential file, timeouts,
 * retry count, request limits, proxy and logger. ASProfile implements it with plain getters, apart
 * from getLogger, which falls back to a shared logger, and isSocket, which is derived from the
 * proxy type.
 */
package com.aliyun.asapi.profile;

import com.aliyun.asapi.ASProxy;

import java.io.File;

import org.slf4j.Logger;

public interface ClientProfile {
    String getRegionId();

    String getSdkSource();

    String getEndpoint();

    /**
     * 从连接池中获取到连接到耗时
     *
     * @return
     */
    int getConnectionRequestTimeout();

    /**
     * 连接耗时
     *
     * @return
     */
    int getConnectTimeout();

    /**
     * 请求和响应等待耗时
     *
     * @return
     */
    int getSocketTimeout();

    /**
     * 请求重试次数
     *
     * @return
     */
    int getRetryCount();

    /**
     * 是否格式化
     *
     * @return
     */
    boolean isFormat();

    /**
     * 代理
     *
     * @return
     */
    ASProxy getAsProxy();

    String getCaPath();

    boolean isDeceive();

    File getCreFile();

    String getCrePwd();

    boolean isSocket();

    boolean isNationalEncryptionAlgorithm();

    int getMaxRequests();

    int getMaxRequestsPerHost();

    Logger getLogger();
}
