package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

import java.util.logging.Logger;

/**
 * Enables the backup status, warning and severe emails for non channel partner clients.
 * 
 */
public class UpgradeM22BackupStatusEnabled implements IUpgrade {

    private static final String NAME = UpgradeM22BackupStatusEnabled.class.getSimpleName();

    private static final Logger log = Logger.getLogger(NAME);

    /**
     * The check uses an upgrade flag in the model rather than the email settings, so emails a user
     * later turns off are not switched back on.
     */
    public boolean isAlreadyApplied(CPService cpS) {
        // channel partner clients are treated as already applied
        boolean cp = cpS.getConfig().channelPartner.getValue().booleanValue();
        boolean applied = cp;

        if (!applied) {
            applied = cpS.getModel().isUpgradeFlag(NAME);
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        // only non channel partner clients are changed
        boolean cp = cpS.getConfig().channelPartner.getValue().booleanValue();
        if (!cp) {

            cpS.getConfig().serviceBackup.backupStatusEmailEnabled.setValue(true);
            cpS.getConfig().serviceBackup.warningEmailEnabled.setValue(true);
            cpS.getConfig().serviceBackup.severeEmailEnabled.setValue(true);
            cpS.getConfig().save();
            
            // The flag is recorded only after the config is saved, so a failure before this point
            // leaves the upgrade to run again.
            cpS.getModel().addUpgradeFlag(NAME);
            cpS.getModel().save();
        }
    }

}
