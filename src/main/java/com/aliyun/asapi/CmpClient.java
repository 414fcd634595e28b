/*
 * Builds signed HTTP requests for a CMP API endpoint, sends them through Apache HttpClient and
 * returns the JSON reply as a CmpCommonResponse together with its HTTP status. invokeApi calls
 * buildHttpRequest, which validates the input, merges common headers, signs the request with
 * CmpSignature, then builds the URL and the method object; getResult then gets a fresh client from
 * getHttpClient, executes the request and parses the body. The pooled connection manager, the
 * Cloud proxy configuration and the encryption flag are static, so they are shared by every
 * instance. Timeouts, retry count, sdkSource and CMP version belong to each instance, and
 * setSdkSource must be called before the first request.
 */
package com.aliyun.asapi;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.asapi.request.CmpCommonRequest;
import com.aliyun.asapi.response.CmpCommonResponse;
import com.aliyun.asapi.sign.CmpSignature;
import com.aliyun.gmsse.GMProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.SSLInitializationException;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * CMP API 服务客户端，通过该客户端以调用 CMP API.
 *
 */
public class CmpClient {

    /**
     * Keys read from the Cloud configuration. A proxy_type of "socks" in any case makes
     * getHttpClient use a dedicated SOCKS connection manager. Any other non-empty proxy_host sends
     * requests through an HTTP proxy, with proxy_type as its scheme.
     */
    public final static String ASAPI_ENV_PROXY_TYPE = "proxy_type";
    public final static String ASAPI_ENV_PROXY_IP = "proxy_host";
    public final static String ASAPI_ENV_PROXY_PORT = "proxy_port";

    /**
     * Sent as the x-acs-caller-sdk-version header on every request.
     */
    private final static String SDK_VERSION = "1.0.7.1-RELEASE";

    private final static String CMP_CLIENT_ERROR_PREFIX = "CmpClient ERROR: ";

    private static final String ENCODING = "UTF-8";

    /**
     * Created lazily by initHttpPool and rebuilt by enableNationalEncryption. Every client uses it
     * except those built for the SOCKS case.
     */
    private static PoolingHttpClientConnectionManager connManager;

    /**
     * Static, so one configuration serves all instances. It is read again on each request, and
     * null means no proxy settings apply.
     */
    private static Cloud cloud;

    /**
     * Once enableNationalEncryption sets it, it stays true for the rest of the JVM's life and
     * routes getSslContext to the GMProvider branch.
     */
    private static Boolean isNationalEncryptionAlgorithm = false;

    private String sdkSource;

    /**
     * Resolved once at class load. If the host lookup fails it keeps the empty string, and that
     * value is then sent as x-acs-caller-ip.
     */
    private static String localIp = "";

    /**
     * Path of the single CA certificate loaded in getSslContext's GMProvider branch. Nothing in
     * this class assigns it, so while it is null, opening the file throws and the catch branch
     * initializes the context instead.
     */
    private static String caPath;

    /**
     * Null or empty makes getCmpVersion return CMP_VERSION_DEFAULT.
     */
    private String cmpVersion;

    public static final String CMP_VERSION_DEFAULT = "2022-05-31";

