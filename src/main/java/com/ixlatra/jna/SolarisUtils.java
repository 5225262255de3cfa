package com.ixlatra.jna;

import com.ixlatra.jna.types.Utsname;
import com.renrilin.utils.Os;

import java.util.logging.Logger;

public class SolarisUtils {
    private static final Logger log = Logger.getLogger(SolarisUtils.class.getName());

    /**
     * Only Solaris is refined; every other value is returned unchanged. For Solaris it calls uname
     * through PlatformFactory and throws if that fails.
     */
    public static Os getOS(Os os) throws PlatformException {
        // Basically the only info we need to fill in is if its Solaris...
        if (os != Os.Solaris) {
            return os;
        }

        Platform platform = PlatformFactory.getPlatform();
        Utsname rv = platform.uname();

        // Lower-cased so the prefix tests ignore case, e.g. "SNV_134" still matches "snv".
        String version = rv.getVersion().toLowerCase();
        if (version.startsWith("snv")) {
            // This is OpenSolaris
            return Os.OpenSolaris;
        }
        else if (version.startsWith("generic")) {
            // This is plain Solaris (e.g. Solaris 10)
            return Os.Solaris;
        }

        log.info("Unexpected version string: " + version + ", returning generic Solaris");
        return Os.Solaris;
    }
}
