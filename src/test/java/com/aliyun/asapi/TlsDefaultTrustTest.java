/*
 * Checks that with setDeceive(false) and no keystore the synchronous client applies JDK trust. A
 * plain HTTP call to the gateway succeeds, while an HTTPS gateway presenting server1's chain,
 * signed by the keytool-made CA 1, fails during the handshake.
 */
package com.aliyun.asapi;

import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.serverTls;
import static com.aliyun.asapi.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.client.DefaultASClient;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.request.CommonRequest;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Certificate checks on with no keystore: the JDK's own trust store decides.
 */
class TlsDefaultTrustTest {

    @Test
    void withoutKeystoreTheJdkTrustStoreDecides() throws Exception {
        ASProfile profile = new ASProfile();
        profile.setSdkSource("test");
        profile.setRegionId("cn-test-1");
        // Turning deceive off is what takes the client out of the trust-any default that
        // TlsTrustAllTest covers.
        profile.setDeceive(false);
        DefaultASClient client = new DefaultASClient(profile);

        CommonRequest plain = request();
        plain.setEndpoint(standIn());
        // The plain HTTP call shows the profile and request are valid, so the later failure can
        // only come from the certificate.
        assertTrue(client.doRequest(plain).isSuccess());

        CommonRequest testCa = request();
        testCa.setEndpoint("https://127.0.0.1:" + StandInServer.start(0, serverTls("server1.p12")).getLocalPort());
        // CA 1 is in no JDK trust store, so the handshake fails; the client surfaces this as an
        // ASClientException whose cause is the SSLHandshakeException.
        ASClientException e = assertThrows(ASClientException.class, () -> client.doRequest(testCa));
        assertInstanceOf(SSLHandshakeException.class, e.getCause());
    }
}
