/*
 * Runs UniversalPlugin with the TranPortal version 1 map of terminal term1 against the test
 * gateway. Fields go in and come out by id, and lookups do not depend on case. The tests cover a
 * normal reply, an error reply defined by the map, loading the map itself, required settings,
 * masked tracing and replies that differ from what the map expects.
 */
package com.soltavio.commerce.gateway.plugins;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class UniversalPluginTest extends GatewayTestBase {

    /**
     * Only card, amount and track id are set; currency and action are left out.
     */
    private static UniversalPlugin plugin() {
        UniversalPlugin plugin = new UniversalPlugin();
        plugin.setTerminalAlias("term1");
        plugin.setResourcePath(resourcePath);
        plugin.setTransactionType("TranPortal");
        plugin.setVersion("1");
        plugin.set("card", "4444333322221111");
        plugin.set("amt", "10.65");
        plugin.set("trackid", "U-1");
        return plugin;
    }

    @Test
    public void transactionReturnsTheMapsReplyFields() {
        UniversalPlugin plugin = plugin();
        assertTrue(plugin.getErrorText(), plugin.performTransaction());
        // get finds fields whatever the case of the id, as result and TrackId show, while
        // getResponseFields keys are upper case, e.g. RESPONSECODE; a field the reply lacks gives
        // null.
        assertEquals("NOT CAPTURED", plugin.get("result"));
        assertEquals("U-1", plugin.get("TrackId"));
        assertEquals("05", plugin.getResponseFields().get("RESPONSECODE"));
        assertTrue(plugin.get("tranid").length() > 0);
        assertNull(plugin.get("error_code_tag"));
    }

    @Test
    public void gatewayErrorIsReadThroughTheMapsErrorType() {
        UniversalPlugin plugin = plugin();
        plugin.set("amt", "");
        // An empty amount still returns true because the gateway's error reply matches the map's
        // error response type; error_code_tag is then GW002 and result is null.
        assertTrue(plugin.performTransaction());
        assertEquals("GW002", plugin.get("error_code_tag"));
        assertNull(plugin.get("result"));
    }

    @Test
    public void loadAndParseXMLFileReturnsTheMap() {
        TransactionData map = plugin().loadAndParseXMLFile();
        // The map's first request lists the fields sent, passwordhash among them, and its second
        // response has type error; getFieldByID finds ERROR_TEXT regardless of case.
        TransactionDataRequest request = (TransactionDataRequest) map.getRequests().get(0);
        ArrayList ids = new ArrayList();
        for (Object field : request.getFields()) {
            ids.add(((TransactionDataField) field).getId());
        }
        assertTrue(ids.contains("card"));
        assertTrue(ids.contains("passwordhash"));
        TransactionDataResponse error = (TransactionDataResponse) map.getResponses().get(1);
        assertEquals("error", error.getType());
        assertNotNull(error.getFieldByID("ERROR_TEXT"));
    }

    @Test
    public void terminalAliasAndResourcePathAreRequired() {
        UniversalPlugin plugin = plugin();
        plugin.setTerminalAlias("");
        // Without an alias the transaction fails with a fixed !ERROR! text, and a null resource
        // path makes loadAndParseXMLFile return null with its own message.
        assertFalse(plugin.performTransaction());
        assertEquals("!ERROR! Terminal Alias is required.", plugin.getErrorText());

        plugin = plugin();
        plugin.setResourcePath(null);
        assertNull(plugin.loadAndParseXMLFile());
        assertEquals("!ERROR! Resource Path is required.", plugin.getErrorText());
    }

    @Test
    public void traceHasPasswordCardAndCvvMasked() {
        SecureResource settings = new SecureResource("term1", resourcePath, null, null);
        assertTrue(settings.getSecureSettings());
        UniversalPlugin plugin = plugin();
        plugin.set("cvv2", "149");
        plugin.setTraceOn();
        assertTrue(plugin.performTransaction());
        String trace = plugin.getTraceMessages();
        assertTrue(trace, trace.contains("<card>****</card>"));
        assertFalse(trace.contains("4444333322221111"));
        // The cvv2 value must not show either in the XML request or in a name = value trace line.
        assertFalse(trace.contains("<cvv2>149") || trace.contains("CVV2 = 149"));
        assertFalse(trace.contains(settings.getPassword()));
    }

    @Test
    public void replyIsReadWithoutDeclarationAndFailsOnATypeNotInTheMap() {
        try {
            // A reply with no XML declaration is still parsed and read through the map.
            gateway.setReply("<transaction><response type=\"result\"><result>CAPTURED</result></response></transaction>");
            UniversalPlugin plugin = plugin();
            assertTrue(plugin.getErrorText(), plugin.performTransaction());
            assertEquals("CAPTURED", plugin.get("result"));

            gateway.setReply("<?xml version=\"1.0\"?><transaction><response type=\"reversal\"><result>VOIDED</result></response></transaction>");
            // A response type the map lacks makes performTransaction return false with a message
            // naming the type, and the earlier result is no longer returned.
            assertFalse(plugin.performTransaction());
            assertEquals("!ERROR! Type 'reversal' not found in the XML Maps.", plugin.getErrorText());
            assertNull(plugin.get("result"));
        } finally {
            gateway.setReply(null);
        }
    }
}
