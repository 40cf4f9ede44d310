package com.soltavio.demo;

import com.soltavio.commerce.gateway.plugins.SecureResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages a list of terminals. Scans a directory for subdirectories with the resource.cgn file
 * inside, and then pulls out the list of terminal aliases to be loaded.
 *
 */

@SuppressWarnings({"JavaDoc", "HardCodedStringLiteral"})
public class Resources{
    public static final String ALIAS = "Alias";
    public static final String MERCHANT = "Merchant";
    public static final String RESOURCE = "ResourcePath";

    public static ArrayList resources = null;

    private Resources(){
    }

    public static boolean isLoaded(){
        return (resources != null);
    }
    
    // Scans only the direct subdirectories of directorypath; nested directories are not searched.
    public static ArrayList getAvailableResources(String directorypath) {
        // create a File object for the found upper directorypath files
        File fileDirectory = new File(directorypath);

        //make certain this directorypath exists and is a directory
        if (!fileDirectory.isDirectory())
            return null;

        // A directory with no usable resource.cgn gives null here, although resources still holds
        // the empty list from the scan.
        if (!getAvailableResources(fileDirectory))
            return null;

        return resources;
    }

    private static boolean getAvailableResources(File fileDirectory) {
        boolean returnValue = false;
        // Each scan replaces the shared list, so results from an earlier scan are discarded even
        // when this one finds nothing.
        resources = new ArrayList();

        // Get the List of Files in a Directory
        String path = fileDirectory.getPath();
        String[] merchantDirectories = fileDirectory.list();

        // One SecureResource is reused for every directory, with only its resource path changed
        // before each alias lookup.
        SecureResource secureResource = new SecureResource(null, null, null, null);
        ArrayList aliases;

        //loop for the rest of the directories
        for (int i = 0; i < merchantDirectories.length; i++) {

            // create a File object for the found upper directorypath files
            File merchantDirectory = new File(path, merchantDirectories[i]);

            // Get the List of Files in this Directory
            if (merchantDirectory.isDirectory()) {
                // Grab a list of files
                String[] resourceFiles = merchantDirectory.list();

                //check all of the files
                for (int fileCnt = 0; fileCnt < resourceFiles.length; fileCnt++) {
                    //if there's a proper file then we have something here
                    if (resourceFiles[fileCnt].equalsIgnoreCase("resource.cgn")) {              //NON-NLS
                        //grab all the aliases from this resource file
                        aliases = new ArrayList();
                        // The trailing separator is part of the path handed to SecureResource;
                        // RESOURCE below stores the same form.
                        secureResource.setResourcePath(merchantDirectory.getPath() + File.separator);
                        secureResource.getTerminalAliases(aliases);

                        //if there are some aliases here then add them to the resources
                        //this is a valid resource and should be added to our list
                        if (!aliases.isEmpty()) {
                            // Each terminal map holds an Object[] of aliases under ALIAS, the
                            // directory name under MERCHANT and the path with a trailing separator
                            // under RESOURCE.
                            HashMap newTerminal = new HashMap();
                            newTerminal.put(ALIAS, aliases.toArray());
                            newTerminal.put(MERCHANT, merchantDirectory.getName());
                            newTerminal.put(RESOURCE, merchantDirectory.getPath() + File.separator);

                            resources.add(newTerminal);

                            returnValue = true;
                        }
                    }
                }
            } // Leave the Directory
        } // Leave Folder or Directory

        // True only if at least one directory holding resource.cgn yielded a non-empty alias list.
        return returnValue;
    }
}
