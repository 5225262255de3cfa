/*
 * Static pass-throughs that return two ids, a process id and the open-files limit. Each call is
 * delegated, unchanged, to one Platform taken from PlatformFactory when the class loads.
 */
package com.ixlatra.jna.posix;

import com.ixlatra.jna.Platform;
import com.ixlatra.jna.PlatformFactory;
import com.ixlatra.jna.types.Rlimit;

import java.util.logging.Logger;

public class JNAPosixProcessCommands {
    private static final Logger log = Logger.getLogger(JNAPosixProcessCommands.class.getName());
    private static Platform platform = PlatformFactory.getPlatform();

    public static long getuid() {
        return platform.getuid();
    }

    public static long getgid() {
        return platform.getgid();
    }

    public static long getpid() {
        return platform.getpid();
    }

    /**
     * Returns the platform's Rlimit as is, holding a current and a maximum value.
     */
    public static Rlimit getOpenFilesLimit() {
        return platform.getOpenFilesLimit();
    }

}
