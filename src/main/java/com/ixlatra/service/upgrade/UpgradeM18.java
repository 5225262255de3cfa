/*
 * Adds two patterns to the backup system-exclude list. On the current platform it also rewrites a
 * fixed set of directory excludes that end in a slash so they end in ".*", then saves the config.
 * When the channelPartner flag is true, run also turns on listening for backups. Every edit goes
 * through the IPatternList taken from the config. isAlreadyApplied looks only at the two added
 * patterns, so a list that already holds both is treated as done whatever state the directory
 * excludes are in.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

/**
 * Change the values in the excludes list where only the root of the path was matched with ".*" to match all children also.
 * 
 * Add code42 internal pattern (".*\\.cprestoretmp.*") to system excludes.
 * 
 */
public class UpgradeM18 implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM18.class.getName());

    /**
     * Both ends are wrapped in ".*", so any path containing ".cprestoretmp" anywhere matches,
     * whether in a folder name or a file name.
     */
    private static final String NEW_SYS_EX = ".*\\.cprestoretmp.*";
    // excludes the app's own cache, log, conf, manifest and upgrade directories
    private static final String NEW_SYS_EX2 = "(?i).*/" + CPService.getAppBaseName() + ".*/(?:cache|log|conf|manifest|upgrade)/.*";

    @Override
    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied;

        ServiceConfig servConf = cpS.getConfig();
        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        applied = sysExList.contains(NEW_SYS_EX) && sysExList.contains(NEW_SYS_EX2);

        log.info("UpgradeM18.isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying UpgradeM18");
        ServiceConfig servConf = cpS.getConfig();

        // channel partner clients listen for backups
        Boolean channelPartner = servConf.channelPartner.getValue();
        // The value is a boxed Boolean, so the null check avoids a NullPointerException on
        // unboxing; a null or false flag leaves listenForBackup unchanged.
        if (channelPartner != null && channelPartner) {
            servConf.servicePeer.listenForBackup.setValue(true);
        }

        IPatternList sysExList = servConf.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        sysExList.addPattern(NEW_SYS_EX);

        sysExList.addPattern(NEW_SYS_EX2);

        // Exactly one branch runs; any platform that is neither Windows nor Mac falls through to
        // the last list.
        if (SystemProperties.isOs(Os.Windows)) {
            fixSystemExclude(sysExList, ".*\\$RECYCLE\\.BIN/");
            fixSystemExclude(sysExList, ".*/System Volume Information/");
            fixSystemExclude(sysExList, ".*/RECYCLER/");
            fixSystemExclude(sysExList, ".*/Temporary Internet Files/");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            fixSystemExclude(sysExList, "/dev/");
            fixSystemExclude(sysExList, "/\\.vol/");
            fixSystemExclude(sysExList, ".*/Trash/");
            fixSystemExclude(sysExList, ".*/Network Trash Folder/");
            fixSystemExclude(sysExList, ".*/Library/Caches/");
            fixSystemExclude(sysExList, ".*\\.Spotlight-.*/");
            fixSystemExclude(sysExList, "/Network/");
            fixSystemExclude(sysExList, "/tmp/");
            fixSystemExclude(sysExList, "/cores/");
            fixSystemExclude(sysExList, "/afs/");
            fixSystemExclude(sysExList, "/automount/");

            fixSystemExclude(sysExList, "/private/tmp/");
            fixSystemExclude(sysExList, "/private/var/run/");
            fixSystemExclude(sysExList, "/private/var/spool/postfix/");
            fixSystemExclude(sysExList, "/private/var/vm/");
            fixSystemExclude(sysExList, "/lost+found/");
        } else {
            fixSystemExclude(sysExList, "/dev/");
            fixSystemExclude(sysExList, "/mnt/");
            fixSystemExclude(sysExList, "/proc/");
            fixSystemExclude(sysExList, "/lost+found/");
            fixSystemExclude(sysExList, "/tmp/");
            fixSystemExclude(sysExList, "/proc/");
        }

        // Runs after every pattern edit, so the saved config includes all of them.
        servConf.save();
        log.info("DONE Applying UpgradeM18");
    }

    /**
     * Appends ".*" to a directory pattern, so for example "/tmp/" becomes "/tmp/.*". The old entry
     * is removed before the new one is added. Anything thrown by either call is logged and
     * swallowed, so one bad pattern does not stop the later calls in run. If the removal throws,
     * the new pattern is not added.
     */
    private static void fixSystemExclude(IPatternList sysExList, String oldRegex) {
        String newRegex = oldRegex + ".*";
        try {
            // delete the old, bad one
            sysExList.removePattern(oldRegex);

            // add the new one
            sysExList.addPattern(newRegex);
        } catch (Throwable t) {
            log.warning("Exception adding new pattern " + newRegex + ", e=" + t);
        }
    }
}
