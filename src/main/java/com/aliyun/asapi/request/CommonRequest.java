/*
 * Builds and signs one API call, then turns it into either a blocking Apache HttpUriRequest or an
 * AsyncHttpClient BoundRequestBuilder. Callers set credentials, product, action, version, region
 * and parameters, optionally merge in ClientProfile defaults with fillRequestUseProfile, and can
 * validate with checkRequest. Both getHttpRequest and getBoundRequestBuilder first run
 * signature(). That step adds the system parameters to the body, normalizes keys, lets the
 * signature composer refresh parameters, hashes the payload into a header, composes the string to
 * sign, replaces endpoint with the full URL including query parameters, and signs. The JSON body
 * is serialized once and cached in content, so the bytes that are hashed are also the bytes that
 * are sent.
 */
package com.aliyun.asapi.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.asapi.HttpMethod;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.http.DefaultHttpClient;
import com.aliyun.asapi.profile.ClientProfile;
import com.aliyun.asapi.sign.SignInfo;
import com.aliyun.asapi.sign.Signer;
import com.aliyun.asapi.sign.composer.ISignatureComposer;
import com.aliyun.asapi.sign.composer.RpcSignatureComposer;
import com.aliyun.asapi.util.StringUtil;
import com.aliyun.asapi.util.UserAgentUtil;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;

/**
 * Common request for (action/api)
 * <pre>
 *     CommonRequest实现对API请求抽象，用户也可继承该类实现自己的自定义请求，
 *          signatureComposer默认会使用RpcSignatureComposer,
 *          httpMethod默认使用POST，用户可以用setHttpMethod方法修改。
 * </pre>
 */
public class CommonRequest implements SyncRequest, AsyncRequest {

    public final static String ACCESSKEY_ID = "AccessKeyId";
    public final static String ACCESSKEY_SECRET = "AccessKeySecret";
    public final static String SECURITY_TOKEN = "SecurityToken";

    public final static String SIGNATURE_METHOD = "SignatureMethod";


    public final static String PRODUCT = "Product";
    public final static String ACTION = "Action";
    public final static String VERSION = "Version";
    public final static String REGION_ID = "RegionId";

    /**
     * An access key id that starts with this prefix marks STS credentials, and checkRequest then
     * requires a SecurityToken.
     */
    public final static String STS_ACCESSKEY_PREFIX = "STS.";

    // ACS3_SIGNATURE_BODY_HASH header name
    public final static String ACS3_SIGNATURE_BODY_HASH = "x-acs-content-sha256";

    /**
     * 签名组装器，为null时使用RpcSignatureComposer
     */
    public ISignatureComposer signatureComposer = null;

    /**
     * Body map into which putDefaultParams writes the system parameters. The signature composer
     * reads it through getBodyParams and getUrlParams.
     */
    private final Map<String, Object> bodyParameters = new HashMap<>();

    private final Map<String, String> headParameters = new HashMap<>();

    /**
     * Filled only by callers here. Which of these values reach the URL is decided by the signature
     * composer.
     */
    private final Map<String, String> queryParameters = new HashMap<>();

    /**
     * url path中包含的参数。
     */
    private final Map<String, String> pathParameters = new HashMap<>();
    /**
     * 默认httpMethod为POST。
     */
    private HttpMethod httpMethod = HttpMethod.POST;

    /**
     * signer在rpc风格构建string to sign时需要使用
     */
    private Signer signer = Signer.getDefault();

    private String product = null;

    private String action = null;

    private String version = null;

    // -- 每次请求后生成的签名相关的信息
    private final SignInfo signInfo = new SignInfo();

    /**
     * endpoint请求地址
     */
    private String endpoint;

    /**
     * sdk source
     */
    private String sdkSource;

    private String regionId = null;

    private String accessKeyId = null;

    private String accessKeySecret = null;

    private String securityToken = null;

