/*
 * Rebuilds three backup pattern lists in the service configuration (hidden files, system excludes
 * and manual file watch patterns) for clients that are not channel partners. isAlreadyApplied
 * reports the upgrade as pending only when such a client has an empty hidden-file list or an empty
 * system-exclude list. run then clears each list and refills it with a fixed set of regular
 * expressions, some for all platforms and some tagged with an Os value, and saves the
 * configuration once at the end. Both methods leave channel-partner configurations untouched.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;

import java.util.logging.Logger;

public class UpgradeM23ConfigPatternsCleanup implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM23ConfigPatternsCleanup.class.getName());
    /**
     * The simple class name prefixes every log line, so this upgrade's decisions can be found in
     * the service log.
     */
    private static final String NAME = UpgradeM23ConfigPatternsCleanup.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService app) {
        ServiceConfig config = app.getConfig();
        // Defaults to true, so channel-partner clients, which skip the check below, are always
        // reported as applied and never rebuilt.
        boolean applied = true;

        boolean proClient = config.channelPartner.getValue();

        if (!proClient) {
            OsPatternList hidden = config.serviceBackup.hiddenFiles.getValue();
            OsPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

            // Applied only when both lists already hold at least one per-OS pattern list. For
            // example, a config whose hidden-file list has entries but whose system-exclude list
            // is empty yields false, and run then rebuilds both lists, not just the empty one.
            applied = !(sysEx.getOsPatternLists().isEmpty()) && !(hidden.getOsPatternLists()
                .isEmpty());
        }

        // Logs both inputs of the decision, so a skipped or pending upgrade can be explained from
        // the log.
        log.info(NAME + ".isAlreadyApplied - applied=" + applied + ", proClient=" + proClient);

        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();

        // Must branch on the same flag as isAlreadyApplied. For a channel partner nothing below
        // runs and the configuration is not saved.
        boolean proClient = config.channelPartner.getValue();

        if (!proClient) {
            OsPatternList hidden = config.serviceBackup.hiddenFiles.getValue();
            // Clearing first makes the list exactly the set below and drops any earlier or
            // user-added entries, so a repeated run produces the same list instead of appending to
            // it.
            hidden.clear();
            /* All Platforms */
            hidden.addPattern(".*/\\..*"); // files starting with a dot (hidden)
            hidden.addPattern("(?i).*\\.tmp"); // files/folders ending with tmp
            hidden.addPattern("(?i).*/temp/"); // files/folders contained in a temp
            // dir
            hidden.addPattern("(?i).*/tmp/"); // files/folders contained in a tmp dir
            /* Windows */
            hidden.addPattern("(?i).:/Config\\.Msi/", Os.Windows);
            hidden.addPattern(".:/ProgramData/", Os.Windows);
            hidden.addPattern(".*Thumbs\\.db", Os.Windows);
            hidden.addPattern(".*/Local Settings/History/", Os.Windows);
            hidden.addPattern(".*/NetHood/", Os.Windows);
            hidden.addPattern(".*/PrintHood/", Os.Windows);
            hidden.addPattern(".*/Cookies/", Os.Windows);
            hidden.addPattern(".*/Recent/", Os.Windows);
            hidden.addPattern(".*/SendTo/", Os.Windows);
            hidden.addPattern(".*/LocalService/", Os.Windows);
            hidden.addPattern(".*/NetworkService/", Os.Windows);
            hidden.addPattern(".*/Start Menu/", Os.Windows);
            // The (?i) prefix makes the match case-insensitive, so ".../ntuser.dat" and
            // ".../NTUSER.DAT" are both hidden.
            hidden.addPattern("(?i).*/NTUSER.*", Os.Windows);
            hidden.addPattern("(?i).:/WINDOWS/", Os.Windows);
            hidden.addPattern("(?i).:/autoexec.bat", Os.Windows);
            /* Macintosh */
            hidden.addPattern("/bin/", Os.Macintosh);
            hidden.addPattern("/etc/", Os.Macintosh);
            hidden.addPattern("/sbin/", Os.Macintosh);
            hidden.addPattern("/usr/", Os.Macintosh);
            hidden.addPattern("/sw/", Os.Macintosh);
            hidden.addPattern("/System/", Os.Macintosh);
            hidden.addPattern("/private/", Os.Macintosh);
            hidden.addPattern("/Desktop DB", Os.Macintosh);
            hidden.addPattern("/Desktop DF", Os.Macintosh);
            /* Linux */
            hidden.addPattern("/bin/", Os.Linux);
            hidden.addPattern("/boot/", Os.Linux);
            hidden.addPattern("/etc/", Os.Linux);
            hidden.addPattern("/initrd/", Os.Linux);
            hidden.addPattern("/lib/", Os.Linux);
            hidden.addPattern("/opt/", Os.Linux);
            hidden.addPattern("/sbin/", Os.Linux);
            hidden.addPattern("/usr/", Os.Linux);
            hidden.addPattern("/var/", Os.Linux);
            hidden.addPattern("/srv/", Os.Linux);
            /* Solaris */
            hidden.addPattern("/bin/", Os.Solaris);
            hidden.addPattern("/boot/", Os.Solaris);
            hidden.addPattern("/etc/", Os.Solaris);
            hidden.addPattern("/initrd/", Os.Solaris);
            hidden.addPattern("/lib/", Os.Solaris);
            hidden.addPattern("/opt/", Os.Solaris);
            hidden.addPattern("/sbin/", Os.Solaris);
            hidden.addPattern("/usr/", Os.Solaris);
            hidden.addPattern("/var/", Os.Solaris);
            hidden.addPattern("/srv/", Os.Solaris);

            // The second list is rebuilt the same way: it is cleared, then filled with the
            // all-platform patterns followed by the per-OS ones.
            OsPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
            
            // clear out all patterns
            sysEx.clear();
            
            /* All Platforms */
            sysEx.addPattern(".*/(?:42|\\d{8,})/(?:cp|~).*");
            // With (?i), the cache, log, conf, manifest and upgrade folders are excluded under any
            // directory that starts with the literal prefix in the pattern, whatever its letter
            // case.
            sysEx.addPattern("(?i).*/CrashPlan.*/(?:cache|log|conf|manifest|upgrade)/.*");
            sysEx.addPattern(".*\\.part");
            sysEx.addPattern(".*/iPhoto Library/iPod Photo Cache/.*");
            sysEx.addPattern(".*\\.cprestoretmp.*");
            /* Windows */
            sysEx.addPattern(".*\\$RECYCLE\\.BIN/.*", Os.Windows);
            sysEx.addPattern(".*/System Volume Information/.*", Os.Windows);
            sysEx.addPattern(".*/RECYCLER/.*", Os.Windows);
            sysEx.addPattern(".*/I386.*", Os.Windows);
            sysEx.addPattern(".*/pagefile.sys", Os.Windows);
            sysEx.addPattern(".*/MSOCache.*", Os.Windows);
            sysEx.addPattern(".*UsrClass\\.dat\\.LOG", Os.Windows);
            sysEx.addPattern(".*UsrClass\\.dat", Os.Windows);
            sysEx.addPattern(".*/Temporary Internet Files/.*", Os.Windows);
            sysEx.addPattern("(?i).*/ntuser.dat.*", Os.Windows);
            sysEx.addPattern(".*/Local Settings/Temp.*", Os.Windows);
            sysEx.addPattern(".*/AppData/Local/Temp.*", Os.Windows);
            sysEx.addPattern(".*/AppData/Temp.*", Os.Windows);
            /* Macintosh */
            sysEx.addPattern("/dev/.*", Os.Macintosh);
            sysEx.addPattern(".*\\.Trash.*", Os.Macintosh);
            sysEx.addPattern("/\\.vol/.*", Os.Macintosh);
            sysEx.addPattern("/mach.sym", Os.Macintosh);
            sysEx.addPattern("/mach_kernel", Os.Macintosh);
            sysEx.addPattern(".*\\.hotfiles\\.btree.*", Os.Macintosh);
            sysEx.addPattern(".*/Trash/.*", Os.Macintosh);
            sysEx.addPattern(".*/Network Trash Folder/.*", Os.Macintosh);
            sysEx.addPattern(".*/VM Storage", Os.Macintosh);
            sysEx.addPattern(".*\\.fseventsd.*", Os.Macintosh);
            sysEx.addPattern(".*/Library/Caches/.*", Os.Macintosh);
            sysEx.addPattern(".*\\.Spotlight-.*/.*", Os.Macintosh);
            sysEx.addPattern("/Network/.*", Os.Macintosh);
            sysEx.addPattern("/tmp/.*", Os.Macintosh);
            sysEx.addPattern("/cores/.*", Os.Macintosh);
            sysEx.addPattern("/afs/.*", Os.Macintosh);
            sysEx.addPattern("/automount/.*", Os.Macintosh);
            sysEx.addPattern("/private/Network/.*", Os.Macintosh);
            sysEx.addPattern("/private/tmp/.*", Os.Macintosh);
            sysEx.addPattern("/private/var/tmp/.*", Os.Macintosh);
            sysEx.addPattern("/private/var/folders/.*", Os.Macintosh);
            sysEx.addPattern("/private/var/run/.*", Os.Macintosh);
            sysEx.addPattern("/private/var/spool/postfix/.*", Os.Macintosh);
            sysEx.addPattern("/private/var/vm/.*", Os.Macintosh);
            sysEx.addPattern("/Previous Systems.localized.*", Os.Macintosh);
            sysEx.addPattern("/lost+found/.*", Os.Macintosh);
            sysEx.addPattern(".*/Microsoft User Data/Entourage Temp/.*", Os.Macintosh);
            /* Linux */
            sysEx.addPattern("/sys/.*", Os.Linux);
            sysEx.addPattern("/dev/.*", Os.Linux);
            sysEx.addPattern("/proc/.*", Os.Linux);
            sysEx.addPattern("/tmp/.*", Os.Linux);
            sysEx.addPattern(".*/lost+found/.*", Os.Linux);
            /* Solaris */
            sysEx.addPattern("/sys/.*", Os.Solaris);
            sysEx.addPattern("/dev/.*", Os.Solaris);
            sysEx.addPattern("/proc/.*", Os.Solaris);
            sysEx.addPattern("/tmp/.*", Os.Solaris);
            sysEx.addPattern(".*/lost+found/.*", Os.Solaris);

            /* manual file watch only for the Office identity databases on Macintosh */
            OsPatternList manualFileWatch = config.serviceBackup.backup.backupPaths.manualFileWatchPatterns.getValue();
            // clear out manualFileWatch patterns
            manualFileWatch.clear();
            // After the clear, this single Macintosh-tagged pattern is the only entry left in the
            // manual file watch list.
            manualFileWatch.addPattern(".*/Microsoft User Data/Office.*Identities/.*/Database.*", Os.Macintosh);
            
            // Saved once, after all three lists are rebuilt, so the changes are persisted
            // together.
            config.save();
        }

        // Logged for every client, including channel partners, for whom nothing was changed.
        log.info("DONE Applying " + NAME);
    }
}
