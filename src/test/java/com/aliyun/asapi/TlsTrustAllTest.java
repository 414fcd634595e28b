/*
 * Runs the synchronous, asynchronous and CmpClient paths against one HTTPS gateway that presents
 * server2's chain, signed by CA 2, using a profile that sets nothing about certificates. Each call
 * must succeed, which shows that none of the three clients checks the chain by default. setUp
 * starts the gateway and builds the shared profile once for all three tests.
 */
package com.aliyun.asapi;

import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.serverTls;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.client.DefaultASClient;
import com.aliyun.asapi.client.DefaultAsyncASClient;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ASProfileBuilder;
import com.aliyun.asapi.request.CmpCommonRequest;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * By default every client trusts any server certificate; here one signed by a CA none of them holds.
 */
class TlsTrustAllTest {

    private static String https;
    private static ASProfile profile;

    @BeforeAll
    static void setUp() throws Exception {
        // server2 is signed by CA 2, which no JDK trust store holds, so a success can only come
        // from a client that does not check the chain.
        https = "https://127.0.0.1:" + StandInServer.start(0, serverTls("server2.p12")).getLocalPort();
        profile = ASProfileBuilder.asProfileBuilder().endpoint(https).sdkSource("test").regionId("cn-test-1").build();
    }

    @Test
    void syncClientTrustsAnyServer() throws Exception {
        assertTrue(new DefaultASClient(profile).doRequest(request()).isSuccess());
    }

    @Test
    void asyncClientTrustsAnyServer() throws Exception {
        // The callback is null, so the result is read only through the returned future, with a
        // 10-second bound.
        assertTrue(new DefaultAsyncASClient(profile).doRequestAsync(request(), null).get(10, TimeUnit.SECONDS).isSuccess());
    }

    @Test
    void cmpClientTrustsAnyServer() {
        CmpClient client = new CmpClient();
        client.setSdkSource("test");
        // CmpClient takes the endpoint on each call rather than from a profile; the request names
        // the path /regions and uses GET.
        assertTrue(client.invokeApi(https, new CmpCommonRequest("secretName", "secretKey", "/regions", HttpMethod.GET))
                .isSuccess());
    }
}
