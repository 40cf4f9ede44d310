/*
 * Checks Config's static load, getProperty, setProperty and saveConfig against a file in a JUnit
 * temporary folder, and that loading a path with no file behind it leaves Config unloaded.
 */
package com.soltavio.demo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadChangeSaveAndLoadAgain() throws Exception {
        File file = folder.newFile("demo.properties");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("resource_folder=merchants\n");
        }
        Config.load(file.getPath());
        assertEquals("merchants", Config.getProperty("resource_folder"));

        Config.setProperty("resource_folder", "other");
        // saveConfig takes no path, so the reload below reads "other" only if the save went to the
        // file last loaded.
        assertTrue(Config.saveConfig());
        Config.load(file.getPath());
        assertEquals("other", Config.getProperty("resource_folder"));
    }

    @Test
    public void unreadableFileLeavesNothingLoaded() {
        Config.load(new File(folder.getRoot(), "missing.properties").getPath());
        assertFalse(Config.isLoaded());
        // The test requires null even though a default is passed, because nothing is loaded.
        assertNull(Config.getProperty("resource_folder", "default"));
    }
}
