/*
 * Checks that sync, async and CMP calls all honour an HTTP proxy. The two profile clients get it
 * from the profile's ASProxy, and CmpClient gets it from Cloud settings given to
 * CmpClient.setCloud. Each test asserts that the echoed Host header equals the unreachable
 * endpoint, which shows the request went through the proxy while keeping its original target. The
 * profile is built once in setUp and shared by the tests.
 */
package com.aliyun.asapi;

import static com.aliyun.asapi.TestSupport.closedPort;
import static com.aliyun.asapi.TestSupport.echoed;
import static com.aliyun.asapi.TestSupport.header;
import static com.aliyun.asapi.TestSupport.json;
import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aliyun.asapi.client.DefaultASClient;
import com.aliyun.asapi.client.DefaultAsyncASClient;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ASProfileBuilder;
import com.aliyun.asapi.request.CmpCommonRequest;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The endpoint has nothing listening: a call only gets its answer through the proxy, the
 * stand-in gateway, which echoes the Host the call was meant for.
 */
class HttpProxyTest {

    private static String unreachable;
    private static ASProfile profile;

    @BeforeAll
    static void setUp() throws Exception {
        // closedPort supplies a port with no listener, so any direct connection would fail instead
        // of answering.
        unreachable = "127.0.0.1:" + closedPort();
        // The proxy port is the port of the standIn() URL, which echoes what it receives.
        profile = ASProfileBuilder.asProfileBuilder().endpoint("http://" + unreachable).sdkSource("test")
                .regionId("cn-test-1").asProxy(new ASProxy("http", "127.0.0.1", URI.create(standIn()).getPort())).build();
    }

    @Test
    void syncCallGoesThroughHttpProxy() throws Exception {
        // echoed parses the call's data before header reads Host from it.
        assertEquals(unreachable, header(echoed(new DefaultASClient(profile).doRequest(request()).getData()), "Host"));
    }

    @Test
    void asyncCallGoesThroughHttpProxy() throws Exception {
        // The ten-second bound makes a lost proxy hop fail the test instead of hanging it.
        String answer = new DefaultAsyncASClient(profile).doRequestAsync(request(), null).get(10, TimeUnit.SECONDS).getData();
        assertEquals(unreachable, header(echoed(answer), "Host"));
    }

    @Test
    void cmpCallGoesThroughHttpProxyFromCloudSettings() throws Exception {
        Cloud cloud = new Cloud();
        cloud.setConfig(CmpClient.ASAPI_ENV_PROXY_TYPE, "http");
        cloud.setConfig(CmpClient.ASAPI_ENV_PROXY_IP, "127.0.0.1");
        cloud.setConfig(CmpClient.ASAPI_ENV_PROXY_PORT, String.valueOf(URI.create(standIn()).getPort()));
        // The Cloud is handed to the class before the client is built, and the client built
        // afterwards must pick up the proxy from it.
        CmpClient.setCloud(cloud);
        CmpClient client = new CmpClient();
        client.setSdkSource("test");

        String answer = client.invokeApi("http://" + unreachable,
                new CmpCommonRequest("secretName", "secretKey", "/regions", HttpMethod.GET)).getData();

        // The CMP answer is parsed with json directly, since this client's data is the echo
        // itself.
        assertEquals(unreachable, header(json(answer), "Host"));
    }
}
