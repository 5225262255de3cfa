/*
 * On Mac, adds a pattern to the manual file watch pattern list and saves the config. Unlike the
 * exclude upgrades, this edits manualFileWatchPatterns, not systemExcludes. isAlreadyApplied
 * checks the same list, and only on Mac.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

/**
 * Adds the Outlook database file on mac to the default watch list
 * 
 */
public class UpgradeM22ManualFileWatch implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM22ManualFileWatch.class.getName());

    private static final String NAME = UpgradeM22ManualFileWatch.class.getSimpleName();

    /**
     * The ".*" parts let any text sit between "Office" and "Identities", allow any identity folder
     * path, and accept any file name starting with "Database".
     */
    private static final String MAC_ADDED_SYS_EX = ".*/Microsoft User Data/Office.*Identities/.*/Database.*";

    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied = true;

        // On any platform other than Mac, applied stays true.
        Os os = SystemProperties.getOs();
        if (Os.Macintosh.equals(os)) {
            ServiceConfig servConf = cpS.getConfig();
            IPatternList manualFileWatch = servConf.serviceBackup.backup.backupPaths.manualFileWatchPatterns.getValue();

            if (!manualFileWatch.contains(MAC_ADDED_SYS_EX)) {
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
        // The list is fetched and the config saved on every platform; only the addPattern call is
        // limited to Mac.
        IPatternList manualFileWatch = servConf.serviceBackup.backup.backupPaths.manualFileWatchPatterns.getValue();

        Os os = SystemProperties.getOs();
        if (Os.Macintosh.equals(os)) {
            manualFileWatch.addPattern(MAC_ADDED_SYS_EX);
        }

        servConf.save();
        log.info("DONE Applying " + NAME);
    }

}
