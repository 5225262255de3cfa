package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;

import java.util.logging.Logger;

/**
 * Provide a more significant version number for... The installer version number. 
 * Existing versions have used the client version.
 * 
 */
public class UpgradeM21InstallVersion implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM21InstallVersion.class.getName());

    private static final String NAME = UpgradeM21InstallVersion.class.getSimpleName();

    /**
     * Used both as the stored install version and as the threshold compared with the last known
     * version.
     */
    private static final long VERSION_IDENTIFIER = 1231130849047L;

    /**
     * Needs running only when a last known version exists and is less than or equal to
     * VERSION_IDENTIFIER; an equal value counts as not applied.
     */
    @Override
    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied = false;
        
        ServiceConfig config = cpS.getConfig();

        // applied when there is no last known version or it is newer than this version
        final Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();
        if (lastKnownVersion == null || lastKnownVersion > VERSION_IDENTIFIER) {
            applied = true;
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying " + NAME);

        cpS.getConfig().installVersion.setValue(VERSION_IDENTIFIER);

        log.info("DONE Applying " + NAME);
    }
}
