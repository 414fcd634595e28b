/*
 * Apache HttpClient TLS socket factory that keeps the parent's TLS handling but takes socket
 * creation and the connect target from the static helpers of AsapiPlainConnectionSocketFactory.
 * When the context holds a SOCKS address, the raw socket goes through that proxy and the target
 * stays an unresolved host name. Without one, both steps behave like the parent's.
 */
package com.aliyun.asapi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Opens TLS sockets through the SOCKS proxy held in the context attribute "socks.address".
 */
public class AsapiSSLConnectionSocketFactory extends SSLConnectionSocketFactory {

    public AsapiSSLConnectionSocketFactory(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
        super(sslContext, hostnameVerifier);
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        return AsapiPlainConnectionSocketFactory.createSocksSocket(context);
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                InetSocketAddress localAddress, HttpContext context) throws IOException {
        // Only the target address changes. The timeout, socket, local address and context reach
        // the parent unchanged, so the TLS handshake still runs against the original host.
        return super.connectSocket(connectTimeout, socket, host,
                AsapiPlainConnectionSocketFactory.socksTarget(host, remoteAddress, context), localAddress, context);
    }
}
