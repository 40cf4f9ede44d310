/*
 * Checks how SecureResource and the three plug-ins fail when the resource file, the alias entry or
 * an XML map is missing, and that the exact error message reaches each caller.
 */
package com.soltavio.commerce.gateway.plugins;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class SecureResourceTest extends GatewayTestBase {

    @Test
    public void missingFileAliasOrMapGivesFalseWithError() throws Exception {
        // A fresh empty folder has no resource.cgn, so the read fails while copying the file, and
        // the error names it.
        SecureResource noFile = new SecureResource("term1", folder.newFolder().getPath() + File.separator, null, null);
        assertFalse(noFile.getSecureSettings());
        assertTrue(noFile.getError(), noFile.getError().contains("resource.cgn"));

        // The file exists but holds no nope.xml, so readZip's message for the missing entry is the
        // error.
        SecureResource noAlias = new SecureResource("nope", resourcePath, null, null);
        assertFalse(noAlias.getSecureSettings());
        assertEquals("The ZIP Entry nope.xml does not exist.", noAlias.getError());

        File tempDir = folder.newFolder();
        // The alias entry exists but the map does not, so the error names the map; the separate,
        // empty temp folder shows that the readable copy was deleted even on this failure.
        SecureResource noMap = new SecureResource("term1", resourcePath, "TRAN_TranPortalVER_9.xml", tempDir.getPath());
        assertFalse(noMap.getSecureSettings());
        assertEquals("The ZIP Entry TRAN_TranPortalVER_9.xml does not exist.", noMap.getError());
        assertEquals("the readable copy is removed", 0, tempDir.list().length);
    }

    @Test
    public void missingAliasErrorReachesEachPlugin() throws Exception {
        e24TranPipe pipe = new e24TranPipe();
        pipe.setAlias("nope");
        pipe.setResourcePath(resourcePath);
        assertEquals(e24TranPipe.FAILURE, pipe.performTransaction());
        assertEquals("The ZIP Entry nope.xml does not exist.", pipe.getErrorMsg());

        e24VbVPlugin vbv = new e24VbVPlugin();
        vbv.setAlias("nope");
        vbv.setResourcePath(resourcePath);
        assertEquals(e24VbVPlugin.FAILURE, vbv.performTransaction());
        assertEquals("The ZIP Entry nope.xml does not exist.", vbv.geterrorMsg());

        UniversalPlugin universal = new UniversalPlugin();
        universal.setTerminalAlias("nope");
        universal.setResourcePath(resourcePath);
        assertFalse(universal.performTransaction());
        // UniversalPlugin may put its own text before SecureResource's message, so only the ending
        // is compared.
        assertTrue(universal.getErrorText().endsWith("The ZIP Entry nope.xml does not exist."));
    }
}
