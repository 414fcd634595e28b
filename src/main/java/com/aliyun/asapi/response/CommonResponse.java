/*
 * Wraps an Apache HttpClient response as plain data: the headers, the HTTP status and the body
 * read as UTF-8 text. It also decides whether a failed call must surface as an ASClientException.
 * The constructor works in a fixed order: it copies the headers, sets the status, reads the body,
 * and then runs checkException. That order matters because checkException relies on isSuccess,
 * which reads the headers and status, and on the body text. The no-argument constructor leaves
 * everything empty for callers to fill through the setters.
 */
package com.aliyun.asapi.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.asapi.exception.ASClientException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class CommonResponse {
    /**
     * 响应头 是否成功
     */
    public static final String HEADER_X_ACS_ASAPI_SUCCESS = "x-acs-asapi-success";
    /**
     * 响应头 花费时间
     */
    public static final String HEADER_X_ACS_ASAPI_COST = "x-acs-asapi-cost";
    /**
     * 响应头 eagleeye traceid
     */
    public static final String HEADER_EAGLE_EYE_TRACE_ID = "eagleeye-traceid";
    /**
     * 报文属性 eagleeye traceid
     */
    public static final String RESPONSE_EAGLE_EYE_TRACE_ID = "eagleEyeTraceId";
    /**
     * error代码
     */
    public static final String RESPONSE_ASAPI_ERROR_CODE = "errorCode";
    /**
     * error消息
     */
    public static final String RESPONSE_ASAPI_ERROR_MESSGAE = "asapiErrorMessage";

    /**
     * Error codes that, when found in the body of a failed response, are turned into a stored
     * exception. Any other code leaves exception null, and the caller has to inspect the data
     * itself.
     */
    private static final List<String> BASE_SERVER_ERROR_ARR = Arrays.asList("asapi.server.request.validate.signature.failed");

    /**
     * success 响应头中x-acs-asapi-success值, 且http状态为2xx
     *
     * @return bool
     */
    public boolean isSuccess() {
        String s = getHeaders().get(HEADER_X_ACS_ASAPI_SUCCESS);
        // A missing or blank header, or "false" in any letter case, means failure whatever the
        // status. For example, "true" with status 204 gives true, while "true" with status 404
        // gives false.
        if (!StringUtils.isBlank(s) && !Boolean.FALSE.toString().toLowerCase().equalsIgnoreCase(s)) {
            return 200 <= this.httpStatus && this.httpStatus < 300;
        }
        return false;
    }

    /**
     * data 响应的数据
     */
    private String data;

    /**
     * 响应头
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * 响应的http状态码
     */
    private int httpStatus;

    /**
     * 统一异常
     */
    private ASClientException exception;


    public CommonResponse() {
    }

    /**
     * 组装异常信息
     *
     * @param httpResponse
     */
    public CommonResponse(HttpResponse httpResponse, Boolean isStream) {
        HttpEntity entity = httpResponse.getEntity();
        // 赋值响应头
        Header[] allHeaders = httpResponse.getAllHeaders();
        if (allHeaders != null) {
            // putHeader skips blank names and values. A repeated header name keeps only its last
            // value, because the map holds one value per key.
            Arrays.stream(allHeaders).forEach(item -> putHeader(item.getName(), item.getValue()));
        }
        // http状态 先赋值
        this.setHttpStatus(httpResponse.getStatusLine().getStatusCode());
        // getContentLength is -1 when the length is unknown, so chunked bodies are still read. An
        // explicitly empty body returns here with data null and checkException skipped, so
        // exception stays null even for a non-2xx status.
        if (entity == null || entity.getContentLength() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        try {
            // isStream is unboxed here, so it must not be null. The line-by-line path drops line
            // terminators, so a two-line body "a\nb" is stored as "ab".
            if (isStream) {
                // 流读取处理
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(),
                        StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } else {
                sb.append(EntityUtils.toString(entity, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // 记录异常
            setHttpStatus(0);
            // Status 0 marks the I/O failure, so isSuccess becomes false. The stored exception
            // also makes checkException skip body parsing. data keeps whatever was read before the
            // failure.
            this.exception = new ASClientException("AsapiSDK.IOException", e.getMessage(), e);
        }
        this.setData(sb.toString());
        checkException();
    }

    private void checkException() {
        // Runs only when there was no I/O error and the response is not a success.
        if (this.exception == null && !isSuccess()) {
            // 判断是否必须抛出 ASClientException 的错误
            try {
                // Any failure while reading the body as a JSON object is printed and ignored
                // below. This includes a non-JSON body or a missing body, and in those cases
                // exception stays null.
                JSONObject resData = JSON.parseObject(this.getData());
                String errorCode = resData.getString(RESPONSE_ASAPI_ERROR_CODE);
                String eyeTraceId = resData.getString(RESPONSE_EAGLE_EYE_TRACE_ID);
                String errorMsg = resData.getString(RESPONSE_ASAPI_ERROR_MESSGAE);
                // For example, a failed response whose body has errorCode
                // "asapi.server.request.validate.signature.failed" gets an exception carrying
                // asapiErrorMessage and the body's eagleEyeTraceId.
                if (StringUtils.isNotBlank(errorCode) && BASE_SERVER_ERROR_ARR.contains(errorCode)) {
                    ASClientException asClientException = new ASClientException(errorCode, errorMsg);
                    asClientException.setTraceId(eyeTraceId);
                    this.exception = asClientException;
                }
            } catch (Throwable throwable) {
                // 不处理
                throwable.printStackTrace();
            }
        }
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public ASClientException getException() {
        return exception;
    }

    public void setException(ASClientException exception) {
        this.exception = exception;
    }

    /**
     * 获取头中 eagleEyeTraceId
     * @return s
     */
    public String getHeaderEagleEyeTraceId(){
        return getHeaders().get(HEADER_EAGLE_EYE_TRACE_ID);
    }

    public String getHeaderCost(){
        return getHeaders().get(HEADER_X_ACS_ASAPI_COST);
    }

    /**
     * Returns the live map, so changes made through it also change what isSuccess and the header
     * getters see.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void putHeader(String key, String value) {
        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            getHeaders().put(key, value);
        }
    }

    /**
     * Unlike putHeader, this copies entries without the blank check.
     */
    public void putHeaders(Map<String, String> headers) {
        if (headers != null) {
            getHeaders().putAll(headers);
        }
    }


}