    static {
        try {
            // Runs once per class load, before any instance exists.
            localIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化 Http 连接池
     */
    private static void initHttpPool() {
        // The defaults are 1000 connections in total and 200 per route. MAXCONNECTION and
        // MAXPERROUTER override them only when they are non-blank digit strings, so "-5" or "1e3"
        // are ignored. A digit string beyond int range still passes isNumber, and parseInt then
        // throws NumberFormatException.
        int maxConnection = 1000;
        if (isNotEmpty(System.getenv("MAXCONNECTION")) && isNumber(System.getenv("MAXCONNECTION"))) {
            maxConnection = Integer.parseInt(System.getenv("MAXCONNECTION"));
        }
        int maxPerRoute = 200;
        if (isNotEmpty(System.getenv("MAXPERROUTER")) && isNumber(System.getenv("MAXPERROUTER"))) {
            maxPerRoute = Integer.parseInt(System.getenv("MAXPERROUTER"));
        }
        // The limits are read on every call but applied only when the manager is created. Later
        // environment changes have no effect unless enableNationalEncryption clears the manager
        // first.
        if (connManager == null) {
            try {
                // With isDeceive true and isRegistry false, the context comes from GMProvider when
                // the encryption flag is set, and is TLSv1.2 otherwise.
                SSLContext sslContext = getSslContext(true, null, null, false);
                Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext, new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return true;
                            }
                        }))
                        .build();
                connManager = new PoolingHttpClientConnectionManager(registry);
                connManager.setMaxTotal(maxConnection);
                connManager.setDefaultMaxPerRoute(maxPerRoute);
            } catch (SSLInitializationException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException
                    | CertificateException | IOException e) {
                e.printStackTrace();
                // Turns every checked setup failure into an unchecked exception, so the
                // constructor and enableNationalEncryption never declare checked exceptions.
                throw new RuntimeException(CMP_CLIENT_ERROR_PREFIX + e.getClass().getName() + e.getMessage());
            }
        }
    }

    private static Boolean isNumber(String num) {
        // StringUtils.isNumeric accepts only Unicode digits, with no sign or decimal point.
        // isNotBlank rejects null and whitespace-only input.
        return StringUtils.isNotBlank(num) && StringUtils.isNumeric(num);
    }

    private static Boolean isNotEmpty(String s) {
        return s != null && s.trim().length() != 0;
    }

    /**
     * 初始化客户端
     */
    public CmpClient() {
        // Each construction calls initHttpPool, but only the first one creates the shared manager.
        initHttpPool();
    }

    public void enableNationalEncryption() {
        // The flag must be set before the rebuild so that getSslContext picks the GMProvider
        // branch. Existing instances see the new manager on their next request, because
        // getHttpClient reads the static field on every call.
        isNationalEncryptionAlgorithm = true;
        connManager = null;
        initHttpPool();
    }

    /**
     * 请求连接超时时间,单位为毫秒
     **/
    private Integer connectionRequestTimeout = 5000;
    /**
     * 连接超时时间,单位为毫秒
     **/
    private Integer connectTimeout = 5000;
    /**
     * 响应超时时间,单位为毫秒
     **/
    private Integer socketTimeout = 30000;

    /**
     * get 请求连接超时时间
     */
    public Integer getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    /**
     * 请求连接超时时间[单位为毫秒]，默认为5秒
     */
    public void setConnectionRequestTimeout(Integer connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    /**
     * get 连接超时时间
     */
    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * 连接超时时间[单位为毫秒]，默认为5秒
     */
    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * get SocketTimeout 响应超时时间
     */
    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * 响应超时时间[单位为毫秒]，默认为30秒
     */
    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * 创建 HttpClient 请求
     */
    @SuppressWarnings("deprecation")
    private CloseableHttpClient getHttpClient() throws KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {

        // A new CloseableHttpClient is built for every request, so proxy and timeout changes apply
        // from the next call onward.
        String proxyHostStr = null;
        String proxyType = null;
        if (cloud != null) {
            proxyHostStr = cloud.getConfig(ASAPI_ENV_PROXY_IP);
            proxyType = cloud.getConfig(ASAPI_ENV_PROXY_TYPE);
        }
        // The Integer timeouts are unboxed here. A null set through a setter therefore surfaces as
        // a NullPointerException, which invokeApi wraps.
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout);

        HttpClientBuilder builder = HttpClients.custom();

        // SOCKS branch: each call gets its own pool with AsapiDnsResolver and the Asapi socket
        // factories. Connection reuse is disabled, and getSslContext's isRegistry argument is
        // true, which forces the GMProvider branch. The SOCKS address itself travels in the
        // context that getHttpContext builds.
        if (Proxy.Type.SOCKS.name().toLowerCase(Locale.ROOT).equalsIgnoreCase(proxyType)) {
            SSLContext sslContext = getSslContext(true, null, null, true);
            AsapiSSLConnectionSocketFactory factory = new AsapiSSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
            Registry<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new AsapiPlainConnectionSocketFactory())
                    .register("https", factory)
                    .build();
            builder.setConnectionManager(new PoolingHttpClientConnectionManager(reg, new AsapiDnsResolver()))
                    .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                    .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
                    .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
        } else {
            // The HTTP proxy needs a numeric proxy_port. A missing or non-numeric port makes
            // parseInt throw NumberFormatException, which getResult does not catch. A null
            // proxyType gives HttpHost its default "http" scheme.
            if (proxyHostStr != null && !proxyHostStr.isEmpty()) {
                int proxyPort = Integer.parseInt(cloud.getConfig(ASAPI_ENV_PROXY_PORT));
                HttpHost proxyHost = new HttpHost(proxyHostStr, proxyPort, proxyType);
                requestConfigBuilder.setProxy(proxyHost);
            }
            // Uses the shared static pool, so every client built here draws on the same connection
            // limits.
            builder.setConnectionManager(connManager);
        }
        RequestConfig requestConfig = requestConfigBuilder.build();

        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // executionCount is 1 when the first failed execution is judged. With the default
                // retryCount of 1, one retry is allowed and the second failure (count 2) stops.
                // Only NoHttpResponseException returns true; every other IOException, including
                // those listed, ends the request.
                if (executionCount > retryCount) {
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    return true;
                } else if (exception instanceof SSLHandshakeException) {
                    return false;
                } else if (exception instanceof InterruptedIOException) {
                    return false;
                } else if (exception instanceof UnknownHostException) {
                    return false;
                } else if (exception instanceof SSLException) {
                    return false;
                }
                return false;
            }
        };
        // Uses the server's Keep-Alive timeout, given in seconds, converted to milliseconds:
        // "timeout=5" gives 5000. Without it the default is 30000. A non-numeric timeout value
        // makes Long.parseLong throw.
        ConnectionKeepAliveStrategy keepAliveStrategy = (response, context) -> {
            BasicHeaderElementIterator iterator = new BasicHeaderElementIterator(
                    response.headerIterator("Keep-Alive"));
            while (iterator.hasNext()) {
                HeaderElement headerElement = iterator.nextElement();
                String param = headerElement.getName();
                String value = headerElement.getValue();
                if (value != null && "timeout".equalsIgnoreCase(param)) {
                    return Long.parseLong(value) * 1000;
                }
            }
            return 30 * 1000;
        };
        return builder.setDefaultRequestConfig(requestConfig)
                .setRetryHandler(retryHandler)
                .setKeepAliveStrategy(keepAliveStrategy)
                .build();
    }

    /**
     * 默认请求重试次数
     */
    private int retryCount = 1;

    /**
     * 最大重试次数
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * 设置客户端的重试次数，默认只重试一次，最多不能超过3次
     */
    public void setRetryCount(int retryCount) {
        // Clamps the value into 0..3, so 5 becomes 3 and -1 becomes 0. With 0, the retry handler
        // stops at executionCount 1 and no retry happens.
        if (retryCount > MAX_RETRY_COUNT) {
            retryCount = MAX_RETRY_COUNT;
        }
        if (retryCount < 0) {
            retryCount = 0;
        }
        this.retryCount = retryCount;
    }

    /**
     * 获取客户端的当前请求重试次数
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * 获取 SSL 上下文
     *
     * @param isDeceive  true: 忽略证书; false: 使用证书文件认证
     * @param creFile    用户双向SSL认证证书
     * @param crePwd     用户双向SSL认证证书密码
     * @param isRegistry 是否用于 SOCKS 代理连接
     * @return SSL上下文
     */
    private static SSLContext getSslContext(boolean isDeceive, File creFile, String crePwd, boolean isRegistry)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException,
            FileNotFoundException, IOException {
        X509TrustManager x509TrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
                    throws CertificateException {
                // do nothing
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
                    throws CertificateException {
                // do nothing
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        SSLContext sslContext = null;
        // Every call in this class passes true here. Its two sub-branches pick a GMProvider TLS
        // context for the encryption flag or SOCKS use, and a plain TLSv1.2 context otherwise.
        if (isDeceive) {
            if (isNationalEncryptionAlgorithm || isRegistry) {
                // Reads one X.509 certificate from caPath through BouncyCastle, stores it in an
                // in-memory JKS store and builds trust managers from it with GMProvider. Any
                // failure there (null path, unreadable file, bad certificate) drops into the
                // catch, which initializes the context with the local trust manager.
                GMProvider provider = new GMProvider();
                SSLContext sc = SSLContext.getInstance("TLS", provider);
                try {
                    BouncyCastleProvider bc = new BouncyCastleProvider();
                    KeyStore ks = KeyStore.getInstance("JKS");
                    CertificateFactory cf = CertificateFactory.getInstance("X.509", bc);
                    FileInputStream is = new FileInputStream(caPath);
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
                    // Loading with nulls creates an empty keystore. setCertificateEntry throws
                    // KeyStoreException on a keystore that has not been loaded.
                    ks.load(null, null);
                    ks.setCertificateEntry("gmca", cert);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", provider);
                    tmf.init(ks);
                    sc.init(null, tmf.getTrustManagers(), null);
                } catch (Exception e) {
                    sc.init(null, new TrustManager[]{x509TrustManager}, null);
                }
                // Returns at once, bypassing the shared return at the end of the method.
                return sc;
            } else {
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
            }
        } else {
            // Loads a keystore file as trust material and accepts self-signed chains. A file with
            // a null password throws SSLHandshakeException before loading. A missing or
            // zero-length file leaves the result null.
            if (null != creFile && creFile.length() > 0) {
                if (null == crePwd) {
                    throw new SSLHandshakeException(CMP_CLIENT_ERROR_PREFIX + "The certificate password is empty!");
                }
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(new FileInputStream(creFile), crePwd.toCharArray());
                sslContext = SSLContexts.custom().loadTrustMaterial(keyStore, new TrustSelfSignedStrategy()).build();
            }
        }
        return sslContext;
    }

    /**
     * 通过httpRequest发送请求获取返回结果。
     *
     * @param httpRequest Http请求
     * @return 响应结果
     */
    private CmpCommonResponse getResult(HttpRequestBase httpRequest) throws Exception {
        StringBuilder sb = new StringBuilder();
        String content;
        CloseableHttpResponse response = null;
        // Stays -1 only when execute never yields a response, and in that case an exception always
        // leaves the method first.
        int respCode = -1;
        try {
            CloseableHttpClient httpClient = getHttpClient();
            HttpClientContext context = getHttpContext();
            response = httpClient.execute(httpRequest, context);
            respCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // getContentLength is -1 when the length is unknown (chunked), so those bodies are
            // still read. Only an explicit length of 0 skips reading.
            if (entity != null && entity.getContentLength() != 0) {
                sb.append(EntityUtils.toString(entity, ENCODING));
            }
        } catch (ConnectionPoolTimeoutException e) {
            // This clause must stay ahead of the ConnectTimeoutException clause, because
            // ConnectionPoolTimeoutException is its subclass and Java rejects an unreachable
            // catch.
            throw new RuntimeException(e.getClass().getSimpleName() + String.format(
                    "(%s, %s)", e.getMessage(), "The request to obtain a connection from the connection pool timed out."));
        } catch (SocketTimeoutException e) {
            throw new RuntimeException(e.getClass().getSimpleName() + String.format(
                    "(%s, %s)", e.getMessage(), "The response is timed out."));
        } catch (ConnectTimeoutException e) {
            throw new RuntimeException(e.getClass().getSimpleName() + String.format(
                    "(%s, %s)", e.getMessage(), "The request connection is time out."));
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e.getClass().getSimpleName() + String.format(
                    "(%s, %s)", e.getMessage(), "The HTTP protocol is error."));
        } catch (java.io.UnsupportedEncodingException e) {
            // UnsupportedEncodingException is an IOException, so this clause must precede the
            // general IOException clause.
            throw new RuntimeException(e.getClass().getSimpleName() + String.format(
                    "(%s, %s)", e.getMessage(), "The character encoding is not support."));
        } catch (UnsupportedOperationException e) {
            throw new RuntimeException(e.getClass().getSimpleName() + String.format(
                    "(%s, %s)", e.getMessage(), "The request operation is not support."));
        } catch (ParseException e) {
            throw new RuntimeException(e.getClass().getSimpleName() + String.format(
                    "(%s, %s)", e.getMessage(), "The parsing is exception."));
        } catch (IOException e) {
            // Catches every remaining I/O failure, including NoHttpResponseException once the
            // retry handler gives up.
            throw new RuntimeException(e.getClass().getSimpleName() + String.format(
                    "(%s, %s)", e.getMessage(), "The IO is exception."));
        } finally {
            // Closing the response releases its connection. If the close itself fails, that
            // exception replaces any result or exception from the try block.
            if (null != response) {
                try {
                    response.close();
                } catch (IOException e) {
                    throw new RuntimeException(e.getClass().getName() + String.format(
                            "(%s, %s)", e.getMessage(), "Closing the response connection failed."));
                }
            }
        }
        content = sb.toString().trim();
        CmpCommonResponse commonResponse = new CmpCommonResponse();
        if (StringUtils.isNotEmpty(content)) {
            try {
                // fastjson maps the body's fields onto CmpCommonResponse. When the body is not
                // valid JSON, the fresh object created above keeps the raw text as data.
                commonResponse = JSONObject.parseObject(content, CmpCommonResponse.class);
            } catch (Exception e) {
                System.out.println(e);
                commonResponse.setData(content);
            }
        } else {
            commonResponse.setData(content);
        }
        // Set after parsing, so it overrides any httpStatus value that came in the body.
        commonResponse.setHttpStatus(respCode);
        if (!commonResponse.isSuccess()) {
            // For any response that isSuccess rejects, data is replaced by the raw body text,
            // whatever JSON fields were parsed.
            commonResponse.setData(content);
            // 重定向问题
            if (HttpStatus.SC_MOVED_TEMPORARILY == respCode) {
                // A 302 turns data into a JSON string with code "302", a message naming the
                // Location target and a hint to check credentials. This reads the header from the
                // response object that the finally block closed.
                String locationUrl = response.getLastHeader("Location").getValue();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "302");
                jsonObject.put("message", "HTTP[302] -> redirect to " + locationUrl);
                jsonObject.put("detail", "Pls check your credentials (secretName/secretKey) or contact admin to check cmp server.");
                commonResponse.setData(jsonObject.toJSONString());
            }
        }
        return commonResponse;
    }

    private HttpClientContext getHttpContext() {
        // "socks.address" is set only when the proxy type is socks and both host and port are
        // non-empty. A socks type without host or port still gets the SOCKS manager from
        // getHttpClient, but with an empty context.
        HttpClientContext context = HttpClientContext.create();
        if (cloud != null && Proxy.Type.SOCKS.name().toLowerCase(Locale.ROOT).equalsIgnoreCase(cloud.getConfig(ASAPI_ENV_PROXY_TYPE)) && StringUtils.isNotEmpty(cloud.getConfig(ASAPI_ENV_PROXY_IP)) && StringUtils.isNotEmpty(cloud.getConfig(ASAPI_ENV_PROXY_PORT))) {
            InetSocketAddress socketAddress = new InetSocketAddress(cloud.getConfig(ASAPI_ENV_PROXY_IP),
                    Integer.parseInt(cloud.getConfig(ASAPI_ENV_PROXY_PORT)));
            context.setAttribute("socks.address", socketAddress);
        }
        return context;
    }

    private static boolean isEncoded(String str) throws UnsupportedEncodingException {
        // Tests whether decoding and then re-encoding reproduces the input. For "a%20b": decoding
        // gives "a b", encoding gives "a+b", which differs, so the result is false.
        if (URLEncoder.encode(URLDecoder.decode(str, "UTF-8"), "UTF-8").equals(str)) {
            return true;
        }
        return false;
    }

    private static String percentEncode(String value) throws UnsupportedEncodingException {
        // Form encoding is adjusted to percent encoding: "a b*~" becomes "a+b*%7E" from
        // URLEncoder, then "a%20b%2A~". A null input returns null.
        return value != null ? URLEncoder.encode(value, ENCODING).replace("+", "%20")
                .replace("*", "%2A").replace("%7E", "~") : null;
    }

    /**
     * Keys are sorted by String natural order, so uppercase comes before lowercase. Each value
     * becomes its own pair, value lists keep their order, and keys with null or empty lists are
     * dropped.
     */
    private static List<Object[]> normalizeParams(Map<String, List<String>> normalize) {
        List<Object[]> result = new ArrayList<>();

        // Copies the keys into an array so that sorting leaves the map untouched.
        String[] sortedKeys = normalize.keySet().toArray(new String[]{});
        Arrays.sort(sortedKeys);
        try {
            for (String key : sortedKeys) {
                List<String> values = normalize.get(key);
                if (values != null && !values.isEmpty()) {
                    for (String value : values) {
                        Object[] paramArr = new Object[2];
                        paramArr[0] = percentEncode(key);
                        paramArr[1] = percentEncode(value);
                        result.add(paramArr);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e.getClass().getName() + String.format("(%s)", e.getMessage()));
        }
    }

    /**
     * Joins pairs as "&key=value" and strips the leading "&". For example, [[a, x%20y], [b, 2]]
     * gives "a=x%20y&b=2". An empty list throws StringIndexOutOfBoundsException from substring(1),
     * outside the try. generateUrl calls it only with a non-empty map whose lists each hold one
     * value.
     */
    private static String canonicalized(List<Object[]> params) {
        StringBuilder canonicalizedQueryString = new StringBuilder();
        try {
            for (int i = 0; i < params.size(); i++) {
                canonicalizedQueryString.append("&").append(params.get(i)[0]).append("=")
                        .append(params.get(i)[1]);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getClass().getName() + String.format("(%s)", e.getMessage()));
        }
        return canonicalizedQueryString.toString().substring(1);
    }

    private Map<String, List<String>> fillMultiValueMap(Map<String, String> singleValueMap) {
        // Wraps each value in a one-element mutable list and skips entries whose value is null. A
        // null map returns null.
        if (singleValueMap != null) {
            Map<String, List<String>> result = new HashMap<>();
            singleValueMap.forEach((itemKey, itemValue) -> {
                if (itemValue != null) {
                    List<String> values = new ArrayList<>();
                    values.add(itemValue);
                    result.put(itemKey, values);
                }
            });
            return result;
        }
        return null;
    }

    private void fillCommonHeaders(Map<String, List<String>> headers) {
        // Added before signing, so these headers are part of what CmpSignature sees. They replace
        // any caller header with exactly the same key, because HashMap keys are case-sensitive.
        headers.put("x-acs-caller-ip", Arrays.asList(localIp));
        headers.put("x-acs-caller-sdk-language", Arrays.asList("java"));
        headers.put("x-acs-caller-sdk-version", Arrays.asList(SDK_VERSION));
        headers.put("x-acs-caller-sdk-source", Arrays.asList(sdkSource));
        headers.put("X-cmp-version", Arrays.asList(getCmpVersion()));
        headers.put("Content-type", Arrays.asList("application/json;charset=UTF-8"));
    }

    /**
     * 分装HttpRequest 请求
     *
     * @param endpoint 接口访问规则的endpoint
     * @param request  接口访问时传入的客户端请求
     * @return Http 请求
     */
    public HttpRequestBase buildHttpRequest(String endpoint, CmpCommonRequest request) {
        // Runs before the try, so its exceptions are not wrapped here. On success it records the
        // invoke info used in later error messages.
        checkBeforeRequest(endpoint, request);
        try {
            HttpMethod method = request.getMethod();
            String uri = request.getUri();
            String uriPrefix = request.getUriPrefix();
            // getHeadParameters must return a map. A null result leaves headers null, and
            // fillCommonHeaders then throws, which the Throwable handler wraps.
            Map<String, List<String>> headers = fillMultiValueMap(request.getHeadParameters());
            fillCommonHeaders(headers);
            Map<String, List<String>> queryParams = fillMultiValueMap(request.getQueryParameters());
            // An empty body map is treated as null, so the signer receives null and no entity is
            // created.
            Map<String, Object> bodyParameters = (request.getBodyParameters() != null && !request.getBodyParameters().isEmpty()) ? request.getBodyParameters() : null;
            // Gives the signed path a leading and a trailing slash: "api/v1" becomes "api/v1/" and
            // then "/api/v1/". An empty string after trimming becomes "/".
            String uriForSignature = uri.trim();
            if (StringUtils.isEmpty(uriForSignature)) {
                uriForSignature = "/";
            }
            if (!uriForSignature.endsWith("/")) {
                uriForSignature = uriForSignature + "/";
            }
            if (!uriForSignature.startsWith("/")) {
                uriForSignature = "/" + uriForSignature;
            }
            CmpSignature signatureGenerator = new CmpSignature(method.name(), uriForSignature, headers, queryParams, bodyParameters);
            // Signing happens while headers is still a plain map, and the loop further down copies
            // that map onto the request. Anything the signer puts into the map therefore reaches
            // the request.
            signatureGenerator.signature(request.getSecretName(), request.getSecretKey());

            StringEntity requestEntity = null;
            if (bodyParameters != null) {
                String requestBody = JSONObject.toJSONString(bodyParameters);
                requestEntity = new StringEntity(requestBody, Charset.forName("utf-8"));
            }
            String url = generateUrl(endpoint, uriPrefix, uri, queryParams);
            HttpRequestBase httpRequest = null;
            // GET and DELETE never carry a body, even when body parameters were given. Any method
            // constant other than GET, DELETE or PUT is sent as POST.
            switch (method) {
                case GET:
                    httpRequest = new HttpGet(url);
                    break;
                case DELETE:
                    httpRequest = new HttpDelete(url);
                    break;
                case PUT:
                    HttpPut httpPut = new HttpPut(url);
                    if (requestEntity != null) {
                        httpPut.setEntity(requestEntity);
                    }
                    httpRequest = httpPut;
                    break;
                default:
                    HttpPost httpPost = new HttpPost(url);
                    if (requestEntity != null) {
                        httpPost.setEntity(requestEntity);
                    }
                    httpRequest = httpPost;
                    break;
            }
            if (headers != null && !headers.isEmpty()) {
                // Each value in a header's list is added as its own header line under the same
                // name.
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    List<String> values = entry.getValue();
                    if (values != null) {
                        for (String value : values) {
                            httpRequest.addHeader(entry.getKey(), value);
                        }
                    }
                }
            }
            return httpRequest;
        } catch (Throwable e) {
            // Wraps any failure with the prefix and the recorded invoke info. When called through
            // invokeApi, the message gets the prefix and the info a second time.
            throw new RuntimeException(CMP_CLIENT_ERROR_PREFIX + e.getMessage() + ", " + getInvokeInfo());
        }
    }

    private String generateUrl(String endpoint, String uriPrefix, String uri, Map<String, List<String>> queryParameters) {
        String url = endpoint.trim();
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        if (StringUtils.isNotEmpty(uriPrefix)) {
            uriPrefix = uriPrefix.trim();
            uriPrefix = uriPrefix.startsWith("/") ? uriPrefix.substring(1) : uriPrefix;
            url = url + uriPrefix;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        if (StringUtils.isNotEmpty(uri)) {
            uri = uri.trim();
            uri = uri.startsWith("/") ? uri.substring(1) : uri;
            url = url + uri;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        // The query string uses the same sorted, percent-encoded form that canonicalized produces.
        if (queryParameters != null && !queryParameters.isEmpty()) {
            List<Object[]> normalizedParams = normalizeParams(queryParameters);
            String canonicalizedString = canonicalized(normalizedParams);
            if (StringUtils.isNotEmpty(canonicalizedString)) {
                url = url + "?" + canonicalizedString;
            }
        }
        // Writes the full URL, including the query string, to standard output on every request.
        System.out.println(url);
        return url;
    }

    /**
     * 调用CMP API
     *
     * @param endpoint CMP服务端地址
     * @param request  请求
     * @return 云端返回的结果和 httpStatus
     */
    public CmpCommonResponse invokeApi(String endpoint, CmpCommonRequest request) {
        // A non-2xx status does not throw; it comes back in the response with its httpStatus. Only
        // build, transport or parse failures become RuntimeException.
        try {
            HttpRequestBase httpRequest = buildHttpRequest(endpoint, request);
            return getResult(httpRequest);
        } catch (Throwable e) {
            throw new RuntimeException(CMP_CLIENT_ERROR_PREFIX + e.getMessage() + ", " + getInvokeInfo());
        }
    }

    private void checkBeforeRequest(String endpoint, CmpCommonRequest request) {
        // Checks run in order: endpoint, sdkSource, then uri. The first one that fails decides the
        // message.
        if (StringUtils.isBlank(endpoint)) {
            throw new RuntimeException(CMP_CLIENT_ERROR_PREFIX + "You should set cmp endpoint(e.g. http://cmp_dns_domain)");
        }
        if (StringUtils.isBlank(sdkSource)) {
            throw new RuntimeException(CMP_CLIENT_ERROR_PREFIX + "You should call 'ASClient->setSdkSource' method to identify yourself for asapi");
        }
        if (StringUtils.isBlank(request.getUri())) {
            throw new RuntimeException(CMP_CLIENT_ERROR_PREFIX + "You should set uri/uriPattern+pathParameters in request parameters");
        }
        // Recorded only after all checks pass, so a failed check leaves the previous call's info
        // in place.
        setInvokeInfo("CMP", request.getApiName(), getCmpVersion());
    }

    /**
     * Per instance and overwritten by each validated request. It is null until the first request
     * passes checkBeforeRequest.
     */
    private String invokeInfo;

    private void setInvokeInfo(String product, String action, String version) {
        // Example result: "invoke api info【CMP::ListItems::2022-05-31】."
        invokeInfo = String.format("invoke api info【%s::%s::%s】.", product, action, version);
    }

    private String getInvokeInfo() {
        return invokeInfo;
    }

    /**
     * 设置sdk使用方简称，用于标识SDK的使用方
     *
     * @param sdkSource sdk使用方应用简称
     */
    public void setSdkSource(String sdkSource) {
        this.sdkSource = sdkSource;
    }

    /**
     * 获取CMP版本号
     */
    public String getCmpVersion() {
        // Uses isEmpty, not isBlank, so a whitespace-only version is returned and sent unchanged.
        if (StringUtils.isEmpty(this.cmpVersion)) {
            return CMP_VERSION_DEFAULT;
        }
        return this.cmpVersion;
    }

    /**
     * 设置CMP版本号
     */
    public void setCmpVersion(String cmpVersion) {
        this.cmpVersion = cmpVersion;
    }

    /**
     * 返回Cloud对象, Cloud对象维护了全局Sdk环境配置
     *
     * @return Cloud对象
     */
    public static Cloud getCloud() {
        return cloud;
    }

    /**
     * 设置Cloud对象, Cloud对象维护了全局Sdk环境配置
     */
    public static void setCloud(Cloud cloud) {
        // Static, so the change reaches every instance, and it takes effect on each one's next
        // request.
        CmpClient.cloud = cloud;
    }

}
