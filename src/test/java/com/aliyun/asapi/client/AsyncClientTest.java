/*
 * Tests the asynchronous client's two result channels, the returned Future and the CallBack,
 * against the gateway's echo and against a closed port. Recorder completes a future for each
 * callback method, so tests can wait on callbacks with timeouts. Requests to the gateway carry
 * their own endpoint, source and region because the no-argument client has no profile. The failure
 * test uses a profile with a captured logger to check that a failed call logs exactly one record.
 */
package com.aliyun.asapi.client;

import static com.aliyun.asapi.TestSupport.callLog;
import static com.aliyun.asapi.TestSupport.closedPort;
import static com.aliyun.asapi.TestSupport.echoed;
import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.sha256Hex;
import static com.aliyun.asapi.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.async.CallBack;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ASProfileBuilder;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncClientTest {

    /**
     * Completes with what reached the callback.
     */
    static class Recorder implements CallBack {
        /**
         * CompletableFuture.complete ignores later calls, so each future keeps the first response
         * or failure it receives.
         */
        final CompletableFuture<CommonResponse> response = new CompletableFuture<>();
        final CompletableFuture<Exception> failure = new CompletableFuture<>();

        @Override
        public void onResponse(CommonRequest commonRequest, CommonResponse commonResponse) {
            response.complete(commonResponse);
        }

        @Override
        public void onFailure(CommonRequest commonRequest, Exception e) {
            failure.complete(e);
        }
    }

    /**
     * A request to the stand-in gateway, with no profile behind the client.
     */
    private static CommonRequest standInRequest() throws Exception {
        CommonRequest request = request();
        // The no-argument DefaultAsyncASClient has no profile, so endpoint, SDK source and region
        // must be on the request.
        request.setEndpoint(standIn());
        request.setSdkSource("test");
        request.setSysRegionId("cn-test-1");
        return request;
    }

    @Test
    void asyncCallReturnsFutureAndCallsOnResponse() throws Exception {
        CommonRequest request = standInRequest();
        Recorder callBack = new Recorder();

        CommonResponse response = new DefaultAsyncASClient().doRequestAsync(request, callBack).get(10, TimeUnit.SECONDS);

        assertTrue(response.isSuccess());
        // assertSame shows the callback received the very object the future returned.
        assertSame(response, callBack.response.get(10, TimeUnit.SECONDS));
        JsonNode echoed = echoed(response.getData());
        assertEquals("POST", echoed.get("method").asText());
        assertTrue(echoed.get("body").asText().contains("\"Action\":\"DescribeRegions\""));
        assertTrue(echoed.get("headers").get("Signature").asText().length() > 0);
    }

    @Test
    void asyncPostSendsTheQueryParametersItHashed() throws Exception {
        CommonRequest request = standInRequest();
        // A query parameter on a POST: the assertions below find it in the JSON body, and the
        // content hash is computed over that body.
        request.putQueryParameter("DryRun", "true");

        CommonResponse response = new DefaultAsyncASClient().doRequestAsync(request, new Recorder()).get(10, TimeUnit.SECONDS);

        JsonNode echoed = echoed(response.getData());
        String body = echoed.get("body").asText();
        assertTrue(body.contains("\"DryRun\":\"true\""));
        // The header must equal the SHA-256 of the body the gateway actually received, so the hash
        // covers the bytes sent, including DryRun.
        assertEquals(sha256Hex(body), echoed.get("headers").get("x-acs-content-sha256").asText());
    }

    @Test
    void failedCallReachesOnFailureAndFailsTheFuture() throws Exception {
        String endpoint = "http://127.0.0.1:" + closedPort();
        ASProfile profile = ASProfileBuilder.asProfileBuilder().endpoint(endpoint).sdkSource("test")
                .regionId("cn-test-1").build();
        List<String> callLog = callLog(profile);
        Recorder callBack = new Recorder();

        // doRequestAsync returns a future even though nothing listens on the port; the failure
        // arrives later on a pool thread.
        Future<CommonResponse> future = new DefaultAsyncASClient(profile).doRequestAsync(request(), callBack);

        Exception failure = callBack.failure.get(10, TimeUnit.SECONDS);
        assertInstanceOf(ConnectException.class, failure);
        ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS));
        // The future's cause is the same instance passed to onFailure, not a wrapped copy.
        assertSame(failure, e.getCause());
        assertEquals(1, callLog.size());
        // Without debug enabled, the failed call leaves one record, with a single "|" between the
        // method and the endpoint.
        assertTrue(callLog.get(0).contains("||DescribeRegions||POST|" + endpoint));
    }
}
