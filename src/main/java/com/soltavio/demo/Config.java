/*
 * Holds one shared set of settings read from a properties file, and remembers that file so edits
 * made with setProperty can be written back by saveConfig. Getters return null until load
 * succeeds; listing names, setting and saving use the loaded set directly.
 */
package com.soltavio.demo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

@SuppressWarnings({"HardCodedStringLiteral", "Singleton"})
public class Config {

    private static Properties props = null;
    private static String filename = null;

    private Config() {
    }

    public static boolean isLoaded() {
        return (props != null);
    }

    public static void load(String filename) {
        // Loads the values from the file provided; the file is closed however the load ends
        try (FileInputStream in = new FileInputStream(filename)) {

            // The set is assigned before reading, so a failed read sets it back to null in the
            // catch and isLoaded reports false.
            props = new Properties();
            props.load(in);
            System.out.println("Configuration Loaded:");
            props.list(System.out);

            // Recorded only after a successful read, so saveConfig writes to the last file that
            // loaded.
            Config.filename = filename;
        } catch (Exception e) {
            e.printStackTrace();
            props = null;
        }
    }

    public static String getProperty(String key) {
        if (isLoaded())
            return props.getProperty(key);
        else
            return null;
    }

    // The default applies only to a missing key; before any load the result is null.
    public static String getProperty(String key, String dfltValue) {
        if (isLoaded())
            return props.getProperty(key, dfltValue);
        else
            return null;
    }

    public static String[] getPropertyNames(){
        Object [] keys = props.keySet().toArray();
        String [] names = new String [keys.length];

        for(int c=0; c < keys.length; c++)
            names[c] = (String)keys[c];

        return names;
    }

    public static void setProperty(String key, String value){
        props.setProperty(key, value);
    }

    public static boolean saveConfig(){
        try (FileOutputStream out = new FileOutputStream(filename))
            {
            // Rewrites the whole file with every current entry under this comment header.
            props.store(out, "Updated by Configuration Screens");                  //NON-NLS

            out.flush();
                
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        return true;
    }

}
