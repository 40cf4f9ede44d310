/*
 * Tests Resources.getAvailableResources over a folder of merchant folders, using the folder and
 * resourcePath that GatewayTestBase provides. A merchant folder with a resource file should give
 * one HashMap of aliases, merchant and resource path. A missing folder, or one whose only merchant
 * folder has no resource file, should give null.
 */
package com.soltavio.demo;

import static org.junit.Assert.*;

import com.soltavio.commerce.gateway.plugins.GatewayTestBase;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;

public class ResourcesTest extends GatewayTestBase {

    @Test
    public void listsMerchantFoldersWithTheirAliases() throws Exception {
        // An empty merchant folder must be skipped, so the count stays at one.
        new File(folder.getRoot(), "empty-merchant").mkdir();

        ArrayList resources = Resources.getAvailableResources(folder.getRoot().getPath());
        assertEquals(1, resources.size());
        HashMap terminal = (HashMap) resources.get(0);
        // ALIAS holds an Object array; comparing it as a list makes the order count, term1 before
        // term2.
        assertEquals(Arrays.asList("term1", "term2"), Arrays.asList((Object[]) terminal.get(Resources.ALIAS)));
        assertEquals("shop1", terminal.get(Resources.MERCHANT));
        assertEquals(resourcePath, terminal.get(Resources.RESOURCE));
    }

    @Test
    public void missingFolderOrNoResourceFileGivesNull() throws Exception {
        assertNull(Resources.getAvailableResources(new File(folder.getRoot(), "missing").getPath()));

        File noResource = folder.newFolder();
        new File(noResource, "merchant").mkdir();
        assertNull(Resources.getAvailableResources(noResource.getPath()));
    }
}
