/*
 * Holds the service's persistent state (license, hashed password, app state, alerts, restore
 * queue, social model and assorted settings) and saves it as one Blowfish-encrypted serialized
 * object. The transient fields, namely the file locations, the copy queue and the login key, are
 * never serialized; init rebuilds them from ServiceConfig after every construction or
 * deserialization. create always starts fresh, while load tries the model file first and falls
 * back to a fresh model. In both cases load then reads the login key from its own separate file.
 * init must have run before save, because save depends on modelFilename and copyQueue.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceModel extends Model implements Serializable {

    private static final long serialVersionUID = 364569512509118083L;
    private static final Logger log = Logger.getLogger(ServiceModel.class.getName());

    /**
     * If a file cannot be decrypted or cast with this key, load discards it and starts over.
     */
    public static final byte[] CRYPTO_KEY = "SERVICE_MODEL_CRYPTO_KEY_PLACEHOLDER".getBytes();

    /**
     * Static, so model file reads and writes are serialized across all instances.
     */
    private static final ReentrantLock readWriteLock = new ReentrantLock();

    /**
     * These are transient, so a deserialized model has them null until init or load fills them in.
     */
    private transient String modelFilename;
    private transient String loginKeyPrimaryFilename;
    private transient JobQueue<CopyJob> copyQueue;
    /**
     * Stored in its own file through saveLoginKey and read back by readLoginKey, never inside the
     * model blob.
     */
    private transient PrivateKey loginKey;

    private boolean localLicense;
    private ILicense license;
    private String password; // C42 hash of the user's password
    private Set<String> upgradeFlags = new HashSet<String>();
    private AppState appState = new AppState();
    private SocialNetworkModel socialNetworkModel;
    private AlertModel alerts = new AlertModel();
    private Map<String, IAlert> cpcAlerts = new HashMap<String, IAlert>();
    private RestoreJobQueue restore = new RestoreJobQueue();
    private Locale historyLocale;
    private boolean loginDeferred = false;
    private String adFeedUrl;
    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null; 
    private String senderEmail = null;
    
    private AuthorizeRules authRules;

    private ServiceModel() {
        super();
    }

    /**
     * Field initializers do not run when a model is deserialized, so any of these may arrive null;
     * each one is recreated only when missing, and existing contents are kept.
     */
    private void init(ServiceConfig config) {
        if (this.upgradeFlags == null) {
            this.upgradeFlags = new HashSet<String>();
        }
        if (this.appState == null) {
            this.appState = new AppState();
        }
        if (this.socialNetworkModel == null) {
            this.socialNetworkModel = new SocialNetworkModel(config);
        }
        // Runs on every init, including right after the social model was created on the line
        // above.
        this.socialNetworkModel.init(config);
        if (this.alerts == null) {
            this.alerts = new AlertModel();
        }
        if (this.cpcAlerts == null) {
            this.cpcAlerts = new HashMap<String, IAlert>();
        }
        if (this.restore == null) {
            this.restore = new RestoreJobQueue();
        }
        if (this.copyQueue == null) {
            // Created once per instance; load brings back any copy jobs persisted at that
            // location.
            copyQueue = new JobQueue<CopyJob>(config.getFileCopierLocation());
            copyQueue.load();
        }
        // File locations always come from the current config, never from the saved model.
        this.modelFilename = config.getServiceModelLocation();
        loginKeyPrimaryFilename = config.getLoginKeyLocation();
    }

    /**
     * Clear all authorized state from the model.
     */
    public void deauthorize() {
        // Only the in-memory key is dropped; the login key file on disk is left as it is.
        this.loginKey = null;
        this.setPassword(null);
        // Passing false also resets the local-dev-license flag in the social model.
        this.setLicense(null, false);
        this.appState.clear();
        this.alerts.clear();
        this.cpcAlerts.clear();
        this.restore.clear();
        this.upgradeFlags.clear();
        this.adFeedUrl = null;
        this.twitterConsumerKey = null;
        this.twitterConsumerSecret = null;
        this.senderEmail = null;
        // Persists the cleared state; authRules, historyLocale, loginDeferred and the social model
        // are not touched.
        this.save();
    }

    public void addUpgradeFlag(String flag) {
        upgradeFlags.add(flag);
    }

    public void removeUpgradeFlag(String flag) {
        upgradeFlags.remove(flag);
    }

    public boolean isUpgradeFlag(String flag) {
        return upgradeFlags.contains(flag);
    }

    public AppState getAppState() {
        return appState;
    }

    public SocialNetworkModel getSocial() {
        return socialNetworkModel;
    }

    public void save() {
        /* notify any observers about what we're saving */
        notifyObservers();

        this.getAlerts().cleanup();

        // With no model file, neither the model nor the copy queue is saved.
        if (modelFilename == null) {
            return;
        }
        try {
            readWriteLock.lock();
            FileUtility.writeBytes(modelFilename,
                    Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to persist ServiceModel, " + e.getMessage(), e, new Object[] { modelFilename });
        } finally {
            readWriteLock.unlock();
        }

        // Each time the model is saved, also save the copy queue
        copyQueue.save();
        WriteLogger.log("ServiceModel");
    }

    /**
     * Call close methods for components that are packaged in the model.
     */
    public void close() {
        if (copyQueue != null) {
            copyQueue.close();
        }
    }

    /**
     * Ignores any existing model file, unlike load.
     */
    public static ServiceModel create(ServiceConfig config) {
        ServiceModel sm = new ServiceModel();
        sm.init(config);
        return sm;
    }

    public static ServiceModel load(ServiceConfig config, long myGuid) {
        ServiceModel sm = null;

        // Disk is skipped when no location is configured or when persistence is disabled.
        if (LangUtils.hasValue(config.getServiceModelLocation()) &&
                !config.disableModelPersistence.getValue()) {
            try {
                readWriteLock.lock();
                byte[] bytes = FileUtility.readBytes(config.getServiceModelLocation());
                sm = (ServiceModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
                sm.init(config);

                sm.getAlerts().cleanup();

            } catch (FileNotFoundException e) {
                // handled below
            } catch (Throwable e) {
                // abandon the model here, a new one is created below
                log.log(Level.WARNING, "Unable to load ServiceModel, an old incompatible service model was found. " +
                        "Cleared the model and starting over.", e);
                // Any failure to read, decrypt, cast or init the stored model discards it, so the
                // fresh model below is used.
                sm = null;
            } finally {
                readWriteLock.unlock();
            }
        } else {
            log.log(Level.WARNING, "SKIP reading model from disk. Model persistense was disabled in config.");
        }

        if (sm == null) {
            sm = new ServiceModel();
            sm.init(config);
        }

        // handle login key file
        if (LangUtils.hasValue(sm.loginKeyPrimaryFilename)) {
            sm.loginKey = readLoginKey(sm.loginKeyPrimaryFilename);
        }

        return sm;
    }

    public boolean isLocalLicense() {
        return localLicense;
    }

    public boolean isLicense() {
        return ( license != null );
    }

    public ILicense getLicense() {
        // Never returns null; with no license it returns a new empty License on each call.
        return ( ( license != null ) ? license : new License() );
    }

    public void setLicense( ILicense license, boolean local ) {
        this.license = license;
        this.localLicense = local;
        // Relies on init having created socialNetworkModel.
        this.socialNetworkModel.setLocalDevLicense( local );
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    public AlertModel getAlerts() {
        return alerts;
    }

    public void addCPCAlert(IAlert alert) {
        // A second alert with the same guid replaces the first.
        synchronized (cpcAlerts) {
            cpcAlerts.put(alert.getGuid(), alert);
        }
    }

    /**
     * The copy and the clear happen under one lock, so a concurrent addCPCAlert lands either in
     * this batch or in the next one, never lost or returned twice.
     */
    public Collection<IAlert> getAndClearCPCAlerts() {
        List<IAlert> copy;
        synchronized (cpcAlerts) {
            copy = new ArrayList<IAlert>(cpcAlerts.size());
            copy.addAll(cpcAlerts.values());
            cpcAlerts.clear();
        }
        return copy;
    }

    public RestoreJobQueue getRestoreQueue() {
        return restore;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void saveLoginKey(PrivateKey key) {
        // Same key: nothing is written and the authorized time is not changed.
        if (LangUtils.equals(loginKey, key)) {
            return;
        }
        // First in memory
        loginKey = key;

        // Then on disk so the service can recover the key
        try {
            // The key is already set in memory, so a failed write is only logged and the in-memory
            // key stays in use.
            FileUtility.writeBytesDurable(loginKeyPrimaryFilename, key.encode().getBytes());
            // Only reached when the write succeeded.
            getAppState().setLastAuthorizedTime(Time.getNowInMillis());
            log.info("Save login key; loginKey=" + key.toString() + ", filename=" + loginKeyPrimaryFilename);
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to write loginKey. " + e.getMessage(), e);
        }
    }

    public boolean isAuthenticated() {
        return loginKey != null && loginKey.length() > 0;
    }

    /**
     * Needs all three: a license, a non-empty social model and a non-empty login key.
     */
    public boolean isAuthorized() {
        return license != null &&
                !getSocial().isEmpty() &&
                isAuthenticated();
    }

    /**
     * Fetch the C42 salt stored with the model password (C42HASH string) and C42 hash the given
     * password, returning true if the result is the same as what the model stored.
     */
    public boolean isPasswordMatch(String userPassword) {
        // The stored value is a C42 hash string that carries its own salt; the candidate is hashed
        // with that salt and compared. A wrong password gives a different string and therefore
        // false, and an unauthorized model always gives false.
        if (isAuthorized() &&
                LangUtils.hasValue(userPassword) &&
                LangUtils.hasValue(getPassword())) {
            byte[] salt = StringHasher.C42.getSalt(getPassword());
            String currentHash = StringHasher.C42.hash(userPassword, salt);
            return currentHash.equals(getPassword());
        }
        return false;
    }

    public JobQueue<CopyJob> getCopyQueue() {
        return copyQueue;
    }

    public void setHistoryLocale(Locale historyLocale) {
        this.historyLocale = historyLocale;
    }

    public Locale getHistoryLocale() {
        return historyLocale;
    }

    public void setLoginDeferred( boolean loginDeferred ) {
        this.loginDeferred = loginDeferred;
    }
    
    public boolean isLoginDeferred() {
        return this.loginDeferred;
    }

    public void setAdFeedUrl(String adFeedUrl) {
        this.adFeedUrl = adFeedUrl;
    }
  
    public String getAdFeedUrl() {
        return this.adFeedUrl;
    }
    
    public void setTwitterConsumer(String key, String secret) {
        this.twitterConsumerKey = key;
        this.twitterConsumerSecret = secret;
    }
    
    public String getTwitterConsumerKey() {
        return this.twitterConsumerKey;
    }
    
    public String getTwitterConsumerSecret() {
        return this.twitterConsumerSecret;
    }
    
    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }
    
    public String getSenderEmail() {
        return this.senderEmail;
    }
    
    public void setAuthRules(AuthorizeRules authRules) {
        this.authRules = authRules;
    }
    
    public AuthorizeRules getAuthRules() {
        return this.authRules;
    }
    
    /**
     * Reads the login key, accepting either a valid encoded PrivateKey or the older format.
     */
    private static PrivateKey readLoginKey(String filename) {
        // A null read gives null. A string that PrivateKey.isValid accepts uses the normal
        // constructor, and anything else goes through the two-argument form for the older format.
        try {
            byte[] bytes = FileUtility.readBytes(filename);
            if (bytes == null) {
                return null;
            }

            PrivateKey key = null;

            String encodedBytes = new String(bytes);
            if (PrivateKey.isValid(encodedBytes)) {
                key = new PrivateKey(encodedBytes);
            } else {
                key = new PrivateKey(encodedBytes, false);
            }

            return key;
        } catch (FileNotFoundException e) {
            // A missing file is expected before the first login, so it returns null without
            // logging.
            return null;
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to read loginKey. " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * True only for a login key with a non-local license; a local license never asks to
     * reauthorize.
     */
    public boolean isReauthorize() {
        boolean key = isAuthenticated();
        boolean local = isLocalLicense();

        return key && !local;
    }

    public void log() {
        try {
            log.config("ServiceModel.authenticated=" + isAuthenticated());
            log.config("ServiceModel.authorized=" + isAuthorized());
            log.config("ServiceModel.license=" + license);
            // The password hash itself is never logged, only whether one is set.
            log.config("ServiceModel.password=" + (password != null ? "<hidden>" : null));
            log.config("ServiceModel.modelFilename=" + modelFilename);
            log.config("ServiceModel.loginKeyPrimaryFilename=" + loginKeyPrimaryFilename);
            log.config("ServiceModel.loginKey=" + loginKey);
            log.config("ServiceModel.historyLocale=" + historyLocale);
            log.config("ServiceModel.loginDeferred=" + isLoginDeferred());
            log.config("ServiceModel.senderEmail=" + this.senderEmail);
            log.config("ServiceModel.authRules=" + this.authRules);
            socialNetworkModel.log();
            appState.log();
            alerts.log();
            restore.log();
            copyQueue.log();
        } catch (Throwable e) {
            // A failure here, such as a null copy queue before init, is logged instead of being
            // thrown to the caller.
            log.log(Level.WARNING, e.toString(), e);
        }
    }
}
