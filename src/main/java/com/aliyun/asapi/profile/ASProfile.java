/*
 * Mutable settings bean read through ClientProfile. Every getter returns its field, except
 * getLogger, which falls back to the shared AsClientLogger, and isSocket, which is derived from
 * the proxy. Fields start at working defaults: a bare instance has timeouts of 5000, 5000 and
 * 30000, no retries, and limits of 128 requests overall and per host.
 */
package com.aliyun.asapi.profile;

import com.aliyun.asapi.ASProxy;
import com.aliyun.asapi.log.AsClientLogger;

import java.io.File;
import java.net.Proxy;
import java.util.Locale;

import org.slf4j.Logger;

public class ASProfile implements ClientProfile {
    private String sdkSource;
    private String endpoint;
    private String regionId;
    private String caPath;
    /**
     * Starts true, while isNationalEncryptionAlgorithm starts false and isFormat true; these three
     * have no ASProfileBuilder setting, so built profiles keep these values.
     */
    private boolean isDeceive = true;
    private File creFile;
    private String crePwd;
    private boolean isNationalEncryptionAlgorithm = false;
    private int connectionRequestTimeout = 5000;
    private int connectTimeout = 5000;
    private int socketTimeout = 30000;
    private int retryCount = 0;
    private boolean isFormat = true;
    private int maxRequests = 128;
    private int maxRequestsPerHost = 128;
    private ASProxy asProxy;

    /**
     * Null until set or first read; getLogger then stores the shared logger here.
     */
    private Logger logger;

    @Override
    public String getSdkSource() {
        return sdkSource;
    }

    public void setSdkSource(String sdkSource) {
        this.sdkSource = sdkSource;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    @Override
    public String getCaPath() {
        return caPath;
    }

    public void setCaPath(String caPath) {
        this.caPath = caPath;
    }

    @Override
    public boolean isDeceive() {
        return isDeceive;
    }

    public void setDeceive(boolean deceive) {
        isDeceive = deceive;
    }

    @Override
    public File getCreFile() {
        return creFile;
    }

    public void setCreFile(File creFile) {
        this.creFile = creFile;
    }

    @Override
    public String getCrePwd() {
        return crePwd;
    }

    public void setCrePwd(String crePwd) {
        this.crePwd = crePwd;
    }

    @Override
    public boolean isNationalEncryptionAlgorithm() {
        return isNationalEncryptionAlgorithm;
    }

    public void setNationalEncryptionAlgorithm(boolean nationalEncryptionAlgorithm) {
        isNationalEncryptionAlgorithm = nationalEncryptionAlgorithm;
    }

    @Override
    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public boolean isFormat() {
        return isFormat;
    }

    public void setFormat(boolean format) {
        isFormat = format;
    }

    @Override
    public int getMaxRequests() {
        return maxRequests;
    }

    public void setMaxRequests(int maxRequests) {
        this.maxRequests = maxRequests;
    }

    @Override
    public int getMaxRequestsPerHost() {
        return maxRequestsPerHost;
    }

    public void setMaxRequestsPerHost(int maxRequestsPerHost) {
        this.maxRequestsPerHost = maxRequestsPerHost;
    }

    @Override
    public ASProxy getAsProxy() {
        return asProxy;
    }

    public void setAsProxy(ASProxy asProxy) {
        this.asProxy = asProxy;
    }

    @Override
    public Logger getLogger() {
        // A logger set by the caller wins. Otherwise the shared AsClient logger is fetched once
        // and kept, and a later setLogger(null) makes the next call fetch it again.
        if (null != logger) {
            return logger;
        }
        logger = AsClientLogger.getLogger();

        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isSocket() {
        // SOCKS is lowercased and then compared ignoring case, so a proxy type of SOCKS, socks or
        // Socks counts. A missing proxy, a null type or any other type such as HTTP gives false.
        if (getAsProxy() != null && Proxy.Type.SOCKS.name().toLowerCase(Locale.ROOT).equalsIgnoreCase(
            getAsProxy().getProxyType())) {
            return true;
        }
        return false;
    }
}
