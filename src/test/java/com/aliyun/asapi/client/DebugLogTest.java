/*
 * Checks the debug records the clients log when ASCLIENT_DEBUG is sdk; setUp asserts the variable
 * so the class fails early in any run without it. Each test gets a fresh profile and captured
 * logger, so record counts start at zero. A successful synchronous call writes one record
 * beginning with the response's trace id and holding source, product, version, action, method,
 * endpoint and status. A failed call adds two records, the last with an empty status. An
 * asynchronous call writes one record.
 */
package com.aliyun.asapi.client;

import static com.aliyun.asapi.TestSupport.callLog;
import static com.aliyun.asapi.TestSupport.closedPort;
import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ASProfileBuilder;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs with ASCLIENT_DEBUG=sdk (a surefire execution of its own).
 */
class DebugLogTest {

    private ASProfile profile;
    private List<String> callLog;

    @BeforeEach
    void setUp() throws Exception {
        // Asserting the environment first turns a misconfigured run into a clear mismatch instead
        // of puzzling count failures.
        assertEquals("sdk", System.getenv("ASCLIENT_DEBUG"));
        profile = ASProfileBuilder.asProfileBuilder().endpoint(standIn()).sdkSource("test").regionId("cn-test-1").build();
        // callLog attaches a new logger to this profile, so records from earlier tests are never
        // counted.
        callLog = callLog(profile);
    }

    @Test
    void syncCallsWriteDebugRecords() throws Exception {
        DefaultASClient client = new DefaultASClient(profile);
        CommonResponse response = client.doRequest(request());
        assertEquals(1, callLog.size());
        // The record starts with the trace id the response header carried, followed by "||".
        assertTrue(callLog.get(0).startsWith(response.getHeaderEagleEyeTraceId() + "||"));
        assertTrue(callLog.get(0).contains("||test||ecs||2018-01-01||DescribeRegions||POST||" + standIn() + "||200||"));

        CommonRequest failing = request();
        failing.setEndpoint("http://127.0.0.1:" + closedPort());
        ASClientException e = assertThrows(ASClientException.class, () -> client.doRequest(failing));
        assertEquals("AsapiSDK.ServerUnreachable", e.getErrCode());
        // The failed call adds two records, indices 1 and 2, so the size goes from 1 to 3.
        assertEquals(3, callLog.size());
        // No response arrived, so the status field between the endpoint and the next separator is
        // empty, which gives "||||".
        assertTrue(callLog.get(2).contains("||DescribeRegions||POST||" + failing.getEndpoint() + "||||"));
    }

    @Test
    void asyncCallWritesDebugRecord() throws Exception {
        CommonResponse response = new DefaultAsyncASClient(profile).doRequestAsync(request(), null).get(10, TimeUnit.SECONDS);
        assertEquals(1, callLog.size());
        assertTrue(callLog.get(0).startsWith(response.getHeaderEagleEyeTraceId() + "||"));
    }
}
