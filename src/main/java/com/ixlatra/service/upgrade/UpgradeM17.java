/*
 * Config upgrade step that reads the service config's central and authority entries, decides
 * whether the central entry must go, and clears it and saves the config when it must.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.LangUtils;

import java.util.logging.Logger;

/**
 * Drops the old 'central' computer setting once the authority setting carries an address. The service only converts
 * 'central' to 'authority' when the authority has no address, so a config that already had both kept the stale
 * 'central' entry.
 */
public class UpgradeM17 implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM17.class.getName());

    private static final String NAME = UpgradeM17.class.getSimpleName();

    /**
     * Applied when there is no old central entry, or no authority address yet (the conversion at startup handles
     * that case).
     */
    @Override
    public boolean isAlreadyApplied(CPService cpS) {
        ServiceConfig config = cpS.getConfig();
        AuthorityLocation authority = config.servicePeer.authority.getValue();
        // An authority counts only when it exists and LangUtils.hasValue accepts its address.
        boolean hasAuthority = authority != null && LangUtils.hasValue(authority.getAddress());
        // For example, central set with an authority that has an address gives false, so run
        // executes; central null, or an authority without an address, gives true.
        boolean applied = config.servicePeer.central.getValue() == null || !hasAuthority;

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying " + NAME);
        ServiceConfig config = cpS.getConfig();

        log.info("  Removing central=" + config.servicePeer.central.getValue() + ", authority="
                + config.servicePeer.authority.getValue());
        // Only central is cleared; authority is left as it is, and save persists the change.
        config.servicePeer.central.setValue(null);

        config.save();
        log.info("DONE Applying " + NAME);
    }
}
