/*
 * On Linux, drops the "/mnt/" system exclude from the list in both its bare form and its
 * ".*"-suffixed form, then saves the config. isAlreadyApplied reports not applied only on Linux
 * while either form is still present.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

public class UpgradeM18a implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM18a.class.getName());

    /**
     * This is the form that UpgradeM18's fixSystemExclude produces from "/mnt/" on non-Windows,
     * non-Mac systems; REMOVED_SYS_EX2 is the bare form it started from.
     */
    private static final String REMOVED_SYS_EX = "/mnt/.*";
    private static final String REMOVED_SYS_EX2 = "/mnt/";

    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied;

        ServiceConfig servConf = cpS.getConfig();
        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // applied if we are not on linux or if the pattern doesn't exist in the list
        // Just use shorthand to express the boolean
        applied = !(SystemProperties.isOs(Os.Linux) && (sysExList.contains(REMOVED_SYS_EX) || sysExList.contains(REMOVED_SYS_EX2)));

        log.info("UpgradeM18a.isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying UpgradeM18a");
        ServiceConfig servConf = cpS.getConfig();

        // M18a - Remove /mnt from system excludes.

        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // run itself does no platform check; it relies on isAlreadyApplied returning true
        // everywhere except Linux.
        sysExList.removePattern(REMOVED_SYS_EX);
        sysExList.removePattern(REMOVED_SYS_EX2);

        servConf.save();
        log.info("DONE Applying UpgradeM18a");
    }

}
