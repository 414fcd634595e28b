/*
 * Starts two TLS servers with different keystores, then checks national-encryption clients against
 * them. A profile whose CA file is ca1.pem reaches server1. A call to server2 fails, and the
 * handshake error arrives as the cause of an ASClientException. A CmpClient with national
 * encryption enabled also reaches server1.
 */
package com.aliyun.asapi;

import static com.aliyun.asapi.TestSupport.certs;
import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.serverTls;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.client.DefaultASClient;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.request.CmpCommonRequest;
import com.aliyun.asapi.request.CommonRequest;

import java.io.File;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * National-encryption TLS, through the GMProvider stand-in.
 */
class NationalTlsTest {

    private static String server1;
    private static String server2;

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back into the URL.
        server1 = "https://127.0.0.1:" + StandInServer.start(0, serverTls("server1.p12")).getLocalPort();
        server2 = "https://127.0.0.1:" + StandInServer.start(0, serverTls("server2.p12")).getLocalPort();
    }

    @Test
    void profileTrustsTheCaAtCaPath() throws Exception {
        ASProfile profile = new ASProfile();
        profile.setSdkSource("test");
        profile.setRegionId("cn-test-1");
        profile.setNationalEncryptionAlgorithm(true);
        // Only this CA file is configured. Whether each server is trusted depends on the
        // certificate in its keystore.
        profile.setCaPath(new File(certs(), "ca1.pem").getPath());
        DefaultASClient client = new DefaultASClient(profile);

        CommonRequest trusted = request();
        // The profile has no endpoint, so each request carries its own.
        trusted.setEndpoint(server1);
        assertTrue(client.doRequest(trusted).isSuccess());

        CommonRequest untrusted = request();
        untrusted.setEndpoint(server2);
        ASClientException e = assertThrows(ASClientException.class, () -> client.doRequest(untrusted));
        // The SSLHandshakeException is kept as the cause, so callers can tell a trust failure from
        // other client errors.
        assertInstanceOf(SSLHandshakeException.class, e.getCause());
    }

    @Test
    void cmpClientCallsWithNationalEncryption() {
        CmpClient client = new CmpClient();
        client.setSdkSource("test");
        // No CA file is configured for this client, unlike the profile in the test above.
        client.enableNationalEncryption();
        assertTrue(client.invokeApi(server1, new CmpCommonRequest("secretName", "secretKey", "/regions", HttpMethod.GET))
                .isSuccess());
    }
}
