/*
 * Holds one process-wide AsyncHttpClient that is built once from a ClientProfile and then read
 * through getHttpClient. getInstance lazily creates the single holder, and init sets the client's
 * timeouts, connection limits, trust setting and optional proxy. The initialized flag and the
 * latch order concurrent init calls: the first caller builds the client and opens the latch, while
 * later callers block until it opens and then return without rebuilding. getHttpClient returns
 * null until a first init has finished.
 */
package com.aliyun.asapi.http;

import com.aliyun.asapi.ASProxy;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.profile.ClientProfile;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.proxy.ProxyType;

public class DefaultAsyncHttpClient {

    /**
     * Volatile so that threads skipping the lock in getInstance see a fully built instance.
     */
    private static volatile DefaultAsyncHttpClient client;

    /**
     * http 链接超时时间
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 1000;

    /**
     * 请求超时时间
     */
    private static final int DEFAULT_REQUEST_TIMEOUT    = 10000;

    /**
     * 读取超时时间
     */
    private static final int DEFAULT_READ_TIMEOUT       = 10_000;

    private AtomicBoolean initialized = new AtomicBoolean(false);

    private CountDownLatch latch = new CountDownLatch(1);

    private AsyncHttpClient httpClient;

    private DefaultAsyncHttpClient() {

    }

    public static DefaultAsyncHttpClient getInstance() {
        if (client == null) {
            synchronized (DefaultAsyncHttpClient.class) {
                if (client == null) {
                    client = new DefaultAsyncHttpClient();
                }
            }
        }
        return client;
    }

    public void init(ClientProfile profile) throws ASClientException {
        // compareAndSet lets one caller through; any caller that finds the flag already true waits
        // for that caller and returns, so its own profile is never applied.
        if (!initialized.compareAndSet(false, true)) {
            try {
                latch.await();
                return;
            } catch (InterruptedException e) {
                throw new ASClientException("Init DefaultAsyncHttpClientPool failed", e);
            }
        }
        // A failed set-up is undone, so that the next call sets the pool up again.
        try {
            // A profile value of zero or less means the default, so a connect timeout of 0 becomes
            // 1000 ms. The request timeout comes from the socket timeout and the read timeout from
            // the connection-request timeout.
            int connectionTimeout = profile.getConnectTimeout() > 0 ? profile.getConnectTimeout() : DEFAULT_CONNECTION_TIMEOUT;
            int requestTimeout = profile.getSocketTimeout() > 0 ? profile.getSocketTimeout() : DEFAULT_REQUEST_TIMEOUT;
            int readTimeout = profile.getConnectionRequestTimeout() > 0 ? profile.getConnectionRequestTimeout() : DEFAULT_READ_TIMEOUT;

            ASProxy asProxy = profile.getAsProxy();

            ProxyServer proxyServer = null;

            if (asProxy != null) {
                ProxyServer.Builder builder = new ProxyServer.Builder(asProxy.getProxyHost(), asProxy.getProxyPort());
                // Without the socket flag the proxy keeps the builder's default type.
                if (profile.isSocket()) {
                    builder.setProxyType(ProxyType.SOCKS_V5);
                }
                proxyServer = builder.build();
            }

            DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder();
            builder.setConnectTimeout(connectionTimeout).setReadTimeout(readTimeout).setRequestTimeout(requestTimeout)
                    .setMaxConnections(profile.getMaxRequests()).setMaxConnectionsPerHost(profile.getMaxRequestsPerHost())
                    .setUseInsecureTrustManager(profile.isDeceive());

            if (proxyServer != null) {
                builder.setProxyServer(proxyServer);
            }

            DefaultAsyncHttpClientConfig httpClientConfig = builder.build();

            httpClient = new org.asynchttpclient.DefaultAsyncHttpClient(httpClientConfig);

            // Counted down only after httpClient is assigned, so waiters that wake see the built
            // client.
            latch.countDown();
        } catch (RuntimeException e) {
            initialized.set(false);
            throw e;
        }
    }

    public AsyncHttpClient getHttpClient() {
        return httpClient;
    }
}
