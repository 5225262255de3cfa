/*
 * Static pass-throughs to jtux for the process's user id, group id and pid, plus the open files
 * limit read through getrlimit.
 */
package com.renrilin.os.posix;

import java.util.logging.Logger;

import jtux.UConstant;
import jtux.UErrorException;
import jtux.UProcess;

/**
 * POSIX process queries for Mac, Linux and Solaris.
 */
public class PosixProcessCommands {

    private static final Logger log = Logger.getLogger(PosixProcessCommands.class.getName());

    public static long getuid() {
        return UProcess.getuid();
    }

    public static long getgid() {
        return UProcess.getgid();
    }

    public static long getpid() {
        return UProcess.getpid();
    }

    /**
     * @return the current and maximum number of open files; both -1 if they cannot be read
     */
    public static UProcess.s_rlimit getOpenFilesLimit() {
        UProcess.s_rlimit rlimit = new UProcess.s_rlimit();
        try {
            UProcess.getrlimit(UConstant.RLIMIT_NOFILE, rlimit);
        } catch (UErrorException e) {
            log.warning("getrlimit failed, " + e);
            // Since the structure is returned rather than null, -1 in both fields is how callers
            // detect the failure.
            rlimit.rlim_cur = -1;
            rlimit.rlim_max = -1;
        }
        return rlimit;
    }
}
