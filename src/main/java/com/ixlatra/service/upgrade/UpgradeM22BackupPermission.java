/*
 * Adds the "admin.backup.any" permission to the service model's license when that license is a
 * License without it, then saves the model. Both methods walk the same null and type checks. With
 * no model, no license, or a different ILicense implementation, isAlreadyApplied reports true and
 * run changes nothing.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;

import java.util.logging.Logger;

/**
 * Add the permission to backup any desktop to the user's license.
 * 
 * @see ILicense
 * 
 */
public class UpgradeM22BackupPermission implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM22BackupPermission.class.getName());

    private static final String NAME = UpgradeM22BackupPermission.class.getSimpleName();

    public boolean isAlreadyApplied(CPService cpS) {
        boolean applied = true;

        ServiceModel model = cpS.getModel();
        if (model != null) {
            ILicense license = model.getLicense();
            // The instanceof test limits the check to License, the class whose addPermissions run
            // calls.
            if (license != null && license instanceof License) {

                // if the permission is missing, then it needs to be added
                boolean adminBackupAny = license.isAuthorized("admin.backup.any");
                // A license that already grants the permission leaves applied true, so run is
                // skipped.
                if (!adminBackupAny) {
                    applied = false;
                }
            }
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);

        return applied;
    }

    @Override
    public void run(CPService cpS) {
        log.info("Applying " + NAME);

        ServiceModel model = cpS.getModel();
        if (model != null) {
            ILicense license = model.getLicense();
            if (license != null && license instanceof License) {
                License l = (License) license;

                // add the permission and save it locally
                l.addPermissions("admin.backup.any");
                // Saving the model stores the added permission locally.
                model.save();
            }
        }

        log.info("DONE Applying " + NAME);
    }
}
