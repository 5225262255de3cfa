/*
 * Stand-in for jtux's UConstant (the jtux POSIX-for-Java library, which no package registry serves), with only the
 * constant the program uses.
 */
package jtux;

import com.sun.jna.Platform;

public class UConstant {

    /** getrlimit resource for the number of open files (7 on Linux, 5 on Solaris, 8 on the BSDs and Mac OS X) */
    public static final int RLIMIT_NOFILE = Platform.isLinux() ? 7 : Platform.isSolaris() ? 5 : 8;
}
