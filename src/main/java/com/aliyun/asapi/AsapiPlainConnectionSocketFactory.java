package com.aliyun.asapi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Opens plain sockets through the SOCKS proxy held in the context attribute "socks.address".
 */
public class AsapiPlainConnectionSocketFactory extends PlainConnectionSocketFactory {

    /**
     * Context attribute key shared by the plain and TLS factories. It must match the name the
     * SOCKS address is stored under.
     */
    static final String SOCKS_ADDRESS = "socks.address";

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        return createSocksSocket(context);
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                InetSocketAddress localAddress, HttpContext context) throws IOException {
        // Only the target address is swapped; timeout, socket and local address pass through
        // unchanged.
        return super.connectSocket(connectTimeout, socket, host, socksTarget(host, remoteAddress, context),
                localAddress, context);
    }

    /**
     * A socket that connects through the proxy, or a direct one when the context names no proxy.
     */
    static Socket createSocksSocket(HttpContext context) {
        // Throws ClassCastException if the attribute holds anything other than an
        // InetSocketAddress.
        InetSocketAddress socksAddress = (InetSocketAddress) context.getAttribute(SOCKS_ADDRESS);
        return socksAddress == null ? new Socket() : new Socket(new Proxy(Proxy.Type.SOCKS, socksAddress));
    }

    /**
     * Through a proxy the host name is left unresolved, so that the proxy resolves it.
     */
    static InetSocketAddress socksTarget(HttpHost host, InetSocketAddress remoteAddress, HttpContext context) {
        if (context.getAttribute(SOCKS_ADDRESS) == null) {
            return remoteAddress;
        }
        // Keeps the resolved port. For example, host "api.example" with remote port 443 becomes
        // the unresolved api.example:443.
        return InetSocketAddress.createUnresolved(host.getHostName(), remoteAddress.getPort());
    }
}
