package com.aliyun.asapi;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.DnsResolver;

/**
 * Resolves nothing locally: the host name is passed on and resolved at the SOCKS proxy.
 */
public class AsapiDnsResolver implements DnsResolver {

    @Override
    public InetAddress[] resolve(String host) throws UnknownHostException {
        // No lookup is done here. The address only carries the host name; socksTarget hands that
        // name to the proxy unresolved.
        return new InetAddress[]{InetAddress.getByAddress(host, new byte[]{0, 0, 0, 0})};
    }
}
