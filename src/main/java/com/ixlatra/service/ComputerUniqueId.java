/*
 * Loads or creates a persistent numeric machine id (guid) together with optional key material, a
 * security key type, a username and an org name, all stored as a Java properties file. The
 * constructor resolves the identity in a fixed order: a dev-environment config value, then an
 * explicitly configured identity file, then per-OS default paths. If no guid results, it generates
 * one and persists it through save. readFromDisk feeds readFromProperties, which fills the shared
 * instance fields; save updates those fields and writeToDisk serializes them back to the same
 * configured-or-default location. clean deletes the files and regenerates the guid in memory only.
 */
package com.ixlatra.service;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerUniqueId {

    private static final Logger log = Logger.getLogger(ComputerUniqueId.class.getName());

    private static final String FILENAME = ".identity";
    /**
     * Static initializers run at class load, so CPService.getAppBaseName and CommonFolders are
     * called before any instance exists.
     */
    private static final String WINDOWS_LOCATION = CommonFolders.getCommonData(CPService.getAppBaseName());
    @Deprecated
    private static final String OLD_MAC_LOCATION = "/Library/" + CPService.getAppBaseName();
    private static final String LINUX_LOCATION = "/var/lib/" + CPService.getAppBaseName().toLowerCase();
    /**
     * Relative name; it is only used after being joined under the user.home directory.
     */
    private static final String LINUX_HOME_LOCATION = "." + CPService.getAppBaseName().toLowerCase();
    private static final String SOLARIS_LOCATION = "/var/lib/" + CPService.getAppBaseName().toLowerCase();

    private final CPService app;
    /**
     * Null until the constructor resolves it; the constructor's finally block ensures it is set
     * before the constructor returns normally.
     */
    private Long guid;
    private SecurityKeyType securityKeyType;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private String username;
    private String orgName;
    /**
     * Records where the current guid came from: "config", "file: <path>", "NEW", "forced", or the
     * initial "unknown".
     */
    private transient String origin = "unknown";

    public ComputerUniqueId(final CPService app) {
        this.app = app;

        // Only decides whether the finally block logs "GUID loaded"; it is cleared on paths that
        // have already logged their own source.
        boolean loaded = true;
        log.info("BEGIN GUID assignment");
        try {
            if (SystemProperties.isDevEnv()) {
                // Check for development "offline" values
                final String devId = app.getConfig().servicePeer.identity.getValue();
                // The dev value is one of three forms: "NEW", a plain number used as the guid, or
                // properties text parsed into the full identity.
                if (LangUtils.hasValue(devId)) {
                    if (devId.equalsIgnoreCase("NEW")) {
                        // Development is configured to create a new identity
                        // even if there is one on disk
                        guid = null;
                        securityKeyType = null;
                        privateKey = null;
                        publicKey = null;
                        orgName = null;
                        username = null;
                        loaded = false;
                        return;
                    }
                    try {
                        // A configured value other than "NEW" is first tried as the guid itself.
                        guid = Long.parseLong(devId);
                        origin = "config";
                        log.info("  GUID from config! guid=" + guid);
                        return;
                    } catch (final NumberFormatException e) {
                        // Could be properties
                        final Properties props = AppUtil.fromString(devId);
                        // An empty or guid-less parse leaves guid null, so the finally block
                        // generates and saves a new one; a parsed guid is not written back here.
                        if (props.size() != 0) {
                            // Got something that parses into properties
                            readFromProperties(props);
                            origin = "config";
                            log.info("  GUID from config! guid=" + guid);
                        }
                        // Otherwise we have an invalid value and we'll ignore that.
                        return;
                    }
                }
            }

            // Check for an explicit identity file configured
            final String idFile = app.getConfig().servicePeer.identityFile.getValue();
            // With a configured file, the default per-OS locations are never searched; a missing
            // or guid-less file leads to a new guid saved to that same path.
            if (LangUtils.hasValue(idFile)) {
                final boolean found = readFromDisk(idFile);
                if (found) {
                    log.info("  GUID from config identityFile! guid=" + guid);
                    loaded = false;
                }
                return;
            }

            // If we get here, we need to determine the default identity file location
            if (SystemProperties.isOs(Os.Windows)) {
                boolean found = readFromDisk(WINDOWS_LOCATION + "/" + FILENAME);
                if (found) {
                    return;
                }
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                final String location = CommonFolders.getLibrary(CPService.getAppBaseName());
                boolean found = readFromDisk(location + "/" + FILENAME);
                if (found) {
                    return;
                }
                found = readFromDisk(OLD_MAC_LOCATION + "/" + FILENAME);
                if (found) {
                    return;
                }
            } else if (SystemProperties.isOs(Os.Linux)) {
                // Look in the user's home folder first, then in the default location
                String userHome = SystemProperties.getOptional("user.home", "~");
                if (LangUtils.hasValue(userHome)) {
                    final String location = userHome + "/" + LINUX_HOME_LOCATION + "/" + FILENAME;
                    final boolean wasLoaded = readFromDisk(location);
                    if (wasLoaded) {
                        return;
                    }
                }
                final boolean found = readFromDisk(LINUX_LOCATION + "/" + FILENAME);
                if (found) {
                    return;
                }
            } else if (SystemProperties.isOs(Os.Solaris)) {
                final boolean found = readFromDisk(SOLARIS_LOCATION + "/" + FILENAME);
                if (found) {
                    return;
                }
            } else {
                // Caught below, so an unsupported OS still ends with a generated in-memory guid;
                // the save call then throws and logs the same way.
                throw new DebugException("Not implemented on " + SystemProperties.getOptional("os.code"));
            }
        } catch (final Throwable e) {
            log.log(Level.WARNING, "  Unable to load computer identity. " + e.getMessage(), e);
        } finally {
            // The finally block also runs after every early return above. A new guid is saved with
            // whatever username and orgName were already read, and null key arguments leave
            // existing keys untouched.
            if (guid == null) {
                guid = UniqueId.generateId();
                log.info("  GUID created! guid=" + guid);
                origin = "NEW";
                save(username, orgName, null, null, null);
            } else if (loaded) {
                log.info("  GUID loaded! guid=" + guid);
            }
            log.info("END GUID assignment");
        }

        assert (guid != null);
    }

    /**
     * The assert only runs when assertions are enabled; otherwise a null guid would fail on
     * unboxing.
     */
    public synchronized long getGuid() {
        assert (guid != null);
        return guid.longValue();
    }

    public boolean isPrivateKey() {
        boolean exists = (privateKey != null);
        return exists;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public byte[] getPrivateKeyBytes() {
        if (privateKey == null) {
            return null;
        }
        byte[] bytes = privateKey.array();
        return bytes;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getPublicKeyBytes() {
        if (publicKey == null) {
            return null;
        }
        return publicKey.array();
    }

    /**
     * The stored type is reported only while the model is authenticated; otherwise AccountPassword
     * is returned even if another type is stored. save compares against this value.
     */
    public SecurityKeyType getSecurityKeyType() {
        if (securityKeyType == null || !app.getModel().isAuthenticated()) {
            // Default to account/password security key type
            return SecurityKeyType.AccountPassword;
        } else {
            return securityKeyType;
        }
    }

    /**
     * Null username and org arguments are ignored by save, so only the key fields change, and the
     * file is rewritten at once.
     */
    public void setKeys(final SecurityKeyType securityKeyType, final PrivateKey privateKey, final PublicKey publicKey) {
        save(null, null, securityKeyType, privateKey, publicKey);
    }

    /**
     * Wipes all identity data, sets the given guid or a generated one, and writes a file that
     * contains only the guid. Returns the guid now in use.
     */
    public synchronized long reset(final Long forceGuid) {
        securityKeyType = null;
        privateKey = null;
        publicKey = null;
        orgName = null;
        username = null;
        if (forceGuid != null) {
            guid = forceGuid.longValue();
            origin = "forced";
            log.info("GUID reset to provided value. guid=" + guid);
        } else {
            guid = UniqueId.generateId();
            origin = "NEW";
            log.info("GUID reset to generated value. guid=" + guid);
        }
        save(null, null, null, null, null);

        return guid;
    }

    public synchronized String getUsername() {
        return username;
    }

    public synchronized String getOrgName() {
        return orgName;
    }

    /**
     * Null or empty arguments keep the current field values, so callers pass only what changes.
     * The file location follows the same rules as the constructor's search, and any failure is
     * logged rather than thrown.
     */
    public synchronized void save(final String lUsername, final String lOrgName, final SecurityKeyType lSecurityKeyType, final PrivateKey lPrivateKey,
            final PublicKey lPublicKey) {
        try {
            if (LangUtils.hasValue(lUsername)) {
                username = lUsername;
            }
            if (LangUtils.hasValue(lOrgName)) {
                orgName = lOrgName;
            }

            // A custom key type never keeps a public key.
            boolean keyTypeChanged = lSecurityKeyType != null && !getSecurityKeyType().equals(lSecurityKeyType);
            boolean custom = lSecurityKeyType != null && lSecurityKeyType.equals(SecurityKeyType.CustomKey);

            // On a type change the old public key is always dropped and the private key only for
            // CustomKey. Keys passed in are applied afterwards, so save(null, null, CustomKey, pk,
            // pub) leaves privateKey = pk and publicKey null.
            if (keyTypeChanged) {
                securityKeyType = lSecurityKeyType;
                if (custom) {
                    privateKey = null;
                }
                publicKey = null;
            }
            if (lPrivateKey != null) {
                privateKey = lPrivateKey;
            }
            if (lPublicKey != null && !custom) {
                publicKey = lPublicKey;
            }

            // A configured file gets the only write, with no fallback to default locations.
            final String idFile = app.getConfig().servicePeer.identityFile.getValue();
            if (LangUtils.hasValue(idFile)) {
                writeToDisk(idFile);
                return;
            }

            // If we get here, we need to determine the default identity file location
            if (SystemProperties.isOs(Os.Windows)) {
                writeToDisk(WINDOWS_LOCATION + "/" + FILENAME);
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                // create new .identity file in new location
                final String location = CommonFolders.getLibrary(CPService.getAppBaseName());
                boolean written = writeToDisk(location + "/" + FILENAME);

                // The old copy is deleted only after the new write succeeded, so a failed write
                // leaves the old copy in place.
                if (written) {
                    // remove .identity file in old location
                    final File oldIdentityFile = new File(OLD_MAC_LOCATION + "/" + FILENAME);
                    if (oldIdentityFile.exists()) {
                        log.info("Deleting old .identity file: " + OLD_MAC_LOCATION + "/" + FILENAME);
                        oldIdentityFile.delete();
                    }
                }
            } else if (SystemProperties.isOs(Os.Linux)) {
                boolean written = writeToDisk(LINUX_LOCATION + "/" + FILENAME);
                if (!written) {
                    // Fall back to the user's home folder if the default location can't be written.
                    final String path = SystemProperties.getOptional("user.home", "~");
                    if (LangUtils.hasValue(path)) {
                        final String location = path + "/" + LINUX_HOME_LOCATION + "/" + FILENAME;
                        written |= writeToDisk(location);
                    }
                }
                // Thrown only to reach the catch below and log a warning; the Windows and Solaris
                // branches ignore the write result.
                if (!written) {
                    throw new DebugRuntimeException();
                }
            } else if (SystemProperties.isOs(Os.Solaris)) {
                writeToDisk(SOLARIS_LOCATION + "/" + FILENAME);
            } else {
                throw new DebugException("Not implemented on " + SystemProperties.getOptional("os.code"));
            }
        } catch (final Throwable e) {
            log.log(Level.WARNING, "Unable to store computer identity. " + e.getMessage(), e);
        }
    }

    /**
     * Returns true only if guid is set after reading. A missing file returns false quietly, and
     * any other error is logged and returns false.
     */
    private boolean readFromDisk(final String filename) {
        if (!LangUtils.hasValue(filename)) {
            return false;
        }
        final File file = new File(filename);

        InputStream in = null;
        try {
            final Properties props = new Properties();
            in = new FileInputStream(file);
            props.load(in);
            readFromProperties(props);
            // Reports the guid field itself, so a guid already held before this call also counts
            // as found.
            if (guid != null) {
                origin = "file: " + filename;
                log.info("  GUID from file! guid=" + guid + ", file=" + filename);
            } else {
                log.info("  NO GUID in file! file=" + filename);
            }
            return guid != null;
        } catch (final FileNotFoundException e) {
            log.info("  No GUID identity file, " + filename);
            return false;
        } catch (final Throwable e) {
            log.log(Level.WARNING, "  Unable to read from disk, " + filename + ", " + e.getMessage(), e);
            return false;
        } finally {
            IOUtil.close(in);
        }
    }

    private void readFromProperties(final Properties props) {
        // Without a guid entry, no other entry in the file is read at all.
        String v = props.getProperty(Keys.GUID);
        if (!LangUtils.hasValue(v)) {
            final DebugException e = new DebugException("Missing GUID in " + FILENAME + " file. props=" + props);
            log.log(Level.WARNING, e.toString(), e);
            return;
        }

        // Invariant for operational code, not for develop overrides
        assert (guid == null) : "Never read " + FILENAME + " if aready have one.";
        // An existing guid is kept; only a missing one is taken from the file.
        if (guid == null) {
            guid = Long.valueOf(v);
        }

        String value = props.getProperty(Keys.PRIVATE_KEY);
        if (LangUtils.hasValue(value)) {
            // The private key is built from its stored encoded text, the inverse of encode() in
            // writeToDisk.
            privateKey = new PrivateKey(value);
        }

        value = props.getProperty(Keys.PUBLIC_KEY);
        if (LangUtils.hasValue(value)) {
            // The public key is rebuilt from the string's bytes in the platform default charset,
            // matching new String(array()) in writeToDisk.
            final PublicKey key = new PublicKey(value.getBytes());
            publicKey = key;
        }

        value = props.getProperty(Keys.SECURITY_KEY_TYPE);
        if (LangUtils.hasValue(value)) {
            // valueOf throws for a name not in the enum; the caller's catch handles it.
            securityKeyType = SecurityKeyType.valueOf(value);
        }

        value = props.getProperty(Keys.USERNAME);
        if (LangUtils.hasValue(value)) {
            username = value;
        } else {
            // The legacy email entry is consulted only when username is absent or empty.
            value = props.getProperty(Keys.EMAIL); // legacy support
            log.info("  GUID legacy support: email=" + value);
            if (LangUtils.hasValue(value)) {
                username = value;
            }
        }
        log.info("  GUID username=" + username);

        value = props.getProperty(Keys.ORG_NAME);
        if (LangUtils.hasValue(value)) {
            orgName = value;
        }
    }

    /**
     * Serializes every non-null field under the Keys names. Returns false if the directory cannot
     * be made or the stream fails, and true otherwise, even if syncing or chmod fails.
     */
    private boolean writeToDisk(final String filename) {
        final Properties props = new Properties();

        if (guid == null) {
            final DebugException e = new DebugException("Writing " + FILENAME + " without GUID.");
            log.log(Level.WARNING, e.toString(), e);
        }

        // A null guid is still written, as the text "null", after the warning.
        props.setProperty(Keys.GUID, "" + guid);
        if (privateKey != null) {
            // Only username is ever written, so a file that had only the legacy email entry moves
            // it to username on the next save.
            props.setProperty(Keys.PRIVATE_KEY, privateKey.encode());
        }
        if (securityKeyType != null) {
            props.setProperty(Keys.SECURITY_KEY_TYPE, securityKeyType.name());
        }
        if (publicKey != null) {
            props.setProperty(Keys.PUBLIC_KEY, new String(publicKey.array()));
        }
        if (LangUtils.hasValue(username)) {
            props.setProperty(Keys.USERNAME, username);
        }
        if (LangUtils.hasValue(orgName)) {
            props.setProperty(Keys.ORG_NAME, orgName);
        }

        final File file = new File(filename);
        // Missing parent directories are created first; if that fails, nothing is written.
        if (!file.getParentFile().exists()) {
            final boolean success = FileUtility.ensurePath(file);
            if (!success) {
                return false;
            }
        }

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            props.store(os, CPService.getAppBaseName() + " identity properties");
        } catch (final IOException e) {
            log.log(Level.WARNING, e.toString());
            return false;
        } finally {
            if (os != null) {
                try {
                    // Forces the written bytes to storage before closing; a failure here is only
                    // logged.
                    os.getChannel().force(true);
                } catch (final IOException e) {
                    log.log(Level.WARNING, e.toString());
                }
                IOUtil.close(os);
            }
        }

        try {
            if (!SystemProperties.isOs(Os.Windows)) {
                // Octal 0600 gives the owner read and write access only; a chmod failure is logged
                // and tolerated.
                PosixFileCommands.chmod(file, 0600);
            }
        } catch (final Throwable e) {
            final DebugException d = new DebugException("Exception chmoding identity " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            // Allow this exception
        }

        return true;
    }

    /**
     * With a configured file, only that file is deleted; otherwise every default location for the
     * current OS is removed. The new guid is held in memory only, and username, orgName,
     * securityKeyType and origin are left unchanged.
     */
    public void clean() {
        log.info("CLEANING GUID");
        System.out.println("CLEANING GUID");
        final String idFile = app.getConfig().servicePeer.identityFile.getValue();
        if (LangUtils.hasValue(idFile)) {
            cleanFile(idFile);
        } else if (SystemProperties.isOs(Os.Windows)) {
            cleanLocations(WINDOWS_LOCATION);
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            // Both the current and the old location are cleaned
            cleanLocations(CommonFolders.getLibrary(CPService.getAppBaseName()));
            cleanLocations(OLD_MAC_LOCATION);
        } else if (SystemProperties.isOs(Os.Linux)) {
            cleanLocations(LINUX_LOCATION);
            final String path = SystemProperties.getOptional("user.home", "~");
            if (LangUtils.hasValue(path)) {
                final String location = path + "/" + LINUX_HOME_LOCATION;
                cleanLocations(location);
            }
        } else if (SystemProperties.isOs(Os.Solaris)) {
            cleanLocations(SOLARIS_LOCATION);
        }

        guid = UniqueId.generateId();
        privateKey = null;
        publicKey = null;
        log.info("GUID reset to generated value. guid=" + guid);
    }

    private static void cleanLocations(final String location) {
        cleanFile(location + "/" + FILENAME);
    }

    /**
     * Deletion errors are logged and swallowed, so clean goes on to the remaining locations.
     */
    private static void cleanFile(final String filename) {
        try {
            final File file = new File(filename);
            if (file.exists()) {
                final boolean deleted = FileUtility.deleteAll(file);
                if (deleted) {
                    log.info("DELETED file=" + filename);
                    System.out.println("DELETED file=" + filename);
                } else {
                    log.warning("FAILED to delete file=" + filename);
                    System.out.println("FAILED to delete file=" + filename);
                }
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
    }

    public String getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return new Long(guid).toString();
    }

    /**
     * Logs at CONFIG level. The private key appears only as its checksum in hex, and any failure
     * is reduced to a warning.
     */
    public void log() {
        try {
            log.config("ComputerUniqueId.guid=" + getGuid());
            log.config("ComputerUniqueId.username=" + getUsername());
            log.config("ComputerUniqueId.securityKeyType=" + getSecurityKeyType());
            if (getPrivateKey() != null) {
                log.config("ComputerUniqueId.privateKeyChecksum=" + getPrivateKey().getChecksum().asHex());
            }
            if (getPublicKey() != null) {
                log.config("ComputerUniqueId.publicKey=" + getPublicKey());
            }
            log.config("ComputerUniqueId.orgName=" + getOrgName());
            log.config("ComputerUniqueId.origin=" + getOrigin());
        } catch (final Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }

    /**
     * Property names used in the identity file; EMAIL is only read, never written.
     */
    private interface Keys {
        public static final String GUID = "guid";
        public static final String PRIVATE_KEY = "privateKey";
        public static final String PUBLIC_KEY = "publicKey";
        public static final String SECURITY_KEY_TYPE = "securityKeyType";
        @Deprecated
        public static final String EMAIL = "email";
        public static final String USERNAME = "username";
        public static final String ORG_NAME = "orgName";
    }

}
