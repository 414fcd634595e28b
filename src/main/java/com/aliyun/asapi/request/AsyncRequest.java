package com.aliyun.asapi.request;

import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.profile.ClientProfile;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;

/**
 * Contract for requests that build their own async call; the implementation is expected to sign
 * itself before preparing the builder, so one request feeds one call.
 */
public interface AsyncRequest {
    /**
     * 用于RPC异步客户端，如asyncHttpClient。<br/>
     * 一般而言，不同sdk对request和HttpClient的封装通常存在差异，所以有些是通过client来实现。<br/>
     * 通过request构建，net based AsyncHttpClient的<code>BoundRequestBuilder</code>
     *
     * @param asyncHttpClient the async http client used to prepare the request
     * @param clientProfile   the client Profile for config
     */
    BoundRequestBuilder getBoundRequestBuilder(AsyncHttpClient asyncHttpClient, ClientProfile clientProfile) throws ASClientException;

}
