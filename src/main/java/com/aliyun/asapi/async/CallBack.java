package com.aliyun.asapi.async;

import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;

/**
 * 异步请求回调函数
 *
 */
public interface CallBack {
    /**
     * 成功处理函数
     * @param commonRequest
     * @param commonResponse
     */
    void onResponse(CommonRequest commonRequest, CommonResponse commonResponse);

    /**
     * 异常处理函数
     * @param commonRequest
     * @param e not null.
     */
    void onFailure(CommonRequest commonRequest, Exception e);
}
