/*
 * Formats one client call into a single line of fields joined by "||". The record is built from
 * the request, the sent HTTP request, the response and an exception; any of these except the
 * request may be absent. buildLogInfo4Debug emits the full record in DEFAULT_LOG_FORMAT order, and
 * buildLogInfo4Exception a shorter one: trace id, product, version, api, signing details and
 * error. Both choose the error and trace id the same way and append a separator after every field,
 * the last included, so a record ends in "||". The signing field packs method, URL and SignInfo
 * parts joined by "|".
 */
package com.aliyun.asapi.log;

import com.alibaba.fastjson.JSON;
import com.aliyun.asapi.client.AbstractASClient;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;
import com.aliyun.asapi.sign.SignInfo;
import com.aliyun.asapi.util.DateUtil;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

public class LogUtil {

    /**
     * Nothing in this class reads this string; buildLogInfo4Debug appends its fields in this order
     * by hand, so the two must be changed together.
     */
    public static final String DEFAULT_LOG_FORMAT = "{EagleEyeTraceId}||{time}||{LocalIp}||{SdkSource}||{product}||{version}||{api}" +
        "||{method}||{url}||{httpCode}||{cost}||{serverCost}||{headers}||{Query}||{Body}" +
        "||{SignInfo}||{Response}||{Exception}";
    private static final String FIELD_SEPARATOR = "||";
    private static final String SIGN_SEPARATOR = "|";

    private CommonRequest request;
    private HttpUriRequest httpRequest;
    private CommonResponse result;
    private ASClientException exception;

    public LogUtil(CommonRequest request, HttpUriRequest httpRequest, CommonResponse result, ASClientException exception) {
        this.request = request;
        this.httpRequest = httpRequest;
        this.result = result;
        this.exception = exception;
    }

    /**
     * Leaves exception null, so the error field can come only from result.getException().
     */
    public LogUtil(CommonRequest request, HttpUriRequest httpRequest, CommonResponse result) {
        this.request = request;
        this.httpRequest = httpRequest;
        this.result = result;
    }

    /**
     * Leaves httpRequest and result null; the exception record then takes the method and URL from
     * the request.
     */
    public LogUtil(CommonRequest request, ASClientException exception) {
        this.request = request;
        this.exception = exception;
    }

    public String buildLogInfo4Exception() {
        StringBuilder logBuilder = new StringBuilder();
        ASClientException ex = null;
        // The response's own exception is taken first, and an exception passed to the constructor
        // overrides it, so with both present the constructor's wins.
        if (null != result && null != result.getException()) {
            ex = result.getException();
        }
        if (this.exception != null) {
            ex = this.exception;
        }
        String eagleEyeTraceId = "";
        if (null != result) {
            eagleEyeTraceId = result.getHeaderEagleEyeTraceId();
        }
        // The trace id comes from the response header. When that is blank or there is no response,
        // the exception's trace id is used if it is not blank; otherwise the header value is kept
        // as it is.
        if (StringUtils.isBlank(eagleEyeTraceId) && ex != null && StringUtils.isNotBlank(ex.getTraceId())) {
            eagleEyeTraceId = ex.getTraceId();
        }
        logBuilder.append(eagleEyeTraceId).append(FIELD_SEPARATOR);
        // product
        logBuilder.append(request.getSysProduct()).append(FIELD_SEPARATOR);
        // version
        logBuilder.append(request.getSysVersion()).append(FIELD_SEPARATOR);

        logBuilder.append(request.getSysAction()).append(FIELD_SEPARATOR);
        SignInfo signInfo = request.getSignInfo();
        String sign =
            new StringBuilder().append(httpRequest != null ? httpRequest.getMethod() : request.getHttpMethod())
                .append(SIGN_SEPARATOR).append(httpRequest != null ? httpRequest.getURI().toString() : request.getEndpoint())
                .append(SIGN_SEPARATOR).append("SignString:").append(signInfo.getStrToSign())
                .append(SIGN_SEPARATOR).append("SignedHeaders:").append(signInfo.getSignedHeaders())
                .append(SIGN_SEPARATOR).append("CanonicalRequest:").append(signInfo.getCanonicalRequest()).toString();
        logBuilder.append(sign).append(FIELD_SEPARATOR);
        // exception
        String exception = "";
        if (ex != null) {
            // Code and message are joined with no separator, so code E1 and message bad give
            // E1bad.
            exception = ex.getErrCode() + ex.getErrMsg();
        }
        logBuilder.append(exception).append(FIELD_SEPARATOR);
        return logBuilder.toString();
    }

