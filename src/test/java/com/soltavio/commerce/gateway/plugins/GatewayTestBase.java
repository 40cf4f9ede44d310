package com.soltavio.commerce.gateway.plugins;

import gateway.GatewayStandIn;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/** Starts the gateway stand-in on a free loopback port, with merchant folder shop1 holding term1 and term2. */
public abstract class GatewayTestBase {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    protected static GatewayStandIn gateway;
    protected static String resourcePath;

    @BeforeClass
    public static void startGateway() throws Exception {
        File merchant = new File(folder.getRoot(), "shop1");
        gateway = new GatewayStandIn(merchant, 0, "term1", "term2");
        resourcePath = merchant.getPath() + File.separator;
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }
}
