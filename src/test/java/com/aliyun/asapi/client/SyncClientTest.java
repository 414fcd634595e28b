/*
 * Exercises DefaultASClient end to end, mostly against the gateway's echo of method, path, query,
 * headers and body, and against small HttpServer handlers that return errors, streams, redirects
 * or no answer. The client is built once with retryCount(1) and the gateway as endpoint; tests
 * that need another server set the endpoint on the request. Signatures are recomputed outside the
 * library by rpcSignature from the echoed body and the secret in request(), so changes to
 * canonicalisation, key or algorithm show up as mismatches. Tests that start a server stop it in
 * finally, so ports and threads don't leak into other tests.
 */
package com.aliyun.asapi.client;

import static com.aliyun.asapi.TestSupport.callLog;
import static com.aliyun.asapi.TestSupport.closedPort;
import static com.aliyun.asapi.TestSupport.echoed;
import static com.aliyun.asapi.TestSupport.json;
import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.server;
import static com.aliyun.asapi.TestSupport.sha256Hex;
import static com.aliyun.asapi.TestSupport.standIn;
import static com.aliyun.asapi.TestSupport.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.HttpMethod;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.http.DefaultHttpClient;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ASProfileBuilder;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CommonResponse;
import com.aliyun.asapi.sign.HmacSha1Signer;
import com.aliyun.asapi.sign.HmacSm3Signer;
import com.aliyun.asapi.sign.Signer;
import com.aliyun.asapi.sign.composer.Acs3SignatureComposer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SyncClientTest {

    private static DefaultASClient client;

    @BeforeAll
    static void setUp() throws Exception {
        // retryCount(1) means one retry, so a call that gets no answer is attempted twice, as
        // callWithNoAnswerIsRetriedRetryCountTimes counts.
        client = new DefaultASClient(ASProfileBuilder.asProfileBuilder()
                .endpoint(standIn()).sdkSource("test").regionId("cn-test-1").retryCount(1).build());
    }

    @Test
    void postSendsSignedJsonBody() throws Exception {
        CommonRequest request = request();
        // The parameter goes in as pageSize but is asserted below as PageSize, so the client
        // capitalises the first letter of body parameter names.
        request.putBodyParameter("pageSize", 10);

        CommonResponse response = client.doRequest(request);

        assertEquals(200, response.getHttpStatus());
        assertTrue(response.isSuccess());
        assertTrue(response.getHeaderEagleEyeTraceId().length() > 0);
        JsonNode echoed = echoed(response.getData());
        assertEquals("POST", echoed.get("method").asText());
        // The echoed body is a JSON string holding the sent JSON, so it is parsed a second time.
        JsonNode body = json(echoed.get("body").asText());
        assertEquals("DescribeRegions", body.get("Action").asText());
        // request() sets no region, so RegionId comes from the profile.
        assertEquals("cn-test-1", body.get("RegionId").asText());
        assertEquals(10, body.get("PageSize").asInt());
        assertEquals("HMAC-SHA256", body.get("SignatureMethod").asText());
        JsonNode headers = echoed.get("headers");
        assertEquals("test", headers.get("x-acs-caller-sdk-source").asText());
        // This prefix is the library's release string, so the assertion must change whenever that
        // string does.
        assertTrue(headers.get("User-Agent").asText().startsWith("AsapiJavaSDK/1.0.7.3-RELEASE"));
        // The signature is recomputed over every field of the sent body, including
        // SignatureMethod, with HMAC-SHA256 as the default.
        assertEquals(rpcSignature("POST", body, "HMAC-SHA256"), headers.get("Signature").asText());
    }

    @Test
    void getSendsParametersInQuery() throws Exception {
        CommonRequest request = request();
        request.setHttpMethod(HttpMethod.GET);

        JsonNode echoed = echoed(client.doRequest(request).getData());

        assertEquals("GET", echoed.get("method").asText());
        assertTrue(echoed.get("query").asText().contains("Action=DescribeRegions"));
        // A GET carries its parameters only in the query, and the echoed body is an empty string.
        assertEquals("", echoed.get("body").asText());
    }

    @Test
    void missingFieldsFailWithTheirMessage() {
        CommonRequest noAction = request();
        // A missing action is rejected with AsapiSDK.ParamsException before any request is sent.
        noAction.setSysAction(null);
        ASClientException e = assertThrows(ASClientException.class, () -> client.doRequest(noAction));
        assertEquals("AsapiSDK.ParamsException", e.getErrCode());
        assertEquals("You should set Action in request parameters", e.getErrMsg());

        CommonRequest stsWithoutToken = request();
        // A key id starting with STS. makes SecurityToken required, and request() sets none.
        stsWithoutToken.setAccessKeyId("STS.testKeyId");
        e = assertThrows(ASClientException.class, () -> client.doRequest(stsWithoutToken));
        assertEquals("You should set SecurityToken in request parameters", e.getErrMsg());
    }

    @Test
    void failedCallWritesExceptionRecord() throws Exception {
        String endpoint = "http://127.0.0.1:" + closedPort();
        ASProfile profile = ASProfileBuilder.asProfileBuilder().endpoint(endpoint).sdkSource("test")
                .regionId("cn-test-1").build();
        List<String> callLog = callLog(profile);

        ASClientException e = assertThrows(ASClientException.class, () -> new DefaultASClient(profile).doRequest(request()));

        assertEquals("AsapiSDK.ServerUnreachable", e.getErrCode());
        assertEquals(1, callLog.size());
        assertTrue(callLog.get(0).contains("||DescribeRegions||POST|" + endpoint));
        // The exception record ends with the error code followed directly by the message, with no
        // separator, and then "||".
        assertTrue(callLog.get(0).endsWith("||AsapiSDK.ServerUnreachable" + e.getErrMsg() + "||"));
    }

    @Test
    void acs3SigningSendsAuthorization() throws Exception {
        CommonRequest request = request();
        // With the ACS3 composer the signature travels in an Authorization header instead of a
        // Signature header.
        request.setSignatureComposer(new Acs3SignatureComposer());
        request.putQueryParameter("PageSize", "10");
        request.putHeadParameter("X-Acs-Zone", "zone-a");

        JsonNode echoed = echoed(client.doRequest(request).getData());

        // The canonical request stays readable after the call, and the header name appears
        // lower-cased there.
        assertTrue(request.getCanonicalRequest().contains("\nx-acs-zone:zone-a\n"));
        // The query holds exactly PageSize=10; the client adds nothing to it under ACS3 signing.
        assertEquals("PageSize=10", echoed.get("query").asText());
        JsonNode headers = echoed.get("headers");
        // SignedHeaders must include x-acs-content-sha256, and the signature must be 64 lower-case
        // hex digits, the size of a SHA-256 output.
        assertTrue(headers.get("Authorization").asText().matches("ACS3-HMAC-SHA256 Credential=testKeyId,"
                + "SignedHeaders=[a-z0-9;-]*x-acs-content-sha256[a-z0-9;-]*,Signature=[0-9a-f]{64}"));
        assertEquals(sha256Hex(echoed.get("body").asText()), headers.get("x-acs-content-sha256").asText());
    }

    @Test
    void signersSetOnRequestSignWithTheirAlgorithm() throws Exception {
        // Each signer must write its own name as SignatureMethod and produce the signature
        // rpcSignature computes for that algorithm.
        for (Signer signer : new Signer[]{HmacSha1Signer.getInstance(), HmacSm3Signer.getInstance()}) {
            CommonRequest request = request();
            request.setSigner(signer);

            JsonNode echoed = echoed(client.doRequest(request).getData());

            JsonNode body = json(echoed.get("body").asText());
            assertEquals(signer.getSignerName(), body.get("SignatureMethod").asText());
            assertEquals(rpcSignature("POST", body, signer.getSignerName()),
                    echoed.get("headers").get("Signature").asText());
        }
    }

    @Test
    void successNeedsTheHeaderAndA2xxStatus() {
        // Success needs both a 2xx status and the success header: a missing header, "FALSE" or
        // status 500 each give false.
        assertTrue(response(200, "true").isSuccess());
        assertFalse(response(200, null).isSuccess());
        assertFalse(response(200, "FALSE").isSuccess());
        assertFalse(response(500, "true").isSuccess());
    }

    @Test
    void signatureFailureBecomesExceptionWithTraceId() throws Exception {
        HttpServer gateway = server(exchange -> {
            // The path picks the error code: the signature-validation code is thrown as an
            // ASClientException, while any other code comes back as an ordinary unsuccessful
            // response.
            String error = exchange.getRequestURI().getPath().equals("/other")
                    ? "asapi.server.other.error" : "asapi.server.request.validate.signature.failed";
            byte[] body = ("{\"errorCode\":\"" + error + "\",\"eagleEyeTraceId\":\"trace-1\","
                    + "\"asapiErrorMessage\":\"signature mismatch\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            CommonRequest request = request();
            request.setEndpoint(url(gateway));
            ASClientException e = assertThrows(ASClientException.class, () -> client.doRequest(request));
            assertEquals("asapi.server.request.validate.signature.failed", e.getErrCode());
            assertEquals("signature mismatch", e.getErrMsg());
            // The trace id is taken from eagleEyeTraceId in the error body.
            assertEquals("trace-1", e.getTraceId());

            CommonRequest other = request();
            other.setEndpoint(url(gateway) + "/other");
            CommonResponse response = client.doRequest(other);
            assertEquals(400, response.getHttpStatus());
            assertFalse(response.isSuccess());
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    void streamResponseJoinsLines() throws Exception {
        HttpServer gateway = server(exchange -> {
            // A length of 0 makes the JDK server send a chunked body of any length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("line1\nline2\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        try {
            CommonRequest request = request();
            request.setEndpoint(url(gateway));
            request.setStreamResponse(true);
            // In stream mode the lines are joined without their newlines, so "line1\nline2\n"
            // becomes "line1line2".
            assertEquals("line1line2", client.doRequest(request).getData());
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    void redirectIsFollowedWithPost() throws Exception {
        String target = standIn() + "/moved";
        HttpServer gateway = server(exchange -> {
            exchange.getResponseHeaders().set("Location", target);
            // 302 with a 5-byte body, the length of "Moved", pointing at /moved on the gateway.
            exchange.sendResponseHeaders(302, 5);
            exchange.getResponseBody().write("Moved".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        try {
            CommonRequest request = request();
            request.setEndpoint(url(gateway));
            JsonNode echoed = echoed(client.doRequest(request).getData());
            // The redirected call reaches /moved still as a POST rather than being turned into a
            // GET.
            assertEquals("POST", echoed.get("method").asText());
            assertEquals("/moved", echoed.get("path").asText());
            // Reflection reads the private connection manager of the instance
            // DefaultHttpClient.getInstance(null) returns; zero leased connections shows the
            // redirect response's connection was given back.
            Field pool = DefaultHttpClient.class.getDeclaredField("connManager");
            pool.setAccessible(true);
            assertEquals(0, ((PoolingHttpClientConnectionManager) pool.get(DefaultHttpClient.getInstance(null)))
                    .getTotalStats().getLeased());
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    void callWithNoAnswerIsRetriedRetryCountTimes() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer gateway = server(exchange -> {
            calls.incrementAndGet();
            // Closing the exchange without sending a response makes the client see a
            // NoHttpResponseException.
            exchange.close();
        });
        try {
            CommonRequest request = request();
            request.setEndpoint(url(gateway));
            ASClientException e = assertThrows(ASClientException.class, () -> client.doRequest(request));
            assertInstanceOf(NoHttpResponseException.class, e.getCause());
            // Two calls are the first attempt plus the one retry from retryCount(1).
            assertEquals(2, calls.get());
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    void parseAsResponseReadsStatusAndTrimmedBody() throws Exception {
        // A response built in memory lets parseAsResponse be tested without any network.
        BasicHttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, 201, "Created");
        httpResponse.setEntity(new StringEntity("  a\nb  \n", StandardCharsets.UTF_8));
        CommonResponse response = client.parseAsResponse(request(), httpResponse);
        assertEquals(201, response.getHttpStatus());
        // Surrounding whitespace is trimmed while the inner newline stays, so "  a\nb  \n" gives
        // "a\nb".
        assertEquals("a\nb", response.getData());

        CommonRequest streamed = request();
        streamed.setStreamResponse(true);
        httpResponse.setEntity(new StringEntity("a\nb\n", StandardCharsets.UTF_8));
        // A streamed body loses its newlines, so "a\nb\n" gives "ab".
        assertEquals("ab", client.parseAsResponse(streamed, httpResponse).getData());

        httpResponse.setEntity(new StringEntity("", StandardCharsets.UTF_8));
        // An empty body yields null data, not an empty string.
        assertNull(client.parseAsResponse(request(), httpResponse).getData());
    }

    private static CommonResponse response(int status, String successHeader) {
        BasicHttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        // The header is added only when a value is given, so null tests a response without it.
        if (successHeader != null) {
            httpResponse.addHeader(CommonResponse.HEADER_X_ACS_ASAPI_SUCCESS, successHeader);
        }
        return new CommonResponse(httpResponse, false);
    }

    /**
     * The RPC signature worked out apart from the library: METHOD&%2F&encoded sorted parameters,
     * keyed with the secret and "&".
     */
    private static String rpcSignature(String method, JsonNode params, String algorithm) throws Exception {
        // Parameter names are sorted by String order; for example Action and A give A then Action,
        // so the query is "A=1&Action=X".
        List<String> names = new ArrayList<>();
        params.fieldNames().forEachRemaining(names::add);
        Collections.sort(names);
        StringBuilder query = new StringBuilder();
        for (String name : names) {
            // Names and values are percent-encoded one by one, joined with "=" and "&", and the
            // whole query is encoded once more below.
            query.append(query.length() > 0 ? "&" : "").append(Signer.percentEncode(name)).append('=')
                    .append(Signer.percentEncode(params.get(name).asText()));
        }
        // The string to sign is the method, "&", the encoded path "/" as %2F, "&", and the encoded
        // query.
        byte[] data = (method + "&%2F&" + Signer.percentEncode(query.toString())).getBytes(StandardCharsets.UTF_8);
        // The key is the secret from request() followed by "&", so changing that secret in
        // request() breaks these checks.
        byte[] key = "testSecret&".getBytes(StandardCharsets.UTF_8);
        byte[] signature;
        // HMAC-SM3 is computed with BouncyCastle's HMac over SM3, whose output is 32 bytes as
        // getMacSize reports.
        if ("HMAC-SM3".equals(algorithm)) {
            HMac mac = new HMac(new SM3Digest());
            mac.init(new KeyParameter(key));
            mac.update(data, 0, data.length);
            signature = new byte[mac.getMacSize()];
            mac.doFinal(signature, 0);
        } else {
            // Any name other than HMAC-SHA1 or HMAC-SM3 falls back to HmacSHA256, which covers the
            // default HMAC-SHA256.
            String jca = "HMAC-SHA1".equals(algorithm) ? "HmacSHA1" : "HmacSHA256";
            Mac mac = Mac.getInstance(jca);
            mac.init(new SecretKeySpec(key, jca));
            signature = mac.doFinal(data);
        }
        // Standard Base64 with padding, compared character for character with the Signature
        // header.
        return Base64.getEncoder().encodeToString(signature);
    }
}
