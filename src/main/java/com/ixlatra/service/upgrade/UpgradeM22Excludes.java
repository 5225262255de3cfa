/*
 * Adds platform-specific system-exclude patterns, two on Mac and one on Windows, then saves the
 * config. isAlreadyApplied follows the same platform switch, so on any other platform it reports
 * true and run would only save.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

/**
 * Add patterns to exclude Entourage temp files and /private/Network on mac
 * Add a pattern for the Windows AppData temp directory
 * 
 */
public class UpgradeM22Excludes implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM22Excludes.class.getName());

    private static final String NAME = UpgradeM22Excludes.class.getSimpleName();

    // Entourage temp files
    private static final String MAC_ADDED_SYS_EX = ".*/Microsoft User Data/Entourage Temp/.*";

    /**
     * Anchored at the root, so it matches only paths that begin with /private/Network/.
     */
    private static final String MAC_ADDED_SYS_EX2 = "/private/Network/.*";

    /**
     * There is no "/" between Temp and ".*", so names that merely start with Temp match as well,
     * for example ".../AppData/Local/Temporary/x".
     */
    private static final String WIN_ADDED_SYS_EX = ".*/AppData/Local/Temp.*";

    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied = true;

        ServiceConfig servConf = cpS.getConfig();
        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // Calling equals on the constant, not on os, means a null result from getOs selects
        // neither branch instead of throwing.
        Os os = SystemProperties.getOs();

        if (Os.Macintosh.equals(os)) {
            // Missing either Mac pattern is enough to make run add both.
            if (!sysExList.contains(MAC_ADDED_SYS_EX) || !sysExList.contains(MAC_ADDED_SYS_EX2)) {
                applied = false;
            }
        } else if (Os.Windows.equals(os)) {
            if (!sysExList.contains(WIN_ADDED_SYS_EX)) {
                applied = false;
            }

        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying " + NAME);

        ServiceConfig servConf = cpS.getConfig();
        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        Os os = SystemProperties.getOs();

        if (Os.Macintosh.equals(os)) {
            sysExList.addPattern(MAC_ADDED_SYS_EX);
            sysExList.addPattern(MAC_ADDED_SYS_EX2);
        } else if (Os.Windows.equals(os)) {
            sysExList.addPattern(WIN_ADDED_SYS_EX);
        }

        servConf.save();
        log.info("DONE Applying " + NAME);
    }

}