    /**
     * Defaults to true. When true, signature() rewrites every body key through
     * StringUtil.upperFirst before signing.
     */
    private boolean isFormat = true;

    /**
     * 当接口返回的内容是数据流时，允许设置该值为true
     */
    private boolean isStreamResponse = false;

    /**
     * LinkedHashMap keeps insertion order, so resolveAgent emits agents in the order they were
     * appended.
     */
    private final Map<String, String> userAgents = new LinkedHashMap<>();


    /**
     * httpClient request config need for set timeout
     */
    private int connectionRequestTimeout;
    /**
     * Read by parseToHttpRequest, where a value of 0 or less falls back to the profile. The async
     * path uses only socketTimeout.
     */
    private int connectTimeout;
    private int socketTimeout;

    /**
     * 避免getJsonByteData生成多次byte[]，做一次内存缓存。
     */
    private byte[] content = null;

    /**
     * Only stored and returned here. Nothing in this class reads it.
     */
    private UserAgentUtil userAgentConfig;

    /**
     * Only stored and returned here. Signing does not read this field.
     */
    private long timestamp;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    /**
     * Returns the signer's name, which putDefaultParams sends as the SignatureMethod body
     * parameter.
     */
    public String getSignatureMethod() {
        return getSigner().getSignerName();
    }

    public String getSysVersion() {
        return version;
    }

    public void setSysVersion(String version) {
        this.version = version;
    }

    public String getSysProduct() {
        return product;
    }

    public void setSysProduct(String product) {
        this.product = product;
    }

    public String getSysAction() {
        return action;
    }

    public void setSysAction(String action) {
        this.action = action;
    }


    public boolean isStreamResponse() {
        return isStreamResponse;
    }

    public void setStreamResponse(boolean streamResponse) {
        isStreamResponse = streamResponse;
    }

    public String getSysRegionId() {
        return regionId;
    }

    public void setSysRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * Null names or values are dropped, and a repeated name overwrites the earlier value.
     */
    public void putBodyParameter(String name, Object value) {
        if (null != name && null != value) {
            bodyParameters.put(name, value);
        }
    }

