package com.soltavio.commerce.gateway.plugins;

import static org.junit.Assert.*;

import org.junit.Test;

public class E24VbVPluginTest extends GatewayTestBase {

    private static e24VbVPlugin plugin() {
        e24VbVPlugin plugin = new e24VbVPlugin();
        plugin.setAlias("term2");
        plugin.setResourcePath(resourcePath);
        plugin.setCard("4444333322221111");
        plugin.setAmt("10.00");
        plugin.setCurrency("840");
        plugin.setTrackId("ORDER-7");
        return plugin;
    }

    @Test
    public void verifyEnrollmentThenPayerAuthenticationThenAuthorization() throws Exception {
        e24VbVPlugin plugin = plugin();
        plugin.setUdf1("note");
        assertEquals(e24VbVPlugin.SUCCESS, plugin.performVETransaction());
        assertEquals("ENROLLED", plugin.getResult());
        assertTrue(plugin.getACSURL().length() > 0);
        assertTrue(plugin.getPAReq().length() > 0);
        String paymentId = plugin.getPaymentId();
        assertTrue(paymentId.length() > 0);

        plugin.setPARes("signed-pares");
        assertEquals(e24VbVPlugin.SUCCESS, plugin.performPATransaction());
        assertEquals("NOT CAPTURED", plugin.getResult());
        assertEquals("ORDER-7", plugin.getTrackId());
        assertEquals("note", plugin.getUdf1());
        assertTrue(plugin.getAuth().length() > 0);

        e24VbVPlugin authorization = plugin();
        assertEquals(e24VbVPlugin.SUCCESS, authorization.performTransaction());
        assertEquals("NOT CAPTURED", authorization.getResult());
        assertEquals("05", authorization.getAuthToken());
        assertTrue(authorization.getTranId().length() > 0);
        assertEquals("ORDER-7", authorization.getTrackId());
    }

    @Test
    public void gatewayErrorAnswerFailsWithItsText() throws Exception {
        e24VbVPlugin plugin = plugin();
        plugin.setAmt("");
        assertEquals(e24VbVPlugin.FAILURE, plugin.performVETransaction());
        assertTrue(plugin.geterrorMsg().contains("GW002"));
    }
}
