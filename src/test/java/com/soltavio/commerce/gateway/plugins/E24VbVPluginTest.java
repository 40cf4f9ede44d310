/*
 * Checks e24VbVPlugin's three-step flow and its text handling against the test gateway from
 * GatewayTestBase, using terminal term2. One object runs enrollment, payer authentication and
 * authorization in turn, and each step's reply fields are read. Other tests cover markup in
 * customer text, masking in debug output, an empty reply element and a gateway error. Tests that
 * change the shared gateway's reply restore it in finally.
 */
package com.soltavio.commerce.gateway.plugins;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class E24VbVPluginTest extends GatewayTestBase {

    /**
     * Terminal term2 with a fixed card, 10.00 in currency 840 and track id ORDER-7; no action is
     * set.
     */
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
        // The default gateway answers enrollment with ENROLLED, and the ACS URL, PAReq and payment
        // id must all be non-empty.
        assertEquals(e24VbVPlugin.SUCCESS, plugin.performVETransaction());
        assertEquals("ENROLLED", plugin.getResult());
        assertTrue(plugin.getACSURL().length() > 0);
        assertTrue(plugin.getPAReq().length() > 0);
        String paymentId = plugin.getPaymentId();
        assertTrue(paymentId.length() > 0);

        plugin.setPARes("signed-pares");
        // Once the PARes is set, payer authentication declines with NOT CAPTURED but echoes the
        // track id and udf1 and gives an auth code.
        assertEquals(e24VbVPlugin.SUCCESS, plugin.performPATransaction());
        assertEquals("NOT CAPTURED", plugin.getResult());
        assertEquals("ORDER-7", plugin.getTrackId());
        assertEquals("note", plugin.getUdf1());
        assertTrue(plugin.getAuth().length() > 0);

        // the same object goes on to the authorization, after a reply without eci or xid
        plugin.setTrackId("ORDER-7");
        assertEquals(e24VbVPlugin.SUCCESS, plugin.performTransaction());
        assertEquals("NOT CAPTURED", plugin.getResult());
        // The authorization's response code is read through getAuthToken, and the raw reply must
        // hold the same tranid that the getter returns.
        assertEquals("05", plugin.getAuthToken());
        assertTrue(plugin.getTranId().length() > 0);
        assertEquals("ORDER-7", plugin.getTrackId());
        assertTrue(plugin.getRawResponse(), plugin.getRawResponse().contains("<tranid>" + plugin.getTranId() + "</tranid>"));
    }

    @Test
    public void markupInCustomerTextIsSentAsText() throws Exception {
        e24VbVPlugin plugin = plugin();
        // Customer text with & and < must still give a well-formed exchange, which the NOT
        // CAPTURED result shows.
        plugin.setMember("Smith & Sons");
        plugin.setAddress("Flat 2 <rear>");
        assertEquals(plugin.geterrorMsg(), e24VbVPlugin.SUCCESS, plugin.performTransaction());
        assertEquals("NOT CAPTURED", plugin.getResult());
    }

    @Test
    public void debugOutputHasPasswordCardAndCvvMasked() throws Exception {
        // The term2 settings are read directly so the real password can be searched for in the
        // captured output.
        SecureResource settings = new SecureResource("term2", resourcePath, null, null);
        assertTrue(settings.getSecureSettings());
        e24VbVPlugin plugin = plugin();
        plugin.setCVV2("149");
        plugin.setDebug(true);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to catch the debug printing, and the finally block
        // puts it back even if an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(e24VbVPlugin.SUCCESS, plugin.performTransaction());
            // the password loaded by the first call is now in the message itself
            assertEquals(e24VbVPlugin.SUCCESS, plugin.performVETransaction());
        } finally {
            System.setOut(stdout);
        }
        // Both the printed output and the plug-in's debug message are searched; card and cvv2 must
        // show only as ****.
        String shown = printed + plugin.getDebugMsg();
        assertTrue(shown.contains("<card>****</card><cvv2>****</cvv2>"));
        assertFalse(shown.contains("4444333322221111"));
        assertFalse(shown.contains("<cvv2>149"));
        assertFalse(shown.contains(settings.getPassword()));
    }

    @Test(timeout = 10000)
    public void replyWithAnEmptyElementIsReadPastIt() throws Exception {
        // An empty <PAReq/> element must not stop the reading of the paymentid that follows it;
        // the timeout turns a stall into a failure.
        gateway.setReply("<response><result>ENROLLED</result><PAReq/><paymentid>42</paymentid></response>");
        try {
            e24VbVPlugin plugin = plugin();
            assertEquals(e24VbVPlugin.SUCCESS, plugin.performVETransaction());
            assertEquals("ENROLLED", plugin.getResult());
            assertEquals("42", plugin.getPaymentId());
        } finally {
            gateway.setReply(null);
        }
    }

    @Test
    public void gatewayErrorAnswerFailsWithItsText() throws Exception {
        e24VbVPlugin plugin = plugin();
        // An empty amount makes the gateway answer GW002, which performVETransaction reports as
        // FAILURE with the code in geterrorMsg.
        plugin.setAmt("");
        assertEquals(e24VbVPlugin.FAILURE, plugin.performVETransaction());
        assertTrue(plugin.geterrorMsg().contains("GW002"));
    }
}
