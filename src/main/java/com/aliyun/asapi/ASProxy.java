/*
 * Mutable holder for a proxy's type, host and port, passed to the profile builder as the client's
 * proxy. The tests use the types "http" and "socks". With the no-argument constructor every field
 * starts as null, and the port is an Integer, so null can mean the port was never set.
 */
package com.aliyun.asapi;

/**
 * 代理设置：类型（http 或 socks）、地址和端口
 */
public class ASProxy {
    private String proxyType;
    private String proxyHost;
    private Integer proxyPort;

    public ASProxy() {
    }

    public ASProxy(String proxyType, String proxyHost, Integer proxyPort) {
        this.proxyType = proxyType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }
}
