/*
 * Holds the client profile shared by the client implementations and prepares each CommonRequest
 * before it is sent. It also routes exception and debug logs to the profile's logger. Subclasses
 * call doCommonRequestHandleBeforeInvoke first, then send the request, then call logException on
 * failure and debugRequest once a result or failure is known. Debug output is produced only when
 * the ASCLIENT_DEBUG environment variable equals "sdk", ignoring case. That variable and the
 * caller IP are both read once, when the class loads.
 */
package com.aliyun.asapi.client;

import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.log.LogUtil;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ClientProfile;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;
import com.aliyun.asapi.util.UserAgentUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

import org.apache.http.client.methods.HttpUriRequest;

/*
 * 基础ASClient接口实现类，包含公共请求头、默认行为及扩展能力的定义。
 * 通过实现{@link IASClient} 接口，统一规范的请求
 * @see IASClient
 */
public abstract class AbstractASClient implements IASClient{

    /**
     * Set by both constructors and never left null, because each falls back to a new ASProfile;
     * infoLog and request preparation read it without checks.
     */
    protected ClientProfile profile;

    public ClientProfile getProfile() {
        return profile;
    }

    public AbstractASClient(ClientProfile clientProfile) {
        // A null clientProfile falls back to a fresh ASProfile.
        profile = Optional.ofNullable(clientProfile)
                .orElse(new ASProfile());

    }

    public AbstractASClient() {
        profile = new ASProfile();
    }

    //环境变量用来判断是否要输出debug日志
    protected static Boolean isHttpDebug = "sdk".equalsIgnoreCase(System.getenv("ASCLIENT_DEBUG"));

    //本地ip
    public static String localIp = "";
    static {
        // Resolved once for the whole class. If the local host cannot be resolved, the stack trace
        // is printed and localIp keeps its initial value, which is still sent as the caller-ip
        // header.
        try {
            localIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    //ASAPI版本号，作为Version请求头发送
    protected static final String ASAPI_VERSION = "2019-05-10";
    /**
     * Must run before the request is converted to an HTTP request, so that the profile settings,
     * timestamp and caller headers end up in what is sent.
     */
    protected void doCommonRequestHandleBeforeInvoke(CommonRequest commonRequest) throws ASClientException {
        commonRequest.fillRequestUseProfile(profile);
        commonRequest.setTimestamp(System.currentTimeMillis());

        // 添加系统级公共参数
        commonRequest.getHeadParameters().put("x-acs-caller-ip", localIp);
        commonRequest.getHeadParameters().put("x-acs-caller-sdk-language", "java");
        commonRequest.getHeadParameters().put("x-acs-caller-sdk-version", "1.0.7.3-RELEASE");
        commonRequest.getHeadParameters().put("x-acs-caller-sdk-source", commonRequest.getSdkSource());
        commonRequest.getHeadParameters().put("Version", ASAPI_VERSION);
        commonRequest.getHeadParameters().put("User-Agent", UserAgentUtil.resolve(commonRequest.getUserAgentConfig()));

        // Validation runs last, so it sees the profile-filled values and every header added above.
        commonRequest.checkRequest();
    }

    protected void logException(CommonRequest commonRequest, HttpUriRequest httpRequest, ASClientException clientException) {
        if(clientException != null) {
            // Uses the constructor that takes the concrete HttpUriRequest, so the log can include
            // what was actually sent; the response argument is null because none exists on
            // failure.
            LogUtil logUtil = new LogUtil(commonRequest, httpRequest, null, clientException);
            infoLog(logUtil.buildLogInfo4Exception());
        }
    }

    /**
     * Used by the async path, where no HttpUriRequest is at hand. Any exception that is not an
     * ASClientException is wrapped in one with an empty message, so LogUtil always receives the
     * same type.
     */
    protected void logException(CommonRequest commonRequest, Exception clientException) {
        if(clientException != null) {
            ASClientException client = null;
            if(clientException instanceof ASClientException) {
                client = (ASClientException) clientException;
            } else {
                client = new ASClientException("", clientException);
            }
            LogUtil logUtil = new LogUtil(commonRequest, client);
            infoLog(logUtil.buildLogInfo4Exception());
        }
    }

    protected void debugRequest(CommonRequest commonRequest, HttpUriRequest httpRequest, CommonResponse result) {
        if(!isHttpDebug) {
            return;
        }
        // result may be null here when the synchronous call failed, since the caller invokes this
        // from a finally block.
        LogUtil logUtil = new LogUtil(commonRequest, httpRequest, result);
        String logContent = logUtil.buildLogInfo4Debug();
        infoLog(logContent);
    }

    protected void debugRequest(CommonRequest commonRequest, CommonResponse result) {
        if(!isHttpDebug) {
            return;
        }
        try {
            // Rebuilds the HTTP request from the profile because the async path has no
            // HttpUriRequest. A rebuild failure only prints a stack trace, so debug logging never
            // fails the response it describes.
            HttpUriRequest httpRequest = commonRequest.parseToHttpRequest(profile);
            LogUtil logUtil = new LogUtil(commonRequest, httpRequest, result);
            String logContent = logUtil.buildLogInfo4Debug();
            infoLog(logContent);
        } catch (ASClientException e) {
            e.printStackTrace();
        }
    }

    protected void infoLog(String info) {
        profile.getLogger().info(info);
    }
}
