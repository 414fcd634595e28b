/*
 * With ca1.p12 set as the profile keystore, the client trusts only chains that the keystore's CA
 * vouches for and also checks the host name. server1, signed by CA 1, succeeds. server2, signed by
 * CA 2, fails the handshake with error code AsapiSDK.ServerUnreachable. A server presenting
 * ca1.p12 itself fails afterwards on the name check.
 */
package com.aliyun.asapi;

import static com.aliyun.asapi.TestSupport.certs;
import static com.aliyun.asapi.TestSupport.request;
import static com.aliyun.asapi.TestSupport.serverTls;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.asapi.client.DefaultASClient;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.request.CommonRequest;

import java.io.File;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class TlsKeystoreTest {

    @Test
    void keystoreDecidesWhichServersAreTrusted() throws Exception {
        ASProfile profile = new ASProfile();
        profile.setSdkSource("test");
        profile.setRegionId("cn-test-1");
        profile.setDeceive(false);
        // ca1.p12 holds CA 1's key pair and certificate; here it serves only as trust material,
        // opened with the shared password.
        profile.setCreFile(new File(certs(), "ca1.p12"));
        profile.setCrePwd("changeit");
        DefaultASClient client = new DefaultASClient(profile);

        CommonRequest trusted = request();
        trusted.setEndpoint("https://127.0.0.1:" + StandInServer.start(0, serverTls("server1.p12")).getLocalPort());
        assertTrue(client.doRequest(trusted).isSuccess());

        CommonRequest untrusted = request();
        untrusted.setEndpoint("https://127.0.0.1:" + StandInServer.start(0, serverTls("server2.p12")).getLocalPort());
        // CA 2 is absent from the keystore, so the chain is rejected and the call maps to
        // AsapiSDK.ServerUnreachable.
        ASClientException e = assertThrows(ASClientException.class, () -> client.doRequest(untrusted));
        assertEquals("AsapiSDK.ServerUnreachable", e.getErrCode());
        assertInstanceOf(SSLHandshakeException.class, e.getCause());

        CommonRequest otherName = request();
        otherName.setEndpoint("https://127.0.0.1:" + StandInServer.start(0, serverTls("ca1.p12")).getLocalPort());
        e = assertThrows(ASClientException.class, () -> client.doRequest(otherName));
        assertInstanceOf(SSLPeerUnverifiedException.class, e.getCause());
    }
}
