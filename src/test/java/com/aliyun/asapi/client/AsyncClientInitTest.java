/*
 * Sets up the shared asynchronous pool twice in a fresh JVM. The first client's proxy has a null
 * port and throws a NullPointerException during set-up. A second client without a proxy must then
 * complete a call to the gateway. The preemptive 10-second timeout turns a pool left half set up,
 * for example one that blocks, into a failure rather than a hung build.
 */
package com.aliyun.asapi.client;

import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.ASProxy;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ASProfileBuilder;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The shared asynchronous pool's first set-up, in a JVM of its own.
 */
class AsyncClientInitTest {

    @Test
    void failedFirstInitLetsTheNextCallSetUpThePool() throws Exception {
        ASProfile noProxyPort = ASProfileBuilder.asProfileBuilder().endpoint(standIn()).sdkSource("test")
                .regionId("cn-test-1").asProxy(new ASProxy("http", "127.0.0.1", null)).build();
        assertThrows(NullPointerException.class, () -> new DefaultAsyncASClient(noProxyPort).doRequestAsync(request(), null));

        ASProfile profile = ASProfileBuilder.asProfileBuilder().endpoint(standIn()).sdkSource("test")
                .regionId("cn-test-1").build();
        // The preemptive timeout runs the call on another thread and abandons it after 10 seconds,
        // so a blocked pool fails the test instead of hanging it.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new DefaultAsyncASClient(profile).doRequestAsync(request(), null).get(10, TimeUnit.SECONDS)).isSuccess());
    }
}
