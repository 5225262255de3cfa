/*
 * Migrates keys from a ".key" file in the config directory to ComputerUniqueId. run loads
 * ServiceKeys from that file with the model's password, stores its login key in the model, deletes
 * the file, then sets the key type and both backup keys on ComputerUniqueId. isAlreadyApplied
 * treats either a private key already on ComputerUniqueId or a missing file as done. So run goes
 * ahead only when the file exists and no private key is set.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.model.ServiceKeys;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Upgrade to support new security key scheme
 * 
 * @see SecurityKey
 * @see ServiceKeys
 * @see ComputerUniqueId
 * 
 */
public class UpgradeM22ServiceKeys implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM22ServiceKeys.class.getName());

    private static final String NAME = UpgradeM22ServiceKeys.class.getSimpleName();

    public boolean isAlreadyApplied(CPService cpS) {

        PrivateKey privateKey = cpS.getComputerUniqueId().getPrivateKey();
        // Once a private key is set, the file check below is skipped.
        if (privateKey != null) {

            // already upgraded once a private key is present
            return true;
        }

        String loc = getSecurityKeyLocation(cpS);
        File f = new File(loc);
        // Once the file is gone, this reports applied even if later steps of run did not complete.
        boolean applied = !f.exists();
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService cpS) {
        ComputerUniqueId guid = cpS.getComputerUniqueId();

        //
        // Load the old keys
        //
        String loc = getSecurityKeyLocation(cpS);
        // The file must still exist here, which is why it is deleted only after this load.
        ServiceKeys sk = ServiceKeys.load(cpS.getModel().getPassword(), loc);

        //
        // Save the login key from the old keys file as a private key.
        //
        PublicKey login = sk.getLogin() != null ? new PublicKey(sk.getLogin().getBytes()) : null;
        // A file without a login key skips the save; the file is still deleted afterwards.
        if (login != null) {
            PrivateKey p = new PrivateKey(login.array(), false);
            cpS.getModel().saveLoginKey(p);
        }

        // get rid of the v1 login key file.
        deleteFile(new File(loc));

        //
        // Set the keys
        //
        SecurityKeyType keyType = sk.isPrivateDataPassword() ? //
                SecurityKeyType.PrivatePassword : SecurityKeyType.AccountPassword;
        // If the old file has no first backup key, privateKey stays null; likewise publicKey below
        // without a second one. setKeys receives those nulls as they are.
        PrivateKey privateKey = null;
        if (sk.getBackupKey1() != null) {
            // The key bytes are read with the fixed id passed to getKey.
            SecurityKey oldPrivateKey = sk.getBackupKey1();
            // this magic string is the id of the backup private key
            byte[] oldPrivateKeyBytes = oldPrivateKey.getKey("a3021066-9af4-4270-afc0-01098243fa0f");
            privateKey = new PrivateKey(oldPrivateKeyBytes);
        }
        PublicKey publicKey = sk.getBackupKey2() != null ? new PublicKey(sk.getBackupKey2().getBytes()) : null;
        // The key type is PrivatePassword when the old file flagged a private data password, and
        // AccountPassword otherwise.
        guid.setKeys(keyType, privateKey, publicKey);
        guid.log();
    }

    /**
     * Builds confPath + "/" + name + ".key"; for example, conf path "conf" and name "svc" give
     * "conf/svc.key".
     */
    private String getSecurityKeyLocation(CPService cpS) {
        String loc = cpS.getConfig().getConfPath() + "/" + cpS.getConfig().getName() + ".key";
        return loc;
    }

    /**
     * Any Exception from deleteAll is logged and leaves success false, so it is reported as a
     * failure. The outcome is written both to the log and to standard output, and nothing is
     * rethrown to run.
     */
    private void deleteFile(File file) {
        boolean success = false;
        try {
            success = FileUtility.deleteAll(file);
        } catch (Exception e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
        if (success) {
            log.info("DELETED file=" + file);
            System.out.println("DELETED file=" + file);
        } else {
            log.warning("FAILED to delete file=" + file);
            System.out.println("FAILED to delete file=" + file);
        }
    }

}
