/*
 * Static wrappers that pass link requests to one shared Platform and turn its integer result into
 * a boolean. Zero counts as success; any other value is printed to standard error and reported as
 * false.
 */
package com.ixlatra.jna.posix;

import com.ixlatra.jna.Platform;
import com.ixlatra.jna.PlatformFactory;

import java.io.File;

public class JNAPosixFileCommands {
    /**
     * Resolved once when the class loads and shared by every method, so all calls go through the
     * same Platform instance.
     */
    private static Platform platform = PlatformFactory.getPlatform();

    public static boolean symlink(String actualFilePath, String softLinkPath) {
        final int rv = platform.symlink(actualFilePath, softLinkPath);
        // Any nonzero value, negative or positive, counts as failure; the code itself is only
        // printed, never returned to the caller.
        if (rv != 0) {
            System.err.println("Unexpected rv: " + rv);
            return false;
        }
        return true;
    }

    public static boolean link(String actualFilePath, String linkPath) {
        final int rv = platform.link(actualFilePath, linkPath);
        if (rv != 0) {
            System.err.println("Unexpected rv: " + rv);
            return false;
        }
        return true;
    }

    public static boolean symlinkExists(File linkFile) {
        boolean result = false;
        return result;
    }

    public static boolean unlink(String LinkFilePath) {
        boolean result = false;
        return result;
    }

    public static boolean isSymlink(File file) {
        return platform.isSymlink(file);
    }
}
