/*
 * On Windows, adds an exclude for the Local Settings temp directory and a case-insensitive
 * ntuser.dat exclude, removes the older ntuser.dat pattern, and saves. On other platforms only the
 * save runs, and isAlreadyApplied reports true.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

/*
 * Add 2 exclude patterns
 * 
 */
public class UpgradeM20 implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM20.class.getName());

    private static final String NAME = UpgradeM20.class.getSimpleName();

    private static final String WIN_ADDED_SYS_EX = ".*/Local Settings/Temp.*";
    /**
     * "(?i)" makes the match case-insensitive. The leading "/" requires ntuser.dat to start a path
     * segment, whereas WIN_REMOVED_SYS_EX matched it anywhere in the path.
     */
    private static final String WIN_ADDED_SYS_EX2 = "(?i).*/ntuser.dat.*";
    private static final String WIN_REMOVED_SYS_EX = ".*ntuser.dat.*";

    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied = true;

        ServiceConfig servConf = cpS.getConfig();
        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        boolean isWin = SystemProperties.isOs(Os.Windows);
        if (isWin) {
            // Only the two added patterns are checked; whether the old pattern is still present is
            // not.
            if (!sysExList.contains(WIN_ADDED_SYS_EX) || !sysExList.contains(WIN_ADDED_SYS_EX2)) {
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

        boolean isWin = SystemProperties.isOs(Os.Windows);
        if (isWin) {
            sysExList.addPattern(WIN_ADDED_SYS_EX);
            sysExList.addPattern(WIN_ADDED_SYS_EX2);
            // The patterns differ as strings, so removing the old one after the adds leaves both
            // new patterns in place.
            sysExList.removePattern(WIN_REMOVED_SYS_EX);
        }

        servConf.save();
        log.info("DONE Applying " + NAME);
    }

}
