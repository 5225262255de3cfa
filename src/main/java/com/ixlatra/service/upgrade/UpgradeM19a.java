/*
 * Sets the peer inbound message buffer size to exactly 2 MiB and saves the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;

import java.util.logging.Logger;

/**
 * Raises the inbound message buffer size to 2MB.
 */
public class UpgradeM19a implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM19a.class.getName());

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private static final int INBOUND_BUFFER_SIZE = 2 * 1024 * 1024;

    public boolean isAlreadyApplied(CPService cpS) {
        ServiceConfig servConf = cpS.getConfig();

        int inboundBufferSize = servConf.servicePeer.inboundMessageBufferSize.getValue();

        // Only an exact match counts as applied, so any other size, larger or smaller, is
        // overwritten by run.
        boolean applied = (inboundBufferSize == INBOUND_BUFFER_SIZE);

        log.info("UpgradeM19a.isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying UpgradeM19a");
        ServiceConfig servConf = cpS.getConfig();

        servConf.servicePeer.inboundMessageBufferSize.setValue(INBOUND_BUFFER_SIZE);

        servConf.save();
        log.info("DONE Applying UpgradeM19s");
    }

}
