/*
 * Holds a login key, two backup keys and a private-data flag, and persists the whole object as one
 * Blowfish-encrypted serialized blob. The setters report whether anything changed, so callers can
 * decide whether a save is worth doing. save writes the file only when a login key is present;
 * otherwise it deletes whatever is at that path. load decrypts that file, and on any failure other
 * than a missing file it tries to read the path as an older single SecurityKey file. A successful
 * read of that kind is turned into a new instance and saved back in the new format.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.SecurityKey;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the various keys used by the backup service into one place.
 */
@Deprecated
public class ServiceKeys implements Serializable {

    private static final Logger log = Logger.getLogger(ServiceKeys.class.getName());

    private static final long serialVersionUID = 1807777165941487336L;
    /**
     * Fixed key used by both save and load, so a file can only be read back with this same
     * constant.
     */
    private static final byte[] CRYPTO_KEY = "SERVICE_KEYS_CRYPTO_KEY_PLACEHOLDER".getBytes();

    /**
     * Static, so saves and loads of every instance are serialized; being reentrant lets load call
     * save on the same thread while it already holds the lock.
     */
    private static final ReentrantLock readWriteLock = new ReentrantLock();

    private SecurityKey login;
    private SecurityKey backupKey1;
    private SecurityKey backupKey2;
    private boolean privateDataPassword;

    public void clear() {
        this.login = null;
        this.backupKey1 = null;
        this.backupKey2 = null;
        this.privateDataPassword = false;
    }

    public SecurityKey getLogin() {
        return this.login;
    }

    public SecurityKey getBackupKey1() {
        return this.backupKey1;
    }

    public SecurityKey getBackupKey2() {
        return this.backupKey2;
    }

    public boolean isPrivateDataPassword() {
        return this.privateDataPassword;
    }

    public boolean isAuthenticated() {
        // An empty key counts as not authenticated, and save uses this test to decide between
        // writing and deleting.
        return this.login != null && this.login.size() > 0;
    }

    public boolean isBackupKeys() {
        return this.backupKey1 != null && this.backupKey2 != null && backupKey1.size() > 0 && backupKey2.size() > 0;
    }

    public boolean setLogin(SecurityKey key) {
        // Returns true only when the stored login actually changed; null is accepted and clears
        // the login.
        if (!LangUtils.equals(this.login, key)) {
            this.login = key;
            return true;
        }
        return false;
    }

    public boolean setBackupKey1(SecurityKey key1) {
        // A null argument is ignored, so clear() is the only way to drop backupKey1.
        if (!LangUtils.equals(this.backupKey1, key1) && key1 != null) {
            this.backupKey1 = key1;
            return true;
        }
        return false;
    }

    public boolean setBackupKey2(SecurityKey key2, boolean privateData) {
        // Replaces both values when either the key or the flag differs; a null key2 is stored as
        // given.
        if (!LangUtils.equals(this.backupKey2, key2) || privateData != this.privateDataPassword) {
            this.backupKey2 = key2;
            this.privateDataPassword = privateData;
            return true;
        }
        return false;
    }

    /**
     * The asserts only run with assertions enabled; they expect backupKey1 not yet rebuilt and
     * backupKey2 present. backupKey2 yields the raw key bytes for dataPassword, and backupKey1 is
     * rebuilt from them; false means the password opened nothing.
     */
    public boolean decryptBackupKey(String dataPassword) {
        assert (LangUtils.hasValue(dataPassword));
        assert (this.backupKey1 == null);
        assert (this.backupKey2 != null);
        byte[] bytes = this.backupKey2.getKey(dataPassword);
        if (bytes != null) {
            this.backupKey1 = SecurityKey.buildEncryptedKey(bytes, "BACKUP_KEY_PASSWORD_PLACEHOLDER");
        }
        return this.backupKey1 != null;
    }

