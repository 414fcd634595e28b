/*
 * Checks that sync, async and CMP calls go through a SOCKS proxy, using a SocksRelay from
 * TestSupport. The relay records each destination it is asked to connect to and each connection it
 * sees closed. Every test expects exactly one connection, made to the gateway. The CMP test also
 * shows that a connection made through the relay is closed after the call.
 */
package com.aliyun.asapi;

import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.server;
import static com.aliyun.asapi.TestSupport.standIn;
import static com.aliyun.asapi.TestSupport.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.TestSupport.SocksRelay;
import com.aliyun.asapi.client.DefaultASClient;
import com.aliyun.asapi.client.DefaultAsyncASClient;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ASProfileBuilder;
import com.aliyun.asapi.request.CmpCommonRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SocksProxyTest {

    private static SocksRelay relay;
    private static ASProfile profile;
    private static String gateway;

    @BeforeAll
    static void setUp() throws Exception {
        // One relay serves all tests. Its destination list is cleared before each test so that it
        // holds only that test's connections.
        relay = new SocksRelay();
        // The expected destination in host:port form, as the relay records it.
        gateway = "127.0.0.1:" + URI.create(standIn()).getPort();
        profile = ASProfileBuilder.asProfileBuilder().endpoint(standIn()).sdkSource("test").regionId("cn-test-1")
                .asProxy(new ASProxy("socks", "127.0.0.1", relay.port())).build();
    }

    @BeforeEach
    void forget() {
        relay.destinations.clear();
    }

    @Test
    void syncCallGoesThroughSocksProxy() throws Exception {
        assertTrue(new DefaultASClient(profile).doRequest(request()).isSuccess());
        // A one-element list shows the call made a single connection, through the relay, to the
        // gateway.
        assertEquals(Collections.singletonList(gateway), relay.destinations);
    }

    @Test
    void asyncCallGoesThroughSocksProxy() throws Exception {
        assertTrue(new DefaultAsyncASClient(profile).doRequestAsync(request(), null).get(10, TimeUnit.SECONDS).isSuccess());
        assertEquals(Collections.singletonList(gateway), relay.destinations);
    }

    @Test
    void cmpCallGoesThroughSocksProxyFromCloudSettings() throws Exception {
        Cloud cloud = new Cloud();
        cloud.setConfig(CmpClient.ASAPI_ENV_PROXY_TYPE, "socks");
        cloud.setConfig(CmpClient.ASAPI_ENV_PROXY_IP, "127.0.0.1");
        cloud.setConfig(CmpClient.ASAPI_ENV_PROXY_PORT, String.valueOf(relay.port()));
        // The Cloud settings point at the relay, and the client built below must use them for its
        // SOCKS connections.
        CmpClient.setCloud(cloud);
        CmpClient client = new CmpClient();
        client.setSdkSource("test");

        assertTrue(client.invokeApi(standIn(), new CmpCommonRequest("secretName", "secretKey", "/regions", HttpMethod.GET))
                .isSuccess());
        assertEquals(Collections.singletonList(gateway), relay.destinations);

        HttpServer keepAlive = server(exchange -> {
            // A fixed length of 2 ends the "{}" body without closing the connection from the
            // server side.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        try {
            String target = "127.0.0.1:" + keepAlive.getAddress().getPort();
            assertTrue(client.invokeApi(url(keepAlive), new CmpCommonRequest("secretName", "secretKey", "/regions",
                    HttpMethod.GET)).isSuccess());
            String closed;
            // Polls past close events for other connections, such as the gateway's, until this
            // server's close appears. A five-second wait with nothing gives null, which ends the
            // loop and fails the assertion.
            do {
                closed = relay.closed.poll(5, TimeUnit.SECONDS);
            } while (closed != null && !closed.equals(target));
            // The relay must have seen the connection to this server closed after the call.
            assertEquals(target, closed);
        } finally {
            keepAlive.stop(0);
        }
    }
}