    public void putBodyParameters(Map<String, Object> parameters) {
        if (null != parameters) {
            bodyParameters.putAll(parameters);
        }
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public void putQueryParameter(String name, String value) {
        if (null != name && null != value) {
            queryParameters.put(name, value);
        }
    }

    public void putQueryParameters(Map<String, String> queries) {
        if (null != queries) {
            queryParameters.putAll(queries);
        }
    }

    public void putHeadParameter(String name, String value) {
        if (null != name && null != value) {
            headParameters.put(name, value);
        }
    }

    public void putHeadParameters(Map<String, String> headers) {
        if (null != headers) {
            headParameters.putAll(headers);
        }
    }

    /**
     * Lazily restores the default signer if setSigner(null) was called, so hashing and signing
     * never see a null signer.
     */
    public Signer getSigner() {
        if(signer == null){
            this.signer = Signer.getDefault();
        }
        return signer;
    }

    public void setSigner(Signer signer) {
        this.signer = signer;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public Map<String, Object> getBodyParameters() {
        return bodyParameters;
    }

    public Map<String, String> getHeadParameters() {
        return headParameters;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void fillRequestUseProfile(ClientProfile clientProfile) {
        // Reading the region first means a null profile fails here with a NullPointerException.
        String clientProfileRegion = clientProfile.getRegionId();
        if (StringUtils.isBlank(this.getSysRegionId()) && StringUtils.isNotBlank(clientProfileRegion)) {
            // 仅request中region为空时可使用
            this.setSysRegionId(clientProfileRegion);
            // The profile region is also written straight into the body. putDefaultParams later
            // writes the same value again under RegionId.
            this.bodyParameters.put(REGION_ID, clientProfileRegion);
        }


        // custom sdkSource if not set
        String clientProfileSource = clientProfile.getSdkSource();
        if (StringUtils.isBlank(this.getSdkSource()) && StringUtils.isNotBlank(clientProfileSource)) {
            this.setSdkSource(clientProfileSource);
        }

        // default endpoint
        String clientProfileEndpoint = clientProfile.getEndpoint();
        // Each profile default (region, sdkSource, endpoint) fills in only where the request value
        // is blank, so values set on the request win.
        if (StringUtils.isBlank(this.getEndpoint()) && StringUtils.isNotBlank(clientProfileEndpoint)) {
            this.setEndpoint(clientProfileEndpoint);
        }

        // compute isFormat
        boolean isPrettyReturn = clientProfile.isFormat();
        // This can only turn formatting on. A request with isFormat false still gets true if the
        // profile says so, and a true value is never switched off here.
        if (this.isFormat || isPrettyReturn) {
            // request/profile其中任何一个为true，则设为true
            this.setFormat(true);
        }
    }


    public String getEndpoint() {
        return endpoint;
    }

    public String getUri() {
        try {
            URL url = new URL(endpoint);
            return url.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return "/";
        }
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getSdkSource() {
        return sdkSource;
    }

    public void setSdkSource(String sdkSource) {
        this.sdkSource = sdkSource;
    }


    /**
     * A repeated key replaces its value but keeps its original position in the LinkedHashMap.
     */
    public void appendUserAgent(String key, String value) {
        userAgents.put(key, value);
    }

    public boolean isFormat() {
        return isFormat;
    }

    public void setFormat(boolean format) {
        isFormat = format;
    }

    public byte[] getContent() {
        return content;
    }

    public Map<String, String> getPathParameters() {
        return pathParameters;
    }

    /**
     * Example: appending ("app","1.0") and then ("env","x") gives " app/1.0 env/x", with a leading
     * space before each pair. No agents give "".
     */
    public String resolveAgent() {
        // 将用户设置的agent拼接为 " key/value" 格式
        StringBuilder agents = new StringBuilder();
        for (Map.Entry<String, String> entry : userAgents.entrySet()) {
            agents.append(" ");
            agents.append(entry.getKey());
            agents.append("/");
            agents.append(entry.getValue());
        }
        return agents.toString();
    }

    /**
     * 1-检查认证信息的合法性（如STS认证时，需要指定token ；ak，product等异常）
     *
     * @throws ASClientException
     */
    public void checkRequest() throws ASClientException {
        // Checks run in a fixed order and the first failure throws, so only one missing field is
        // reported per call: endpoint, sdkSource, key id, secret, product, action, version,
        // region, then the STS token.
        if (StringUtils.isBlank(endpoint)) {
            throw new ASClientException("AsapiSDK.ParamsException", "You should set asapi endpoint at request or profile");
        }
        if (StringUtils.isBlank(getSdkSource())) {
            throw new ASClientException("AsapiSDK.ParamsException", "You should call 'request->setSdkSource' or 'profile->setSdkSource'  method to identify yourself for asapi");
        }

        if (StringUtils.isBlank(getAccessKeyId())) {
            throw new ASClientException("AsapiSDK.ParamsException", "You should set AccessKeyId in request parameters");
        }
        if (StringUtils.isBlank(getAccessKeySecret())) {
            throw new ASClientException("AsapiSDK.ParamsException", "You should set AccessKeySecret in request parameters");
        }

        if (StringUtils.isBlank(getSysProduct())) {
            throw new ASClientException("AsapiSDK.ParamsException", "You should set Product in request parameters");
        }
        if (StringUtils.isBlank(getSysAction())) {
            throw new ASClientException("AsapiSDK.ParamsException", "You should set Action in request parameters");
        }

        if (StringUtils.isBlank(getSysVersion())) {
            throw new ASClientException("AsapiSDK.ParamsException", "You should set Version in request parameters");
        }
        if (StringUtils.isBlank(getSysRegionId())) {
            throw new ASClientException("AsapiSDK.ParamsException", "You should set RegionId in request parameters");
        }

        // Example: an AccessKeyId of "STS.abc" with a blank SecurityToken fails here. A key id
        // without that prefix needs no token.
        if (getAccessKeyId().startsWith(STS_ACCESSKEY_PREFIX) && StringUtils.isBlank(getSecurityToken())) {
            // 使用token，但没有传递token
            throw new ASClientException("AsapiSDK.ParamsException", "You should set SecurityToken in request parameters");
        }

    }

    /**
     * 默认系统参数。
     */
    private void putDefaultParams() {
        // SecurityToken is added only when it is non-null. The other values are written even when
        // null, since HashMap accepts null values.
        Optional.ofNullable(getSecurityToken()).ifPresent(s -> this.bodyParameters.put(SECURITY_TOKEN, s));
        bodyParameters.put(ACCESSKEY_ID, getAccessKeyId());
        bodyParameters.put(REGION_ID, getSysRegionId());
        bodyParameters.put(PRODUCT, getSysProduct());
        bodyParameters.put(ACTION, getSysAction());
        bodyParameters.put(VERSION, getSysVersion());
        bodyParameters.put(SIGNATURE_METHOD, getSignatureMethod());
    }

    /**
     * For a request with content, the request payload hash is put into the head parameters;
     * otherwise the hash of an empty payload is used.
     * @throws ASClientException
     */
    private void putHashedRequestPayload() throws ASClientException {
        // Both branches produce a hex string of the signer's hash, either of the cached JSON body
        // or of an empty byte array, and store it under x-acs-content-sha256.
        String hashedRequestPayload;
        if (getHttpMethod().hasContent()) {
            try {
                // Calling getJsonByteData here fixes the cached body. Body changes made after this
                // point are neither hashed nor sent.
                hashedRequestPayload = StringUtil.hexEncode(getSigner().hash(getJsonByteData()));
            } catch (NoSuchAlgorithmException e) {
                throw new ASClientException("AsapiSDK.NoSuchAlgorithmException", e.getMessage(), e);
            }
        } else {
            try {
                hashedRequestPayload = StringUtil.hexEncode(getSigner().hash("".getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                throw new ASClientException("AsapiSDK.NoSuchAlgorithmException", e.getMessage(), e);
            }
        }
        putHeadParameter(ACS3_SIGNATURE_BODY_HASH, hashedRequestPayload);
    }


    /**
     * The steps depend on their order. Parameters and key casing must be final before the composer
     * refreshes them, the body hash header must exist before the string to sign is built, and the
     * URL is composed before sign() runs.
     */
    private void signature() throws ASClientException {
        /**
         * 1-put default parameters in bodyParameters
         */
        putDefaultParams();
        if (this.userAgents.size() > 0) {
            // The header name used here is "User_Agent", with an underscore, and its value is the
            // space-separated list built by resolveAgent.
            this.headParameters.put("User_Agent", resolveAgent());
        }
        // if need covert to pretty
        if (isFormat) {
            Map<String, Object> formattedParams = new HashMap<>();
            // The keys are copied to an array before the map is cleared. Two keys that normalize
            // to the same name collapse into one, and which value survives depends on HashMap
            // iteration order.
            String[] reqParamKeys = bodyParameters.keySet().toArray(new String[]{});
            for (String key : reqParamKeys) {
                formattedParams.put(StringUtil.upperFirst(key), bodyParameters.get(key));
            }
            bodyParameters.clear();
            putBodyParameters(formattedParams);
        }
        /**
         * 2-refresh the sign parameters
         */
        getSignatureComposer().refreshSignParameters(this);

        /**
         * 3-add acs3 body hash
         */
        putHashedRequestPayload();

        /**
         * 4-get sign url and do sign
         */
        setStrToSign(getSignatureComposer().composeStringToSign(this));
        // compose the endpoint
        this.endpoint = composeUrl();

        // 完成签名
        getSignatureComposer().sign(this);
    }

    /**
     * create async HttpRequest for async request invoker: net based http client
     *
     * @param asyncHttpClient the final method will call <code>asyncHttpClient.prepare</code> to implement
     * @param clientProfile   the client Profile for config
     * @throws ASClientException
     */
    @Override
    public BoundRequestBuilder getBoundRequestBuilder(AsyncHttpClient asyncHttpClient, ClientProfile clientProfile) throws ASClientException {
        // Signing runs first, so getEndpoint() below already contains the composed query string.
        signature();

        BoundRequestBuilder httpRequest = asyncHttpClient.prepare(getHttpMethod().name().toUpperCase(), getEndpoint());
        //构造超时时间
        if (getSocketTimeout() > 0) {
            // Only a positive socketTimeout is applied, as the whole-request timeout. The connect
            // timeouts and the profile's timeouts are not used on this path.
            httpRequest.setRequestTimeout(this.socketTimeout);
        }

        // Passing false turns off Netty's header name and value validation for these headers.
        DefaultHttpHeaders defaultHttpHeaders = new DefaultHttpHeaders(false);

        // The body sent here is the cached getJsonByteData that was hashed and signed.
        if (getHttpMethod().hasContent()) {

            //设置请求body
            httpRequest.setBody(getJsonByteData());
            // Content-type is added to headParameters after signature() has finished, so it is
            // added after signing rather than before.
            getHeadParameters().put("Content-type", "application/json;charset=UTF-8");
        }
        // 不使用压缩传输
        defaultHttpHeaders.add("Accept-Encoding", "identity");
        for (Map.Entry<String, String> entry : getHeadParameters().entrySet()) {
            // 忽略content-length
            if ("Content-Length".equalsIgnoreCase(entry.getKey())) {
                // Content-Length is skipped so that the HTTP client computes it from the actual
                // body.
                continue;
            }
            defaultHttpHeaders.add(entry.getKey(), entry.getValue());
        }

        //设置请求头
        httpRequest.setHeaders(defaultHttpHeaders);

        return httpRequest;
    }

    /**
     * Use for parsing request to httpUri request.
     */
    public HttpUriRequest parseToHttpRequest(ClientProfile clientProfile) throws ASClientException {
        // 设置httpEntity
        RequestBuilder requestBuilder = RequestBuilder.create(getHttpMethod().name());
        // This uses endpoint as it is, so it must run after signature() has replaced it with the
        // composed URL, as getHttpRequest does.
        requestBuilder.setUri(this.endpoint);

        // 仅对有content的方法设置BodyContent
        HttpMethod httpMethod = getHttpMethod();
        if (httpMethod.hasContent()) {
            EntityBuilder entityBuilder = EntityBuilder.create();
            entityBuilder.setContentType(ContentType.parse("application/json;charset=UTF-8"));
            // These are the same cached bytes that were hashed during signing.
            entityBuilder.setBinary(getJsonByteData());
            requestBuilder.setEntity(entityBuilder.build());
        }

        // 对requestBuilder设置HeaderContent
        for (Map.Entry<String, String> entry : this.getHeadParameters().entrySet()) {
            // 忽略header中之前设置的content-length
            if ("Content-Length".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        // 设置超时时间
        // 优先使用request设置的超时时间，如果没有设置的话，再用profile配置的
        final int connectionRequestTimeout = getConnectionRequestTimeout() > 0 ? getConnectionRequestTimeout() :
                clientProfile.getConnectionRequestTimeout();
        // The request value wins when it is positive. Example: a request socketTimeout of 0 with a
        // profile value of 5000 gives 5000.
        final int connectTimeout = getConnectTimeout() > 0 ? getConnectTimeout() : clientProfile.getConnectTimeout();
        final int socketTimeout = getSocketTimeout() > 0 ? getSocketTimeout() : clientProfile.getSocketTimeout();

        RequestConfig
                reqConf = DefaultHttpClient.getRequestConfig(clientProfile);
        // Only the proxy is taken from the profile-derived config. The three timeouts come from
        // the request-or-profile choice above.
        RequestConfig requestConfig = RequestConfig.custom()
                .setProxy(reqConf.getProxy()).setConnectionRequestTimeout(connectionRequestTimeout)
                .setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout).build();
        requestBuilder.setConfig(requestConfig);

        return requestBuilder.build();
    }

    /**
     * For POST/PUT method , then need support content of HttpEntity
     *
     * @param clientProfile
     * @return
     * @throws ASClientException
     */
    @Override
    public HttpUriRequest getHttpRequest(ClientProfile clientProfile) throws ASClientException {
        // Signing must complete first: it fills the headers and rewrites endpoint, and
        // parseToHttpRequest relies on both.
        signature();

        return parseToHttpRequest(clientProfile);

    }

    /**
     * body parameters as a json string entity
     *
     * @return
     */
    public StringEntity getJsonStringEntity() {
        // Built from the raw bodyParameters map and not cached, unlike getJsonByteData, which
        // serializes the composer's getBodyParams view.
        JSONObject params = new JSONObject();
        for (Map.Entry<String, Object> entry : getBodyParameters().entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        return new StringEntity(params.toJSONString(), StandardCharsets.UTF_8);
    }

    /**
     * the json bytes data
     *
     * @return json bytes data
     */
    public byte[] getJsonByteData() {
        // Returns the cached bytes once they exist. Later changes to the body parameters do not
        // change what is returned.
        if (null != content) {
            return content;
        }
        content = JSON.toJSONString(getSignatureComposer().getBodyParams(this)).getBytes(StandardCharsets.UTF_8);
        return content;
    }


    public String composeUrl() throws ASClientException {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getEndpoint());
        String urlParams = getSignatureComposer().getUrlParams(this);
        // 如果没有参数的话，则不带/?
        if (-1 == urlBuilder.indexOf("?") && StringUtils.isNotBlank(urlParams)) {
            urlBuilder.append("/?");
        }

        urlBuilder.append(urlParams);
        return urlBuilder.toString();
    }

    // ============ for sign info
    public String getStrToSign() {
        return signInfo.getStrToSign();
    }

    /**
     * Holds the string to sign, the signed headers and the canonical request that the composer
     * records during each signature() run.
     */
    public SignInfo getSignInfo() {
        return signInfo;
    }

    public void setStrToSign(String strToSign) {
        signInfo.setStrToSign(strToSign);
    }

    public String getSignedHeaders() {
        return signInfo.getSignedHeaders();
    }

    public String getCanonicalRequest() {
        return signInfo.getCanonicalRequest();
    }

    public void setSignedHeaders(String signedHeaders) {
        signInfo.setSignedHeaders(signedHeaders);
    }

    public void setCanonicalRequest(String canonicalRequest) {
        signInfo.setCanonicalRequest(canonicalRequest);
    }

    public void setSignatureComposer(ISignatureComposer signatureComposer) {
        this.signatureComposer = signatureComposer;
    }

    /**
     * 如果没有设定签名组装器，则使用Rpc标准签名风格进行签名
     *
     * @return {@link RpcSignatureComposer}
     */
    public ISignatureComposer getSignatureComposer() {
        // Created lazily on first use and then kept, so later calls reuse the same
        // RpcSignatureComposer instance.
        if (null == signatureComposer) {
            signatureComposer = new RpcSignatureComposer();
        }
        return signatureComposer;
    }

    public UserAgentUtil getUserAgentConfig() {
        return userAgentConfig;
    }

    public void setUserAgentConfig(UserAgentUtil userAgentConfig) {
        this.userAgentConfig = userAgentConfig;
    }
}
