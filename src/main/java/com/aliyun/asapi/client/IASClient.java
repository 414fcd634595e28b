/*
 * Declares the synchronous and asynchronous request entry points that the client classes
 * implement. A default parseAsResponse turns an Apache HttpResponse into a CommonResponse holding
 * the status code and the body read as UTF-8 text.
 */
package com.aliyun.asapi.client;

import com.aliyun.asapi.async.CallBack;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.exception.ASServerException;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/*
 * ASClient接口定义类，定义同步、异步请求和响应结果的解析方法。
 */
public interface IASClient {

    /**
     * http请求方法，采用同步阻塞调用
     * <p>
     *     调用期间线程被阻塞，客户端虚拟机进程不会返回
     *     请求调用者根据http的返回码和body,可以解析响应内容，确定请求是否成功
     * <p>
     * @param request
     * @return
     * @throws ASClientException
     */
    CommonResponse doRequest(CommonRequest request) throws ASClientException;

    /**
     * http请求方法，异步非阻塞调用
     * <p>
     *     异步请求，客户端虚拟机进程不会被阻塞
     *     请求调用者将收到onResponse成功的回调，或者onFailure异常的回调
     *     之后，请求调用者可以解析出响应内容，确定请求是否成功
     * <p>
     * @param request
     * @param callBack
     * @return
     * @throws ASClientException
     */
    Future<CommonResponse> doRequestAsync(CommonRequest request, CallBack callBack) throws ASClientException, ASServerException;

    /**
     * 默认解析方式
     * @param httpResponse
     * @return
     */
    default CommonResponse parseAsResponse(CommonRequest request, HttpResponse httpResponse) throws ASClientException, ASServerException{
        StringBuilder sb = new StringBuilder();
        CommonResponse commonResponse = new CommonResponse();

        try {
            // The status is stored first, so even an empty-body response carries it.
            int respCode = httpResponse.getStatusLine().getStatusCode();
            commonResponse.setHttpStatus(respCode);
            HttpEntity entity = httpResponse.getEntity();
            // Only an entity that is missing or reports length 0 stops here, and data is then left
            // unset. An unknown length of -1 still goes on to read the body.
            if(entity == null || entity.getContentLength() == 0) {
                return commonResponse;
            }

            if(request.isStreamResponse()) {
                // The stream path reads line by line and drops line terminators, so a body of
                // "a\nb\n" becomes "ab".
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));
                String len = "";
                while ((len = br.readLine()) != null) {
                    sb.append(len);
                }
            } else {
                // The non-stream path keeps line breaks. UTF-8 is used only when the entity's
                // content type names no charset.
                sb.append(EntityUtils.toString(entity, StandardCharsets.UTF_8));
            }

        } catch (UnsupportedEncodingException e) {
            // Read failures become ASServerException whose message is the exception's simple class
            // name followed by its message and a fixed note, for example "IOException(reset, The
            // IO is exception.)".
            throw new ASServerException(e.getClass().getSimpleName() +
                    String.format("(%s, %s)", e.getMessage(), "The character encoding is not support."));
        } catch (IOException e) {
            throw new ASServerException(e.getClass().getSimpleName() +
                    String.format("(%s, %s)", e.getMessage(), "The IO is exception."));
        }
        // trim removes only leading and trailing whitespace, so the inner line breaks from the
        // non-stream path remain.
        commonResponse.setData(sb.toString().trim());
        return commonResponse;
    }
}
