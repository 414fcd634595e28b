/*
 * Sends CommonRequests synchronously over a DefaultHttpClient obtained for the profile at
 * construction. doRequest prepares the request through the base class and converts it to an
 * HttpUriRequest. getResult then executes it via getHttpResponse, which follows 302 responses, and
 * wraps the reply in a CommonResponse. Each checked transport or TLS failure is rethrown as an
 * ASClientException with an "AsapiSDK.*" code, and the HTTP response is closed before getResult
 * returns. Failures are logged before being rethrown, a debug entry is attempted on success and
 * failure alike, and asynchronous calls are rejected.
 */
package com.aliyun.asapi.client;

import com.aliyun.asapi.async.CallBack;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.http.DefaultHttpClient;
import com.aliyun.asapi.profile.ClientProfile;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.Future;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

/*
 * 默认ASClient接口实现类，实现同步请求逻辑。
 * 通过继承{@link AbstractASClient},符合CommonRequest请求协议
 * @see AbstractASClient
 */
public class DefaultASClient extends AbstractASClient implements IASClient {
    private DefaultHttpClient httpClient;

    public DefaultASClient() throws ASClientException {
        super();
        // Taken after super() so that it uses the profile the base class settled on, which is
        // never null.
        httpClient = DefaultHttpClient.getInstance(profile);
    }

    public DefaultASClient(ClientProfile clientProfile) throws ASClientException {
        super(clientProfile);
        httpClient = DefaultHttpClient.getInstance(profile);
    }

    @Override
    public CommonResponse doRequest(CommonRequest commonRequest) throws ASClientException {
        // Has to precede getHttpRequest so that the headers and timestamp set here are part of the
        // converted request.
        doCommonRequestHandleBeforeInvoke(commonRequest);

        HttpUriRequest httpRequest = commonRequest.getHttpRequest(profile);
        CommonResponse result = null;
        try {
            result = getResult(httpRequest, commonRequest.isStreamResponse());
            return result;
        } catch(ASClientException ex) {
            logException(commonRequest, httpRequest, ex);
            throw ex;
        } finally {
            // Runs on success and on failure; on failure result is still null.
            debugRequest(commonRequest, httpRequest, result);
        }
    }

    /**
     * Declares the TLS and keystore exceptions that doSyncInvoke can throw, leaving getResult to
     * map them to ASClientException codes.
     */
    private CloseableHttpResponse getHttpResponse(HttpUriRequest httpRequest) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        CloseableHttpResponse response = httpClient.doSyncInvoke(httpRequest, profile);

        int respCode = response.getStatusLine().getStatusCode();

        // A 302 is followed with a new POST to the Location URL, carrying none of the original
        // headers or body, once the redirecting response is closed. Each further 302 recurses the
        // same way.
        if(HttpStatus.SC_MOVED_TEMPORARILY == respCode) {
            String locationUrl = response.getLastHeader("Location").getValue();
            response.close();
            // The redirect request goes through the same httpClient and profile as the first one.
            return getHttpResponse(new HttpPost(locationUrl));
        } else {
            return response;
        }
    }

    /**
     * isStream is passed through to CommonResponse. The HTTP response is closed in the finally
     * block right after the CommonResponse is built, whether it is returned or an exception is
     * thrown.
     */
    private CommonResponse getResult(HttpUriRequest httpRequest, boolean isStream) throws ASClientException {
        CommonResponse commonResponse;
        CloseableHttpResponse response = null;
        try {
            response = getHttpResponse(httpRequest);
            commonResponse = new CommonResponse(response, isStream);
            // An error that CommonResponse recorded while being built is thrown here instead of
            // being returned.
            if (commonResponse.getException() != null) {
                throw commonResponse.getException();
            }
        } catch (ConnectionPoolTimeoutException ex) {
            throw new ASClientException("AsapiSDK.ConnectionPoolTimeoutException", ex.getMessage(), ex);

        } catch (SocketTimeoutException ex) {
            throw new ASClientException("AsapiSDK.SocketTimeoutException", ex.getMessage(), ex);

        } catch (ConnectTimeoutException ex) {
            throw new ASClientException("AsapiSDK.ConnectTimeoutException", ex.getMessage(), ex);

        } catch (ClientProtocolException ex) {
            throw new ASClientException("AsapiSDK.ClientProtocolException", ex.getMessage(), ex);

        } catch (UnsupportedEncodingException ex) {
            throw new ASClientException("AsapiSDK.UnsupportedEncodingException", ex.getMessage(), ex);

        } catch (UnsupportedOperationException ex) {
            // UnsupportedOperationException and ParseException are unchecked, so they are listed
            // explicitly to map them to SDK codes instead of letting them escape raw.
            throw new ASClientException("AsapiSDK.UnsupportedOperationException", ex.getMessage(), ex);

        } catch (ParseException ex) {
            throw new ASClientException("AsapiSDK.ParseException", ex.getMessage(), ex);

        } catch (IOException ex) {
            // Any IOException not matched above, such as a refused connection, is reported as
            // AsapiSDK.ServerUnreachable.
            throw new ASClientException("AsapiSDK.ServerUnreachable", ex.getMessage(), ex);

        } catch (CertificateException e) {
            // These four come from the client's TLS and keystore setup and keep their own
            // exception name as the code.
            throw new ASClientException("AsapiSDK.CertificateException", e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new ASClientException("AsapiSDK.NoSuchAlgorithmException", e.getMessage(), e);
        } catch (KeyStoreException e) {
            throw new ASClientException("AsapiSDK.KeyStoreException", e.getMessage(), e);
        } catch (KeyManagementException e) {
            throw new ASClientException("AsapiSDK.KeyManagementException", e.getMessage(), e);
        } finally {
            if (null != response) {
                // A failure to close is only printed, so it never replaces the result or the
                // exception already on its way out.
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return commonResponse;
    }


    @Override
    public Future<CommonResponse> doRequestAsync(CommonRequest commonRequest, CallBack callBack) throws ASClientException {
        // This client always rejects async calls; DefaultAsyncASClient provides them.
        throw new ASClientException("no support!");
    }
}
