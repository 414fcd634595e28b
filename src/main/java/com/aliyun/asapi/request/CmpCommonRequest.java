/*
 * Holds the parts of one call to a CMP-style API: the secretName/secretKey pair, the HTTP method,
 * a URI prefix that defaults to "/openapi", either a fixed uri or a bracketed uri pattern with
 * path parameters, query, body and header maps, and an optional raw byte body. Callers fill it
 * through setters and the put* methods, which drop null names or values. getUri resolves the
 * pattern lazily, only when no fixed uri has been set. The prefix is kept apart from the uri, so
 * whoever builds the final URL has to join the two.
 */
package com.aliyun.asapi.request;

import com.aliyun.asapi.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * this request is used for APIS project.
 */
public class CmpCommonRequest {

    public static final String HEADER_X_CMP_REQUESTID = "X-cmp-requestid";


    /**
     * Each of the three constructors assigns this prefix, so getUriPrefix returns "/openapi" until
     * setUriPrefix changes it.
     */
    public static final String URI_PREFIX_DEFAULT = "/openapi";
    /**
     * 需要开通CMP 权限的子账号AK name
     */
    private String secretName;

    /**
     * 需要开通CMP 权限的子账号AK name对应的secretKey
     */
    private String secretKey;


    /**
     * secretName, secretKey, uri and method stay null here and must be set before the request can
     * be used.
     */
    public CmpCommonRequest() {
        this.uriPrefix = URI_PREFIX_DEFAULT;
    }

    public CmpCommonRequest(String secretName, String secretKey) {
        this.secretName = secretName;
        this.secretKey = secretKey;
        this.uriPrefix = URI_PREFIX_DEFAULT;

    }

    /**
     * A uri given here takes precedence over any later uriPattern, because getUri only falls back
     * to the pattern when uri is empty.
     */
    public CmpCommonRequest(String secretName, String secretKey, String uri, HttpMethod method) {
        this.secretName = secretName;
        this.secretKey = secretKey;
        this.uri = uri;
        this.uriPrefix = URI_PREFIX_DEFAULT;
        this.method = method;
    }

    /**
     * The query, body and header maps are final and their getters return the live maps, so a
     * caller can also edit them directly without going through the null-filtering put* methods.
     */
    private final Map<String, String> queryParameters = new HashMap<>();

    private final Map<String, Object> bodyParameters = new HashMap<>();

    private final Map<String, String> headParameters = new HashMap<>();

    /**
     * url中包含的path参数。
     */
    private Map<String, String> pathParameters = new HashMap<>();

    /**
     * uri的pattern，如：/acs/ecs/repairMode/[id]. 其中[id]会被pathParameters中对应的值替换。
     */
    private String uriPattern = null;

    /**
     * uri前缀，默认为/openapi
     */
    private String uriPrefix;
    private String uri;

    /**
     * Raw body bytes, held separately from bodyParameters. Nothing in this class combines the two.
     */
    private byte[] httpContent = null;

    private String apiName;
    private HttpMethod method;

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public Map<String, Object> getBodyParameters() {
        return bodyParameters;
    }

    public Map<String, String> getHeadParameters() {
        return headParameters;
    }

    public Map<String, String> getPathParameters() {
        return pathParameters;
    }

    /**
     * Replaces the whole map rather than merging into it. It must not be null while a uriPattern
     * is in use, since getUri iterates over it.
     */
    public void setPathParameters(Map<String, String> pathParameters) {
        this.pathParameters = pathParameters;
    }


    public String getUriPattern() {
        return uriPattern;
    }

    public void setUriPattern(String uriPattern) {
        this.uriPattern = uriPattern;
    }

    public byte[] getHttpContent() {
        return httpContent;
    }

    public void setHttpContent(byte[] httpContent) {
        this.httpContent = httpContent;
    }

    /**
     * Null names or values are silently ignored, and a repeated name overwrites the earlier value.
     */
    public void putQueryParameter(String name, String value) {
        if (null != queryParameters && null != name && null != value) {
            queryParameters.put(name, value);
        }
    }

    public void putQueryParameters(Map<String, String> parameters) {
        if (null != queryParameters && null != parameters) {
            queryParameters.putAll(parameters);
        }
    }


    public void putBodyParameter(String name, Object value) {
        if (null != bodyParameters && null != name && null != value) {
            bodyParameters.put(name, value);
        }
    }

    /**
     * Unlike putBodyParameter, putAll copies the entries as they are, so null values inside the
     * passed map do reach bodyParameters.
     */
    public void putBodyParameters(Map<String, Object> parameters) {
        if (null != bodyParameters && null != parameters) {
            bodyParameters.putAll(parameters);
        }
    }

    public void putHeadParameter(String name, String value) {
        if (null != headParameters && null != name && null != value) {
            headParameters.put(name, value);
        }
    }

    public void putHeadParameters(Map<String, String> headers) {
        if (null != headParameters && null != headers) {
            headParameters.putAll(headers);
        }
    }

    public String getUri() {
        // Example: with uri null, uriPattern "/acs/ecs/repairMode/[id]" and pathParameters
        // {id=i-1}, this returns "/acs/ecs/repairMode/i-1". A non-empty uri wins outright, and if
        // both are empty the null or empty uri is returned.
        if (StringUtils.isEmpty(this.uri) && StringUtils.isNotEmpty(this.uriPattern)) {
            return replaceOccupiedParameters(uriPattern, pathParameters);
        }
        return this.uri;
    }

    /**
     * Every occurrence of each "[key]" is replaced, because String.replace substitutes all
     * matches. Placeholders with no matching key stay in the result literally, and a null value in
     * the map makes replace throw.
     */
    private String replaceOccupiedParameters(String url, Map<String, String> paths) {
        String result = url;
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String target = "[" + key + "]";
            result = result.replace(target, value);
        }
        return result;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public String getSecretName() {
        return secretName;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * The prefix is not prepended by getUri. Callers must join getUriPrefix() and getUri()
     * themselves.
     */
    public String getUriPrefix() {
        return uriPrefix;
    }

    public void setUriPrefix(String uriPrefix) {
        this.uriPrefix = uriPrefix;
    }

    public void setSecretName(String secretName) {
        this.secretName = secretName;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
