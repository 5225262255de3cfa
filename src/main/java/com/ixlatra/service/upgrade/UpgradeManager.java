/*
 * Runs each registered configuration upgrade against the service, in registration order. run fills
 * the static list, asks each upgrade whether it is already applied, and runs only the ones that
 * are not, so later upgrades see the configuration as changed by earlier ones.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManager {
    private static final Logger log = Logger.getLogger(UpgradeManager.class.getName());

    private static List<IUpgrade> upgrades = new ArrayList<IUpgrade>();

    /**
     * Order matters here: UpgradeM23Excludes runs before UpgradeM23ConfigPatternsCleanup, which
     * clears and rebuilds the same system-exclude list.
     */
    static private void register() {
        upgrades.add(new UpgradeM17());
        upgrades.add(new UpgradeM18());
        upgrades.add(new UpgradeM18a());
        upgrades.add(new UpgradeM18b());
        upgrades.add(new UpgradeM19());
        upgrades.add(new UpgradeM19a());
        upgrades.add(new UpgradeM20());
        upgrades.add(new UpgradeM21InstallVersion());
        upgrades.add(new UpgradeM22ServiceKeys());
        upgrades.add(new UpgradeM22Excludes());
        upgrades.add(new UpgradeM22ManualFileWatch());
        upgrades.add(new UpgradeM22BackupPermission());
        upgrades.add(new UpgradeM22BackupStatusEnabled());
        upgrades.add(new UpgradeM23RetentionPolicy());
        upgrades.add(new UpgradeM23Excludes());
        upgrades.add(new UpgradeM23ConfigPatternsCleanup());
    }

    static public void run(CPService app) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("Running UpgradeManager...");
        }
        register();

        for (IUpgrade u : upgrades) {
            if (!u.isAlreadyApplied(app)) {
                // A failure in one upgrade is logged at WARNING and the loop continues. An
                // exception from isAlreadyApplied falls outside this try and ends the loop.
                try {
                    u.run(app);
                } catch (Throwable e) {
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                }
            }
        }
    }
}
