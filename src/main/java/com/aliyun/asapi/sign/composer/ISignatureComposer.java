package com.aliyun.asapi.sign.composer;

import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.request.CommonRequest;

import java.util.Map;

/**
 * A composer builds the string to sign, signs it and places the result on the request;
 * refreshSignParameters must run before composeStringToSign so fresh values are included.
 */
public interface ISignatureComposer {

    /**
     * 加签
     * @param request Ascm请求
     */
    public void sign(CommonRequest request);

    /**
     * 构造待签名字符串
     * @param request 待请求的请求体
     * @return 待签名字符串
     */
     String composeStringToSign(CommonRequest request) throws ASClientException;

    /**
     * 刷新指定的签名参数
     * @param request 请求
     */
     void
            refreshSignParameters(CommonRequest request);

    /**
     * 生成签名参数
     */
     String genAuthorization(CommonRequest request, String signature);

    /**
     * 置签名值
     * @param request Ascm请求
     * @param signature 签名值
     */
     void
            setAuthorization(CommonRequest request, String signature);

    /**
     * 获取请求参数，并处理成标准化的查询参数字符串
     *
     * @return 标准化的查询参数字符串
     */
    String getUrlParams(CommonRequest request) throws ASClientException;

    /**
     * 获取Body中参数
     * @return Map
     */
    Map getBodyParams(CommonRequest request);

    /**
     * 获取签名密钥，部分签名算法密钥包含了特定符号
     */
    String getSignAccessKeySecret(CommonRequest request);
}
