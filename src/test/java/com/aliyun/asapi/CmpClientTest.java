/*
 * Tests CmpClient.invokeApi against local HTTP servers from TestSupport. The first test checks the
 * signed request as the echo server sees it. Others cover a uri pattern with path parameters, the
 * messages for missing settings, a redirect reported as data, a chunked answer, and a lost answer
 * retried once. Servers started inside a test are stopped in finally blocks so their ports are
 * freed even when an assertion fails.
 */
package com.aliyun.asapi;

import static com.aliyun.asapi.TestSupport.json;
import static com.aliyun.asapi.TestSupport.server;
import static com.aliyun.asapi.TestSupport.sha256Hex;
import static com.aliyun.asapi.TestSupport.standIn;
import static com.aliyun.asapi.TestSupport.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.request.CmpCommonRequest;
import com.aliyun.asapi.response.CmpCommonResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CmpClientTest {

    /**
     * The SDK source is set because invokeApi refuses a client without one, as
     * missingSettingsFailWithTheirMessage shows.
     */
    private static CmpClient client() {
        CmpClient client = new CmpClient();
        client.setSdkSource("test");
        return client;
    }

    @Test
    void invokeApiSendsSignedRequest() throws Exception {
        CmpCommonRequest request = new CmpCommonRequest("secretName", "secretKey", "/regions", HttpMethod.POST);
        // The space in the name shows percent encoding, arriving as "page%20size=10".
        request.putQueryParameter("page size", "10");
        request.putBodyParameter("name", "demo");
        request.putHeadParameter(CmpCommonRequest.HEADER_X_CMP_REQUESTID, "req-1");

        CmpCommonResponse response = client().invokeApi(standIn(), request);

        assertEquals(200, response.getHttpStatus());
        assertTrue(response.isSuccess());
        JsonNode echoed = json(response.getData());
        assertEquals("POST", echoed.get("method").asText());
        // The client sends the uri "/regions" under an "/openapi" prefix and with a trailing
        // slash.
        assertEquals("/openapi/regions/", echoed.get("path").asText());
        assertEquals("page%20size=10", echoed.get("query").asText());
        assertEquals("{\"name\":\"demo\"}", echoed.get("body").asText());
        JsonNode headers = echoed.get("headers");
        assertEquals("req-1", headers.get("X-cmp-requestid").asText());
        assertEquals(CmpClient.CMP_VERSION_DEFAULT, headers.get("X-cmp-version").asText());
        // The content hash header must equal the SHA-256 hex of the exact JSON body received, so
        // serialization and hashing agree.
        assertEquals(sha256Hex("{\"name\":\"demo\"}"), headers.get("x-acs-content-sha256").asText());
        // The pattern fixes the ten signed header names in sorted order, including caller headers
        // that the client adds before signing. It also requires a 64-character lowercase hex
        // signature, which is 32 bytes.
        assertTrue(headers.get("Authorization").asText().matches("ACS3-HMAC-SHA256 Credential=secretName,"
                + "SignedHeaders=content-type;x-acs-caller-ip;x-acs-caller-sdk-language;x-acs-caller-sdk-source;"
                + "x-acs-caller-sdk-version;x-acs-content-sha256;x-acs-date;x-acs-signature-nonce;"
                + "x-cmp-requestid;x-cmp-version,Signature=[0-9a-f]{64}"));
    }

    @Test
    void uriPatternTakesPathParameters() throws Exception {
        CmpCommonRequest request = new CmpCommonRequest("secretName", "secretKey");
        request.setMethod(HttpMethod.GET);
        // "[id]" is replaced by the value of path parameter "id": "/instances/[id]/disks" with id
        // i-7 becomes "/openapi/instances/i-7/disks/".
        request.setUriPattern("/instances/[id]/disks");
        request.setPathParameters(Collections.singletonMap("id", "i-7"));

        JsonNode echoed = json(client().invokeApi(standIn(), request).getData());

        assertEquals("GET", echoed.get("method").asText());
        assertEquals("/openapi/instances/i-7/disks/", echoed.get("path").asText());
    }

    @Test
    void missingSettingsFailWithTheirMessage() throws Exception {
        CmpCommonRequest request = new CmpCommonRequest("secretName", "secretKey", "/regions", HttpMethod.GET);
        // A blank endpoint of one space counts as missing.
        RuntimeException e = assertThrows(RuntimeException.class, () -> client().invokeApi(" ", request));
        assertTrue(e.getMessage().contains("You should set cmp endpoint"));

        // A new CmpClient without setSdkSource fails naming that setter, even with a valid
        // endpoint.
        e = assertThrows(RuntimeException.class, () -> new CmpClient().invokeApi(standIn(), request));
        assertTrue(e.getMessage().contains("'ASClient->setSdkSource'"));

        // With neither uri nor a uri pattern left, the third message is expected.
        request.setUri(null);
        e = assertThrows(RuntimeException.class, () -> client().invokeApi(standIn(), request));
        assertTrue(e.getMessage().contains("You should set uri/uriPattern+pathParameters"));
    }

    @Test
    void redirectIsReportedInData() throws Exception {
        HttpServer cmp = server(exchange -> {
            exchange.getResponseHeaders().set("Location", "http://login.example/");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        try {
            CmpCommonRequest request = new CmpCommonRequest("secretName", "secretKey", "/regions", HttpMethod.POST);
            CmpCommonResponse response = client().invokeApi(url(cmp), request);
            // The redirect is not followed. The status stays 302, isSuccess is false, and data
            // becomes JSON whose message names the Location target.
            assertEquals(302, response.getHttpStatus());
            assertFalse(response.isSuccess());
            JsonNode data = json(response.getData());
            assertEquals("302", data.get("code").asText());
            assertEquals("HTTP[302] -> redirect to http://login.example/", data.get("message").asText());
        } finally {
            cmp.stop(0);
        }
    }

    @Test
    void answersAreReadWithoutLengthAndLostOnesRetriedOnce() throws Exception {
        AtomicInteger lost = new AtomicInteger();
        HttpServer cmp = server(exchange -> {
            // Requests to "/lost" are counted and closed without any answer.
            if (exchange.getRequestURI().getPath().contains("/lost")) {
                lost.incrementAndGet();
                exchange.close();
                return;
            }
            // With HttpServer, a length of 0 means the body is chunked, so the client must read it
            // with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{\"data\":\"chunked\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        try {
            // getData here is the value of the answer's "data" field, not the whole body.
            assertEquals("chunked", client().invokeApi(url(cmp),
                    new CmpCommonRequest("secretName", "secretKey", "/regions", HttpMethod.GET)).getData());

            RuntimeException e = assertThrows(RuntimeException.class, () -> client().invokeApi(url(cmp),
                    new CmpCommonRequest("secretName", "secretKey", "/lost", HttpMethod.GET)));
            assertTrue(e.getMessage().contains("NoHttpResponseException"));
            // Two arrivals mean the first try plus exactly one retry before the
            // NoHttpResponseException surfaces.
            assertEquals(2, lost.get());
        } finally {
            cmp.stop(0);
        }
    }
}
