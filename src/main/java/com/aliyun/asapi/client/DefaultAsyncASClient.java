/*
 * Sends CommonRequests asynchronously through an AsyncHttpClient taken from a
 * DefaultAsyncHttpClient pool. doRequestAsync prepares the request in the base class. asyncInvoke
 * then initialises the pool with the profile, binds the request to the pool's client and executes
 * it with an AsyncResponseHandler. On completion the handler converts the async library's Response
 * into an Apache HttpResponse so CommonResponse can be built from it, then writes the debug log
 * and calls the CallBack. On error it logs and calls onFailure, but only when a callback was
 * given. Synchronous doRequest is rejected, and the pool is fetched lazily or injected with
 * setHttpClientPool.
 */
package com.aliyun.asapi.client;

import com.aliyun.asapi.async.CallBack;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.http.DefaultAsyncHttpClient;
import com.aliyun.asapi.profile.ClientProfile;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Response;

/*
 * 异步ASClient接口实现类，实现异步请求逻辑。
 * 通过继承{@link AbstractASClient},符合CommonRequest请求协议
 * @see AbstractASClient
 */
public class DefaultAsyncASClient extends AbstractASClient implements IASClient{
    /**
     * Null until getHttpClientPool fetches the shared instance or setHttpClientPool supplies one.
     */
    private DefaultAsyncHttpClient httpClientPool;

    public DefaultAsyncASClient() {
        super();
    }

    public DefaultAsyncASClient(ClientProfile clientProfile) {
        super(clientProfile);
    }

    @Override
    public CommonResponse doRequest(CommonRequest commonRequest) throws ASClientException{
        throw new ASClientException("no support!");
    }

    @Override
    public Future<CommonResponse> doRequestAsync(CommonRequest commonRequest, CallBack callBack) throws ASClientException {

        // Must run before asyncInvoke so that the bound request carries the profile values and
        // caller headers.
        doCommonRequestHandleBeforeInvoke(commonRequest);
        return asyncInvoke(commonRequest, callBack);
    }

    public Future<CommonResponse> asyncInvoke(CommonRequest commonRequest, CallBack callback) throws ASClientException {
        // Read through the getter, not the field, so the lazy fetch happens on first use.
        DefaultAsyncHttpClient httpClientPool = getHttpClientPool();
        // Called on every request, before the client is read, using this client's profile.
        httpClientPool.init(getProfile());
        AsyncHttpClient httpClient = httpClientPool.getHttpClient();
        BoundRequestBuilder boundRequestBuilder = commonRequest.getBoundRequestBuilder(httpClient, profile);
        // The returned Future completes with whatever onCompleted returns for this request.
        return boundRequestBuilder.execute(new AsyncResponseHandler(commonRequest, callback, this));
    }

    /**
     * Static, so it holds the client explicitly; the reference is used to reach the protected
     * debugRequest and logException in the base class.
     */
    private static class AsyncResponseHandler extends AsyncCompletionHandler<CommonResponse> {
        private CommonRequest commonRequest;
        private CallBack callBack;
        private AbstractASClient abstractAsClient;

        public AsyncResponseHandler(CommonRequest commonRequest, CallBack callBack, AbstractASClient abstractAsClient) {
            this.commonRequest = commonRequest;
            this.callBack = callBack;
            this.abstractAsClient = abstractAsClient;
        }
        @Override
        public CommonResponse onCompleted(Response response) throws Exception {
            HttpResponse httpResponse = parseToHttpResponse(response);
            CommonResponse commonResponse = new CommonResponse(httpResponse, commonRequest.isStreamResponse());
            if(commonResponse.getException() != null) {
                throw commonResponse.getException();
            }

            abstractAsClient.debugRequest(commonRequest, commonResponse);
            if(callBack != null) {
                callBack.onResponse(commonRequest, commonResponse);
            }
            return commonResponse;
        }

        @Override
        public void onThrowable(Throwable t) {
            // Without a callback, nothing is logged or reported from this method.
            if(callBack != null) {
                Exception exception;
                if(t instanceof Exception) {
                    exception = (Exception)t;
                } else {
                    // A Throwable that is not an Exception, such as an Error, becomes a
                    // RuntimeException carrying only its message, which keeps the non-null
                    // Exception passed to onFailure.
                    exception = new RuntimeException(t.getMessage());
                }

                abstractAsClient.logException(commonRequest, exception);
                callBack.onFailure(commonRequest, exception);
            }
        }
    }

    /**
     * Builds an Apache response from the async library's Response. The status line always says
     * HTTP/1.1, whatever protocol was actually used.
     */
    private static HttpResponse parseToHttpResponse(Response httpResponse) {
        StatusLine statusLine = new BasicStatusLine(HttpVersion.HTTP_1_1, httpResponse.getStatusCode(),
                httpResponse.getStatusText());
        HttpResponse result = new BasicHttpResponse(statusLine);
        result.setStatusCode(httpResponse.getStatusCode());
        result.setReasonPhrase(httpResponse.getStatusText());

        boolean existed = httpResponse.hasResponseBody();
        // The body is copied into memory in full. The entity's type is parsed from the response
        // Content-Type header, and left unset without one.
        if(existed) {
            String contentTypeHeader = httpResponse.getContentType();
            ContentType contentType = contentTypeHeader != null ? ContentType.parse(contentTypeHeader) : null;
            HttpEntity entity = new ByteArrayEntity(httpResponse.getResponseBodyAsBytes(), contentType);
            result.setEntity(entity);
        }
        // addHeader keeps repeated names as separate entries, so a header sent twice appears twice
        // in the result.
        HttpHeaders headers = httpResponse.getHeaders();
        Iterator<Map.Entry<String, String>> iterator = headers.iteratorAsString();
        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            result.addHeader(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Lazily takes the shared DefaultAsyncHttpClient instance unless one was injected earlier.
     */
    public DefaultAsyncHttpClient getHttpClientPool() {
        if(httpClientPool == null) {
            httpClientPool = DefaultAsyncHttpClient.getInstance();
        }
        return httpClientPool;
    }

    public void setHttpClientPool(DefaultAsyncHttpClient httpClientPool) {
        this.httpClientPool = httpClientPool;
    }
}
