/*
 * Picks a Platform implementation from the OS reported by SystemProperties.getOs(), or returns
 * null when none applies. The Solaris and OpenSolaris getters call SolarisUtils.getOS, which calls
 * getPlatform in turn and runs uname() on the resulting SolarisPlatform to tell the two apart by
 * version string.
 */
package com.ixlatra.jna;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will instantiate the proper implementation of Platform based on the value of
 * SystemProperties.getOs().
 */
public class PlatformFactory {
    private static final Logger log = Logger.getLogger(PlatformFactory.class.getName());

    public static Platform getPlatform() {
        Os os = SystemProperties.getOs();
        switch (os) {
        case Linux:
            return new LinuxPlatform();
        case Macintosh:
            return new DarwinPlatform();
        case Solaris:
            return new SolarisPlatform();
        // Any OS without a case, OpenSolaris included, gets null, so callers must check.
        default:
            return null;
        }
    }

    public static LinuxPlatform getLinuxPlatform() {
        return SystemProperties.getOs() == Os.Linux ? new LinuxPlatform() : null;
    }

    /**
     * Returns a new instance only when SolarisUtils reports plain Solaris; a PlatformException
     * from uname() is logged at INFO and yields null.
     */
    public static SolarisPlatform getSolarisPlatform() {
        SolarisPlatform rv = null;
        try {
            if(SolarisUtils.getOS(SystemProperties.getOs()).equals(Os.Solaris)) {
                rv = new SolarisPlatform();
            }
        } catch(PlatformException pe) {
            log.log(Level.INFO, "Exception determining Solaris version", pe);
        }

        return rv;
    }

    /**
     * Same shape, but matches the OpenSolaris result, which SolarisUtils gives when the uname
     * version starts with "snv".
     */
    public static OpenSolarisPlatform getOpenSolarisPlatform() {
        OpenSolarisPlatform rv = null;
        try {
            if(SolarisUtils.getOS(SystemProperties.getOs()).equals(Os.OpenSolaris)) {
                rv = new OpenSolarisPlatform();
            }
        } catch(PlatformException pe) {
            log.log(Level.INFO, "Exception determining Solaris version", pe);
        }

        return rv;
    }
}