    public static void save(ServiceKeys sk, String filename) {
        try {
            readWriteLock.lock();
            // No usable login means nothing worth keeping, so any file already at this path is
            // removed instead of written.
            if (sk == null || !sk.isAuthenticated()) {
                FileUtility.deleteAll(new File(filename));
                return;
            }
            byte[] bytes = Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, sk);
            log.info("Writing ServiceKeys to disk...");
            FileUtility.writeBytesParanoid(filename, bytes);
            log.info("Saved ServiceKeys to " + filename);
            // The extra write record is only made when FINER logging is on.
            if (log.isLoggable(Level.FINER)) {
                WriteLogger.log("ServiceKeys: " + filename);
            }
        } catch (Throwable e) {
            // Every failure, checked or not, is rethrown unchecked with the filename attached.
            throw new DebugRuntimeException("Unable to persist ServiceKeys, " + e.getMessage(), e, new Object[] { filename });
        } finally {
            readWriteLock.unlock();
        }
    }

    /**
     * password is only used by the migration path below, to build backupKey2 from the plain text.
     */
    public static ServiceKeys load(String password, String filename) {
        try {
            readWriteLock.lock();
            try {
                byte[] bytes = FileUtility.readBytes(filename);
                ServiceKeys sk = (ServiceKeys) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
                return sk;
            }
            catch (FileNotFoundException e) {
                // handled below since there was no new ServiceKeys
            }
            catch (Throwable e) {
                // Recovery action, migrate an old SecurityKey file to the new format
                SecurityKey loginKey = SecurityKey.load(filename);
                // A non-null result means the path held an older single-key file, which is
                // migrated below.
                if (loginKey != null) {
                    try {
                        // A password that is already a C42 hash cannot produce backupKey2, so
                        // migration is abandoned; the exception is caught and logged just below.
                        if (LangUtils.hasValue(password) && StringHasher.C42.isValidHash(password)) {
                            throw new DebugException(
                                    "Unable to read old SecurityKey, old SecurityKey file existed but hashed password.");
                        }
                        loginKey = SecurityKey.buildEncryptedKey(loginKey.getBytes(), "BACKUP_KEY_PASSWORD_PLACEHOLDER");
                        // In the migrated form, login and backupKey1 are the same rebuilt key.
                        SecurityKey key1 = loginKey;
                        ServiceKeys sk = new ServiceKeys();
                        sk.setLogin(loginKey);
                        sk.setBackupKey1(key1);
                        if (LangUtils.hasValue(password)) {
                            // backupKey2 is backupKey1 encrypted with the given password, with
                            // privateData set to false.
                            SecurityKey key2 = key1.buildEncryptedKey(password);
                            sk.setBackupKey2(key2, false);
                        }
                        // Overwrites the old-format file in place; save takes the lock again,
                        // which is allowed because this thread already holds it.
                        ServiceKeys.save(sk, filename);
                        return sk;
                    }
                    catch (Throwable ee) {
                        log.log(Level.WARNING, "Unable to read old SecurityKey, " + ee, ee);
                    }
                }
                // Reached when neither format could be read, after which null is returned.
                log.log(Level.WARNING, "Unable to read new or old ServiceKeys. " + e.getMessage(), e);
            }
        }
        finally {
            readWriteLock.unlock();
        }
        // Null means either no file or an unreadable one; callers cannot tell these apart.
        return null;
    }

    public void log() {
        try {
            log.config("ServiceKeys.login=" + this.login);
            log.config("ServiceKeys.backup=" + this.backupKey1);
            log.config("ServiceKeys.encrytedBackup=" + this.backupKey2);
            log.config("ServiceKeys.privateDataPassword=" + this.privateDataPassword);
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode());
        buffer.append("[ ");
        buffer.append("login=").append(this.login);
        buffer.append(", backup=").append(this.backupKey1);
        buffer.append(", encrytedBackup=").append(this.backupKey2);
        buffer.append(", privateDataPassword=").append(this.privateDataPassword);
        buffer.append(" ]");
        return buffer.toString();
    }
}