    /**
     * Full record in the DEFAULT_LOG_FORMAT order; without a result (a failed call) httpCode,
     * serverCost and Response are empty.
     */
    public String buildLogInfo4Debug() {
        // The request timestamp is used twice: formatted as the client time, and subtracted from
        // the current clock for cost. A request stamped 1500 ms before this call logs a cost of
        // 1500.
        StringBuilder logBuilder = new StringBuilder();
        ASClientException ex = null;
        // Same error and trace-id choice as buildLogInfo4Exception.
        if (null != result && null != result.getException()) {
            ex = result.getException();
        }
        if (this.exception != null) {
            ex = this.exception;
        }
        String eagleEyeTraceId = "";
        if (null != result) {
            eagleEyeTraceId = result.getHeaderEagleEyeTraceId();
        }
        if (StringUtils.isBlank(eagleEyeTraceId) && ex != null && StringUtils.isNotBlank(ex.getTraceId())) {
            eagleEyeTraceId = ex.getTraceId();
        }
        // traceId
        logBuilder.append(eagleEyeTraceId).append(FIELD_SEPARATOR);
        // client time
        logBuilder.append(DateUtil.formatIso8601Date(new Date(request.getTimestamp()))).append(FIELD_SEPARATOR);
        // localIp
        logBuilder.append(AbstractASClient.localIp).append(FIELD_SEPARATOR);
        // source
        logBuilder.append(request.getSdkSource()).append(FIELD_SEPARATOR);
        // product
        logBuilder.append(request.getSysProduct()).append(FIELD_SEPARATOR);
        // version
        logBuilder.append(request.getSysVersion()).append(FIELD_SEPARATOR);
        // api
        logBuilder.append(request.getSysAction()).append(FIELD_SEPARATOR);
        // method
        logBuilder.append(request.getHttpMethod()).append(FIELD_SEPARATOR);
        // url
        logBuilder.append(request.getEndpoint()).append(FIELD_SEPARATOR);
        // httpCode
        logBuilder.append(result != null ? String.valueOf(result.getHttpStatus()) : "").append(FIELD_SEPARATOR);
        // cost
        logBuilder.append((System.currentTimeMillis() - request.getTimestamp())).append(FIELD_SEPARATOR);
        // serverCost
        String serverCost = "";
        if (result != null) {
            // Server cost is whatever result.getHeaderCost() reports, logged next to the
            // client-measured cost; it is empty when there is no response.
            serverCost = result.getHeaderCost();
        }
        logBuilder.append(serverCost).append(FIELD_SEPARATOR);
        // headers
        Header[] allHeaders = httpRequest.getAllHeaders();
        // Each header becomes name:value followed by a comma, the last one included, so headers
        // A=1 and B=2 give A:1,B:2,. httpRequest is read directly here and in the sign field, so
        // this method needs an instance constructed with one.
        StringBuilder headerBuilder = new StringBuilder();
        for (Header header : allHeaders) {
            headerBuilder.append(header.getName()).append(":").append(header.getValue()).append(",");
        }
        logBuilder.append(headerBuilder.toString()).append(FIELD_SEPARATOR);
        // Query
        String query = "";
        // Query and body are serialized to JSON with fastjson only when non-empty; a null or empty
        // map gives an empty field rather than {}.
        if (null != request.getQueryParameters() && request.getQueryParameters().size() > 0) {
            query = JSON.toJSONString(request.getQueryParameters());
        }
        logBuilder.append(query).append(FIELD_SEPARATOR);
        // Body
        String body = "";
        if (null != request.getBodyParameters() && request.getBodyParameters().size() > 0) {
            body = JSON.toJSONString(request.getBodyParameters());
        }
        logBuilder.append(body).append(FIELD_SEPARATOR);
        // signInfo
        SignInfo signInfo = request.getSignInfo();
        // Here method and URL always come from httpRequest, the request actually sent, while the
        // method and url fields above come from the request.
        String sign =
            new StringBuilder().append(httpRequest.getMethod()).append(SIGN_SEPARATOR)
                .append(httpRequest.getURI().toString())
                .append(SIGN_SEPARATOR).append("SignString:").append(signInfo.getStrToSign())
                .append(SIGN_SEPARATOR)
                .append("SignedHeaders:").append(signInfo.getSignedHeaders())
                .append(SIGN_SEPARATOR).append("CanonicalRequest:").append(signInfo.getCanonicalRequest())
                .toString();
        logBuilder.append(sign).append(FIELD_SEPARATOR);
        // response
        logBuilder.append(result != null ? result.getData() : "").append(FIELD_SEPARATOR);
        // exception
        String exception = "";
        if (ex != null) {
            exception = ex.getErrCode() + ex.getErrMsg();
        }
        logBuilder.append(exception).append(FIELD_SEPARATOR);
        return logBuilder.toString();
    }

}
