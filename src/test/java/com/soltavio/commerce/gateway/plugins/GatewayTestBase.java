/*
 * Shared JUnit setup for the plug-in tests. Before a test class runs, it starts the test gateway
 * over a temporary merchant folder and points every HttpsURLConnection in the JVM at a TLS context
 * that trusts the gateway's keystore; after the class, it stops the gateway.
 */
package com.soltavio.commerce.gateway.plugins;

import gateway.GatewayStandIn;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the gateway stand-in on a free loopback port, with merchant folder shop1 holding term1 and term2,
 * and has HTTPS connections trust its certificate.
 */
public abstract class GatewayTestBase {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    protected static GatewayStandIn gateway;
    protected static String resourcePath;

    @BeforeClass
    public static void startGateway() throws Exception {
        File merchant = new File(folder.getRoot(), "shop1");
        gateway = new GatewayStandIn(merchant, 0, "term1", "term2");
        // The trailing separator is needed because SecureResource appends resource.cgn straight to
        // this path.
        resourcePath = merchant.getPath() + File.separator;

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(merchant, "gateway.p12"))) {
            store.load(in, GatewayStandIn.STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // This default applies JVM-wide to connections created afterwards, so the plug-ins need no
        // TLS settings of their own.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }
}
