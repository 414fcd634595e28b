/*
 * Builds and holds one process-wide Apache HttpClient with a pooled connection manager, then runs
 * blocking requests through it. The first getInstance call configures everything from its
 * ClientProfile: initHttpPool picks the TLS context and socket factories and sizes the pool, then
 * initHttpClient attaches the pool, request timeouts, HTTP proxy, retry rule and keep-alive rule.
 * Each doSyncInvoke builds a fresh context that carries a SOCKS proxy address when the profile
 * names one, since getRequestConfig leaves SOCKS proxies out of the request config. Profiles
 * passed to later getInstance calls are ignored.
 */
package com.aliyun.asapi.http;

import com.aliyun.asapi.ASProxy;
import com.aliyun.asapi.AsapiPlainConnectionSocketFactory;
import com.aliyun.asapi.AsapiSSLConnectionSocketFactory;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.profile.ClientProfile;
import com.aliyun.gmsse.GMProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.SSLInitializationException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DefaultHttpClient {

    /**
     * Volatile so that threads skipping the lock in getInstance see a fully built client.
     */
    private static volatile DefaultHttpClient client;

    private PoolingHttpClientConnectionManager connManager;

    private CloseableHttpClient apacheHttpClient;

    private DefaultHttpClient() {

    }

    /**
     * Only the first call builds the client from its profile; every later call returns that same
     * instance, whatever profile it passes.
     */
    public static DefaultHttpClient getInstance(ClientProfile clientProfile) throws ASClientException {
        if (client == null) {
            synchronized (DefaultHttpClient.class) {
                if (client == null) {
                    client = getDefaultHttpClient(clientProfile);
                }
            }
        }
        return client;
    }

    private static DefaultHttpClient getDefaultHttpClient(ClientProfile clientProfile) throws ASClientException {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();

        // The pool must exist first, because initHttpClient hands connManager to the builder.
        defaultHttpClient.initHttpPool(clientProfile);

        defaultHttpClient.initHttpClient(clientProfile);

        return defaultHttpClient;
    }

    /**
     * 执行
     *
     * @param httpUriRequest    http请求
     * @return                  CloseableHttpResponse
     */
    public CloseableHttpResponse doSyncInvoke(HttpUriRequest httpUriRequest, ClientProfile clientProfile) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        // The profile supplies only the SOCKS address for this one call; timeouts, pool and HTTP
        // proxy stay as they were set when the singleton was built.
        HttpClientContext context = getHttpContext(clientProfile);
        return this.apacheHttpClient.execute(httpUriRequest, context);
    }

    private HttpClientContext getHttpContext(ClientProfile profile) {
        HttpClientContext context = HttpClientContext.create();
        ASProxy asProxy = profile.getAsProxy();
        // Returns an empty context unless the proxy type equals socks in any letter case, the host
        // is non-empty and a port is set. For example, type SOCKS with a host and port 1080 yields
        // a context holding that address.
        if(asProxy == null || !Proxy.Type.SOCKS.name().toLowerCase(Locale.ROOT).equalsIgnoreCase(asProxy.getProxyType()) || !StringUtils.isNotEmpty(asProxy.getProxyHost()) || asProxy.getProxyPort() == null) {
            return context;
        }
        InetSocketAddress socketAddress = new InetSocketAddress(asProxy.getProxyHost(),asProxy.getProxyPort());
        context.setAttribute("socks.address", socketAddress);
        return context;
    }

    private void initHttpPool(ClientProfile profile) throws ASClientException {
        // Both pool limits default to 600 and may be overridden by the MAXCONNECTION and
        // MAXPERROUTER environment variables. isNumeric accepts digits only, so 200 gives 200
        // while -5 or abc keeps 600. A digit string too large for an int makes parseInt throw
        // NumberFormatException, which is not caught here.
        int maxConnection = 600;
        if (StringUtils.isNotBlank(System.getenv("MAXCONNECTION"))
                && StringUtils.isNumeric(System.getenv("MAXCONNECTION"))) {
            maxConnection = Integer.parseInt(System.getenv("MAXCONNECTION"));
        }

        int maxPerRoute = 600;
        if (StringUtils.isNotBlank(System.getenv("MAXPERROUTER"))
                && StringUtils.isNumeric(System.getenv("MAXPERROUTER"))) {
            maxPerRoute = Integer.parseInt(System.getenv("MAXPERROUTER"));
        }
        try {
            SSLContext sslContext = getSslContext(profile.isDeceive(), profile.getCreFile(), profile.getCrePwd(), profile.isSocket(), profile.isNationalEncryptionAlgorithm(),profile.getCaPath());

            PlainConnectionSocketFactory plainFactory;
            SSLConnectionSocketFactory sslFactory;
            // With the socket flag both schemes use the Asapi socket factories. Otherwise plain
            // HTTP uses the stock factory, and HTTPS uses a factory whose hostname check passes
            // whenever the deceive flag is set and otherwise defers to the default verifier.
            if(profile.isSocket()) {
                plainFactory = new AsapiPlainConnectionSocketFactory();
                sslFactory = new AsapiSSLConnectionSocketFactory(sslContext, profile.isDeceive() ? NoopHostnameVerifier.INSTANCE
                        : SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            } else {
                plainFactory = PlainConnectionSocketFactory.INSTANCE;
                sslFactory = new SSLConnectionSocketFactory(sslContext,
                        new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return profile.isDeceive() || SSLConnectionSocketFactory.getDefaultHostnameVerifier().verify(s, sslSession);
                            }
                        });
            }
            // Maps each URL scheme to its factory; the pool opens connections through this
            // registry.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", plainFactory)
                    .register("https", sslFactory)
                    .build();

            this.connManager = new PoolingHttpClientConnectionManager(registry);
            // setMaxTotal caps connections across all routes and setDefaultMaxPerRoute caps each
            // route, so with both at 600 a single host may take the whole pool.
            this.connManager.setMaxTotal(maxConnection);
            this.connManager.setDefaultMaxPerRoute(maxPerRoute);
        } catch (SSLInitializationException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            // The message joins the exception's class name and its message with no separator
            // between them.
            throw new ASClientException(e.getClass().getName()+e.getMessage(),e);
        }
    }


    public void initHttpClient(ClientProfile profile) {
        RequestConfig requestConfig = getRequestConfig(profile);
        HttpClientBuilder builder = HttpClients.custom();
        // With the socket flag, routes come from the JVM-wide default ProxySelector.
        if (profile.isSocket()) {
            builder.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
        }
        builder.setConnectionManager(this.connManager);
        final HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // executionCount is 1 after the first attempt, so with a retry count of 2 the
                // request may be retried twice, and the third failure stops it.
                if (executionCount > profile.getRetryCount()) {
                    return false;
                }
                // Only NoHttpResponseException leads to a retry; every other IOException,
                // including the types checked below, returns false.
                if (exception instanceof NoHttpResponseException) {
                    return true;
                }
                if (exception instanceof SSLHandshakeException) {
                    return false;
                }
                if (exception instanceof InterruptedIOException) {
                    return false;
                }
                if (exception instanceof UnknownHostException) {
                    return false;
                }
                if (exception instanceof SSLException) {
                    return false;
                }
                return false;
            }
        };

        // Reads the timeout parameter of the Keep-Alive header in seconds and returns
        // milliseconds, so Keep-Alive: timeout=5, max=100 gives 5000. With no such parameter, a
        // connection may stay idle in the pool for 30000 ms; a non-numeric value makes parseLong
        // throw.
        ConnectionKeepAliveStrategy keepAliveStrategy = (response, context) -> {
            BasicHeaderElementIterator iterator = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
            while (iterator.hasNext()) {
                HeaderElement he = iterator.nextElement();
                String param = he.getName();
                String value = he.getValue();
                if (value != null && "timeout".equalsIgnoreCase(param)) {
                    return Long.parseLong(value) * 1000;
                }
            }
            return 30 * 1000;
        };

        this.apacheHttpClient = builder
                .setDefaultRequestConfig(requestConfig)
                .setRetryHandler(retryHandler)
                .setKeepAliveStrategy(keepAliveStrategy)
                .build();
    }

    private static SSLContext getSslContext(boolean isDeceive, File creFile, String crePwd, boolean isSocket, boolean isNationalEncryptionAlgorithm, String caPath) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, FileNotFoundException, IOException {
        // Both check methods are empty and throw nothing, so no certificate chain is rejected;
        // this manager is used only in the deceive branch.
        X509TrustManager x509TrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        SSLContext sslContext = null;
        if (isDeceive) {
            // GM or socket mode uses a GMProvider context whose trust store holds just the CA read
            // from caPath. Any failure while loading it, such as a null or missing path, falls
            // back to the manager above. This path returns directly and skips the init below.
            if (isNationalEncryptionAlgorithm || isSocket) {
                GMProvider provider = new GMProvider();
                SSLContext sc = SSLContext.getInstance("TLS", provider);
                try {
                    // 使用BC provider来解析证书文件
                    BouncyCastleProvider bc = new BouncyCastleProvider();
                    KeyStore ks = KeyStore.getInstance("JKS");
                    CertificateFactory cf = CertificateFactory.getInstance("X.509", bc);
                    FileInputStream is = new FileInputStream(caPath);
                    X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
                    ks.load(null, null);
                    // The CA goes into an empty in-memory JKS store under one alias, and the trust
                    // managers are then built from that one-entry store.
                    ks.setCertificateEntry("gmca", cert);

                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", provider);
                    tmf.init(ks);
                    sc.init(null, tmf.getTrustManagers(), null);
                } catch (Exception e) {
                    sc.init(null, new TrustManager[]{x509TrustManager}, null);
                }
                return sc;
            } else {
                // Without GM or socket mode, the deceive flag gives a plain TLSv1.2 context that
                // uses the empty-check manager.
                sslContext = SSLContext.getInstance("TLSv1.2");
            }
            sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
        } else {
            // A certificate file counts only when it has content; a missing or empty file leaves
            // sslContext null, so the default context is returned.
            if (null != creFile && creFile.length() > 0) {
                // A non-empty file needs a password; null raises SSLHandshakeException, which as
                // an IOException is wrapped into ASClientException by initHttpPool.
                if (null == crePwd) {
                    throw new SSLHandshakeException("HttpClientPoll:  The certificate password is empty!");
                }
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(new FileInputStream(creFile), crePwd.toCharArray());
                // Trusts certificates in the loaded store, and TrustSelfSignedStrategy also
                // accepts any chain of length one.
                sslContext = SSLContexts.custom().loadTrustMaterial(keyStore, new TrustSelfSignedStrategy()).build();
            }
        }
        return sslContext != null ? sslContext : SSLContexts.createDefault();
    }

    /**
     * Timeouts are copied from the profile unchanged, with no default for zero, unlike
     * DefaultAsyncHttpClient.
     */
    public static RequestConfig getRequestConfig(ClientProfile profile) {
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                .setConnectionRequestTimeout(profile.getConnectionRequestTimeout())
                .setConnectTimeout(profile.getConnectTimeout())
                .setSocketTimeout(profile.getSocketTimeout());
        HttpHost proxyHost = null;
        String proxyType = null;
        ASProxy asProxy = profile.getAsProxy();
        if (asProxy != null) {
            String proxyHostStr = asProxy.getProxyHost();
            proxyType = asProxy.getProxyType();
            Integer proxyPort = asProxy.getProxyPort();
            if (proxyHostStr != null && !proxyHostStr.isEmpty()) {
                // The proxy type becomes the HttpHost scheme. The Integer port is unboxed here, so
                // a null port with a non-empty host throws NullPointerException.
                proxyHost = new HttpHost(proxyHostStr, proxyPort, proxyType);
            }
        }
        // SOCKS proxies are kept out of the request config; getHttpContext passes them with each
        // request instead.
        if (proxyHost != null && !Proxy.Type.SOCKS.name().toLowerCase(Locale.ROOT).equalsIgnoreCase(proxyType)) {
            requestConfigBuilder.setProxy(proxyHost);
        }

        return requestConfigBuilder.build();
    }

}
