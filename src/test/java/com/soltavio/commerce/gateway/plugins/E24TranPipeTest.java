/*
 * Drives e24TranPipe end to end against the HTTPS test gateway that GatewayTestBase starts,
 * checking reply fields, error replies, response-code handling, request logging, clearing and text
 * encoding. The gateway declines by default, so results are NOT CAPTURED with code 05 unless a
 * test calls setApprove(true) or setReply. Both settings live in the class-wide gateway object, so
 * each test that changes one restores it in a finally block and later tests see the default again.
 */
package com.soltavio.commerce.gateway.plugins;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class E24TranPipeTest extends GatewayTestBase {

    /**
     * Builds a fresh pipe for terminal term1 with a fixed card, cvv2 149, amount 33.33 and action
     * 1; only the track id varies, which lets the log test find its own request.
     */
    private static e24TranPipe payment(String trackId) {
        e24TranPipe pipe = new e24TranPipe();
        pipe.setAlias("term1");
        pipe.setResourcePath(resourcePath);
        pipe.setCard("4444333322221111");
        pipe.setCvv2("149");
        pipe.setAmt("33.33");
        pipe.setAction("1");
        pipe.setTrackId(trackId);
        return pipe;
    }

    @Test
    public void transactionReturnsTheGatewayReplyFields() throws Exception {
        e24TranPipe pipe = payment("TRACK-1");
        pipe.setUdf1("u1");
        pipe.setUdf2("u2");
        pipe.setUdf3("u3");
        pipe.setUdf4("u4");
        pipe.setUdf5("u5");

        // A decline still returns SUCCESS: the outcome shows in getResult and getResponseCode, not
        // in the return value.
        assertEquals(e24TranPipe.SUCCESS, pipe.performTransaction());
        assertEquals("NOT CAPTURED", pipe.getResult());
        assertEquals("05", pipe.getResponseCode());
        assertTrue(pipe.getAuth().length() > 0);
        assertTrue(pipe.getRef().length() > 0);
        assertTrue(pipe.getTransId().length() > 0);
        assertEquals("TRACK-1", pipe.getTrackId());
        // The five user-defined fields still read back as set, in order, after the transaction.
        assertEquals("u1u2u3u4u5", pipe.getUdf1() + pipe.getUdf2() + pipe.getUdf3() + pipe.getUdf4() + pipe.getUdf5());
    }

    @Test
    public void gatewayErrorAnswerFailsWithCodeAndText() throws Exception {
        e24TranPipe pipe = payment("TRACK-2");
        // An empty card makes the gateway answer with error GW002; the pipe then returns FAILURE,
        // with the code in getErrorMsg, the text in getErrorText and an empty result.
        pipe.setCard("");

        assertEquals(e24TranPipe.FAILURE, pipe.performTransaction());
        assertEquals("GW002", pipe.getErrorMsg());
        assertTrue(pipe.getErrorText().contains("Card number and amount are required"));
        assertEquals("", pipe.getResult());
    }

    @Test
    public void approvedResponseCode00IsReadAs0() throws Exception {
        gateway.setApprove(true);
        try {
            e24TranPipe pipe = payment("TRACK-3");
            assertEquals(e24TranPipe.SUCCESS, pipe.performTransaction());
            assertEquals("CAPTURED", pipe.getResult());
            // The approving reply carries response code 00, which the pipe exposes as 0.
            assertEquals("0", pipe.getResponseCode());
        } finally {
            gateway.setApprove(false);
        }
    }

    @Test
    public void loggedRequestHasCredentialsAndCardMasked() throws Exception {
        e24TranPipe pipe = payment("TRACK-LOG");
        assertEquals(e24TranPipe.SUCCESS, pipe.performTransaction());

        String log = new String(Files.readAllBytes(Paths.get("target/sbm-test-request.log")));
        // The log can hold requests from earlier tests, so only the last <request> block, written
        // by this transaction, is examined.
        int at = log.lastIndexOf("<request>");
        String request = log.substring(at, log.indexOf("</request>", at));
        assertTrue(request.contains("<trackid>TRACK-LOG</trackid>"));
        // The terminal id 1000 stays readable, while password, passwordhash, card and cvv2 must
        // each appear as ****, and the full card number may appear nowhere in the log.
        assertTrue(request.contains("<id>1000</id>"));
        for (String tag : new String[] {"password", "passwordhash", "card", "cvv2"}) {
            assertTrue(tag, request.contains("<" + tag + ">****</" + tag + ">"));
        }
        assertFalse(log.contains("4444333322221111"));
    }

    @Test
    public void clearAllFieldsEmptiesRequestAndResults() throws Exception {
        e24TranPipe pipe = payment("TRACK-4");
        assertEquals(e24TranPipe.SUCCESS, pipe.performTransaction());

        // clearAllFields resets request values and results alike. After alias and resource path
        // are set again the request lacks card and amount, so the gateway's GW002 error comes
        // back.
        pipe.clearAllFields();
        assertEquals("", pipe.getResult() + pipe.getAuth() + pipe.getTransId() + pipe.getTrackId() + pipe.getAlias());

        pipe.setAlias("term1");
        pipe.setResourcePath(resourcePath);
        assertEquals(e24TranPipe.FAILURE, pipe.performTransaction());
        assertEquals("GW002", pipe.getErrorMsg());
    }

    /**
     * The timeout turns a stall on the empty <cardbalance/> element into a failure instead of a
     * hang; that element reads as an empty string and the elements after it are still read.
     */
    @Test(timeout = 10000)
    public void replyWithAnEmptyElementIsReadPastIt() throws Exception {
        gateway.setReply("<response><result>CAPTURED</result><cardbalance/><tranid>77</tranid><responsecode>00</responsecode></response>");
        try {
            e24TranPipe pipe = payment("TRACK-5");
            assertEquals(e24TranPipe.SUCCESS, pipe.performTransaction());
            assertEquals("CAPTURED", pipe.getResult());
            assertEquals("", pipe.getCardBalance());
            assertEquals("77", pipe.getTransId());
            assertEquals("0", pipe.getResponseCode());
        } finally {
            gateway.setReply(null);
        }
    }

    @Test
    public void nonAsciiTextReachesTheGatewayIntact() throws Exception {
        e24TranPipe pipe = payment("TRACK-6");
        // Accented characters in udf1 must survive the round trip to the gateway unchanged.
        pipe.setUdf1("Caf\u00e9 M\u00fcller");
        assertEquals(e24TranPipe.SUCCESS, pipe.performTransaction());
        assertEquals("Caf\u00e9 M\u00fcller", pipe.getUdf1());
    }
}
