/*
 * On Windows, replaces the exclude that matched every name ending in ".sys" with one that matches
 * only files named pagefile.sys, then saves the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

public class UpgradeM18b implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM18b.class.getName());

    private static final String REMOVED_SYS_EX = ".*\\.sys";
    /**
     * Requiring "/" before the name limits the match to a file called pagefile.sys in any
     * directory, rather than every ".sys" file.
     */
    private static final String ADDED_SYS_EX = ".*/pagefile.sys";

    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied;

        ServiceConfig servConf = cpS.getConfig();
        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // applied if we are not on windows or if the pattern doesn't exist in the list
        // Just use shorthand to express the boolean
        applied = !(SystemProperties.isOs(Os.Windows) && sysExList.contains(REMOVED_SYS_EX));

        log.info("UpgradeM18b.isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying UpgradeM18b");
        ServiceConfig servConf = cpS.getConfig();

        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // The broad pattern is removed first, then the narrower one is added; run has no platform
        // check of its own.
        sysExList.removePattern(REMOVED_SYS_EX);
        sysExList.addPattern(ADDED_SYS_EX);

        servConf.save();
        log.info("DONE Applying UpgradeM18b");
    }

}
