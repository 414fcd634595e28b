/*
 * Stand-in for the gmsse national-encryption TLS provider: it serves SSLContext "TLS" and
 * TrustManagerFactory "X509" by handing on to the JDK's own TLS. The national TLCP cipher
 * suites are not rebuilt.
 */
package com.aliyun.gmsse;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public class GMProvider extends Provider {

    public GMProvider() {
        super("GMProvider", 1.0, "Stand-in: TLS handed on to the JDK");
        put("SSLContext.TLS", TlsContext.class.getName());
        put("TrustManagerFactory.X509", X509TrustManagerFactory.class.getName());
    }

    public static class TlsContext extends SSLContextSpi {
        private final SSLContext jdk;

        public TlsContext() throws NoSuchAlgorithmException {
            jdk = SSLContext.getInstance("TLS");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            jdk.init(km, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return jdk.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return jdk.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return jdk.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return jdk.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return jdk.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return jdk.getClientSessionContext();
        }
    }

    public static class X509TrustManagerFactory extends TrustManagerFactorySpi {
        private final TrustManagerFactory jdk;

        public X509TrustManagerFactory() throws NoSuchAlgorithmException {
            jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            jdk.init(ks);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws java.security.InvalidAlgorithmParameterException {
            jdk.init(spec);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return jdk.getTrustManagers();
        }
    }
}
