/*
 * Adds one exclude pattern on every platform plus platform-specific ones, marks the backup paths
 * as modified now, copies a positive verify interval into the maintenance interval, and saves.
 * isAlreadyApplied checks only the common pattern. So the platform patterns and the interval copy
 * happen only when a missing common pattern triggers run.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.BackupConfig;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

/**
 * Add a pattern for the private data storage directory
 * 
 * Add platform specific system exclude patterns
 * 
 */
public class UpgradeM19 implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM19.class.getName());

    /**
     * Matches a path segment that is "42" or eight or more digits, followed by a segment starting
     * with "cp" or "~"; ".../12345678/cpx/f" matches, while ".../1234567/cpx/f" does not.
     */
    private static final String ALL_ADDED_SYS_EX = ".*/(?:42|\\d{8,})/(?:cp|~).*";

    private static final String LINUX_ADDED_SYS_EX = "/sys/.*";
    private static final String WIN_ADDED_SYS_EX = ".*ntuser.dat.*";

    private static final String MAC_ADDED_SYS_EX1 = "/private/var/tmp/.*";
    private static final String MAC_ADDED_SYS_EX2 = "/private/var/folders/.*";

    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied = true;

        ServiceConfig servConf = cpS.getConfig();
        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // only the pattern common to all platforms is checked
        if (!sysExList.contains(ALL_ADDED_SYS_EX)) {
            applied = false;
        }

        log.info("UpgradeM19.isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying UpgradeM19");
        ServiceConfig servConf = cpS.getConfig();

        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        sysExList.addPattern(ALL_ADDED_SYS_EX);

        // On a platform other than these three, only the common pattern is added.
        if (SystemProperties.isOs(Os.Linux)) {
            sysExList.addPattern(LINUX_ADDED_SYS_EX);
        } else if (SystemProperties.isOs(Os.Windows)) {
            sysExList.addPattern(WIN_ADDED_SYS_EX);
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            sysExList.addPattern(MAC_ADDED_SYS_EX1);
            sysExList.addPattern(MAC_ADDED_SYS_EX2);
        }

        BackupConfig backup = servConf.serviceBackup.backup;

        // Stamps the backup path settings as changed at the current time, after the exclude edits
        // above.
        backup.backupPaths.setLastModifiedToNow();

        // Set the maintenance interval to the verify interval.
        Long verifyInterval = backup.verifyInterval.getValue();
        // A null, zero or negative verify interval leaves the maintenance interval as it was.
        if (verifyInterval != null && verifyInterval > 0) {
            backup.maintenanceInterval.setValue(verifyInterval.longValue());
        }

        servConf.save();
        log.info("DONE Applying UpgradeM19");
    }

}
