/*
 * Appends a folder to the java.library.path and jna.library.path system properties, skipping a
 * property where the folder is already listed.
 */
package com.renrilin.lang;

import java.io.File;
import java.io.IOException;

/**
 * Adds folders to the native library search path of the running program: to java.library.path,
 * and to jna.library.path, where JNA looks for the libraries it loads.
 */
public class LibPathHacker {

    private static final String[] PROPERTIES = { "java.library.path", "jna.library.path" };

    /**
     * Adds the folder at the end of the search paths; a folder already in them is not added
     * again.
     */
    public static synchronized void addDir(String dir) throws IOException {
        if (dir == null) {
            throw new IOException("No library folder given");
        }
        for (String property : PROPERTIES) {
            String current = System.getProperty(property);
            // An unset or empty property becomes just the folder, with no leading separator.
            if (current == null || current.length() == 0) {
                System.setProperty(property, dir);
            } else if (!contains(current, dir)) {
                System.setProperty(property, current + File.pathSeparator + dir);
            }
        }
    }

    private static boolean contains(String path, String dir) {
        // Compares whole entries exactly, so /lib and /lib/ count as different folders.
        for (String p : path.split(File.pathSeparator)) {
            if (p.equals(dir)) {
                return true;
            }
        }
        return false;
    }
}
