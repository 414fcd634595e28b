package com.aliyun.asapi.request;

import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.profile.ClientProfile;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Contract for blocking clients; the implementation signs and returns a ready request, so each
 * call produces a newly signed request.
 */
public interface SyncRequest {
    /**
     * 用于阻塞式http client，如apache http client.
     * 一般而言，不同sdk对request和HttpClient的封装通常存在差异，所以有些是通过client来实现。
     * 通过request构建，net based HttpClient using <code>HttpUriRequest</code>
     *
     * @param clientProfile the client Profile for config
     */
    HttpUriRequest getHttpRequest(ClientProfile clientProfile) throws ASClientException;
}
