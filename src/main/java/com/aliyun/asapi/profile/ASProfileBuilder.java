/*
 * Fluent builder for ASProfile. asProfileBuilder() is the only way to obtain one, each setter
 * stores a value and returns the same builder for chaining, and build copies the stored values
 * into a new ASProfile. The builder's defaults match ASProfile's own, so an option left unset
 * comes out the same either way.
 */
package com.aliyun.asapi.profile;

import com.aliyun.asapi.ASProxy;

import java.io.File;

import org.slf4j.Logger;

public final class ASProfileBuilder {
    private String sdkSource;
    private String endpoint;
    private String regionId;
    private String caPath;
    private File creFile;
    private String crePwd;
    private int connectionRequestTimeout = 5000;
    private int connectTimeout = 5000;
    private int socketTimeout = 30000;
    private int retryCount = 0;
    private int maxRequests = 128;
    private int maxRequestsPerHost = 128;
    private ASProxy asProxy;
    /**
     * Optional; if left null, the built profile logs through the shared AsClientLogger on first
     * use.
     */
    private Logger logger;

    private ASProfileBuilder() {
    }

    public static ASProfileBuilder asProfileBuilder() {
        return new ASProfileBuilder();
    }

    public ASProfileBuilder sdkSource(String sdkSource) {
        this.sdkSource = sdkSource;
        return this;
    }

    public ASProfileBuilder endpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public ASProfileBuilder regionId(String regionId) {
        this.regionId = regionId;
        return this;
    }

    public ASProfileBuilder caPath(String caPath) {
        this.caPath = caPath;
        return this;
    }

    public ASProfileBuilder creFile(File creFile) {
        this.creFile = creFile;
        return this;
    }

    public ASProfileBuilder crePwd(String crePwd) {
        this.crePwd = crePwd;
        return this;
    }

    public ASProfileBuilder connectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
        return this;
    }

    public ASProfileBuilder connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ASProfileBuilder socketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public ASProfileBuilder retryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public ASProfileBuilder maxRequests(int maxRequests) {
        this.maxRequests = maxRequests;
        return this;
    }

    public ASProfileBuilder maxRequestsPerHost(int maxRequestsPerHost) {
        this.maxRequestsPerHost = maxRequestsPerHost;
        return this;
    }

    public ASProfileBuilder asProxy(ASProxy asProxy) {
        this.asProxy = asProxy;
        return this;
    }

    public ASProfileBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    /**
     * Each call makes a fresh profile from the builder's current values, so one builder can
     * produce several profiles, and later setter calls do not reassign fields of profiles already
     * built. isDeceive, isNationalEncryptionAlgorithm and isFormat are never set here and keep
     * ASProfile's defaults of true, false and true.
     */
    public ASProfile build() {
        ASProfile asProfile = new ASProfile();
        asProfile.setSdkSource(sdkSource);
        asProfile.setEndpoint(endpoint);
        asProfile.setRegionId(regionId);
        asProfile.setCaPath(caPath);
        asProfile.setCreFile(creFile);
        asProfile.setCrePwd(crePwd);
        asProfile.setConnectionRequestTimeout(connectionRequestTimeout);
        asProfile.setConnectTimeout(connectTimeout);
        asProfile.setSocketTimeout(socketTimeout);
        asProfile.setRetryCount(retryCount);
        asProfile.setMaxRequests(maxRequests);
        asProfile.setMaxRequestsPerHost(maxRequestsPerHost);
        asProfile.setAsProxy(asProxy);
        asProfile.setLogger(logger);
        return asProfile;
    }
}
