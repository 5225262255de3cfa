/*
 * Adds one Windows temp-folder pattern to the system-exclude list. isAlreadyApplied reports the
 * upgrade as pending only on Windows, and only when the list does not yet contain that pattern.
 * run appends the pattern on Windows and saves the configuration on every platform.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

public class UpgradeM23Excludes implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM23Excludes.class.getName());
    private static final String NAME = UpgradeM23Excludes.class.getSimpleName();
    private static final String WIN_ADDED_SYS_EX = ".*/AppData/Temp.*";

    @Override
    public boolean isAlreadyApplied(CPService app) {
        ServiceConfig config = app.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        boolean applied = true;

        Os os = SystemProperties.getOs();

        // Non-Windows systems are always reported as applied, so run is not reached through this
        // check there.
        if (Os.Windows.equals(os) && !list.contains(WIN_ADDED_SYS_EX)) {
            applied = false;
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();

        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        Os os = SystemProperties.getOs();

        if (Os.Windows.equals(os)) {
            // Appended without clearing the list and without a contains check. The only guard
            // against a duplicate is the isAlreadyApplied check that runs first.
            sysEx.addPattern(WIN_ADDED_SYS_EX);
        }

        config.save();
        log.info("DONE Applying " + NAME);
    }
}
