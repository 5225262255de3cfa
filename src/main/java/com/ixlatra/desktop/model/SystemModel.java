/*
 * Holds system-wide settings and status for the desktop UI: when the system resumes, whether it is
 * busy, the ad feed address, the security key setup, the public key, a consumer key and secret
 * pair, and a sender email. Setters store their values, log the state at CONFIG level and notify
 * observers. The string setters do this only when a value actually changes, while
 * setBackupStatsSummary and setSecurityKey notify on every non-null call. The constructor makes
 * this instance the one that getInstance returns.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

public class SystemModel extends Model {

    private static final Logger log = Logger.getLogger(SystemModel.class.getName());

    private static SystemModel self;

    public static SystemModel getInstance() {
        assert (self != null) : "Unable to get SystemModel, instance not created yet.";
        return self;
    }

    /**
     * Absolute time in milliseconds when the system resumes; 0 until a summary sets it.
     */
    private long systemResumeTime; // millis
    private boolean systemBusy;
    private String adFeedUrl;
    private SecurityKeyType securityKeyType;
    private boolean privateKeyExists;
    private PrivateKey customKey;
    private PublicKey publicKey;
    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;

    public SystemModel() {
        super();
        systemResumeTime = 0L;
        self = this;
    }

    public boolean isOs(Os os) {
        return SystemProperties.isOs(os);
    }

    /**
     * Milliseconds remaining to the systemResumeTime. A 0 means the resume time has already passed.
     */
    public long getRemainingSystemResumeInMillis() {
        // Example: a resume time of 10000 with now at 4000 gives 6000; once now reaches the resume
        // time the result is 0.
        if (systemResumeTime > Time.getNowInMillis()) {
            long systemResumeTimeDiff = systemResumeTime - Time.getNowInMillis();
            return (systemResumeTimeDiff);
        }
        return 0;
    }

    public boolean isSystemBusy() {
        return this.systemBusy;
    }

    public void setBackupStatsSummary(BackupStatsSummary bss) {
        // The logger is named after BackupStats, so the summary appears under that logger's FINER
        // setting rather than this class's.
        final Logger log = Logger.getLogger(BackupStats.class.getName());
        log.finer(String.valueOf(bss));

        // A null summary is only logged, and the current values and observers are left untouched.
        if (bss != null) {
            this.systemResumeTime = bss.getResumeSystemTime();
            this.systemBusy = bss.isSystemBusy();
            log();
            notifyUpdate();
        }
    }

    public void setAdFeedUrl(String adFeedUrl) {
        // LangUtils.equals decides whether anything changed; an equal value leaves both state and
        // observers alone.
        if (!LangUtils.equals(adFeedUrl, this.adFeedUrl)) {
            this.adFeedUrl = adFeedUrl;
            this.log();
            this.notifyUpdate();
        }
    }

    public String getAdFeedUrl() {
        return this.adFeedUrl;
    }

    public void setSecurityKey(SecurityKeyType securityKeyType, boolean privateKeyExists, PrivateKey customKey) {
        this.securityKeyType = securityKeyType;
        this.privateKeyExists = privateKeyExists;
        this.customKey = customKey;
        log();
        // Notifies even when the values are unchanged.
        notifyUpdate();
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public boolean isPrivateKeyExists() {
        return privateKeyExists;
    }

    public boolean isPrivateDataPasswordMissing() {
        // securityKeyType must be set through setSecurityKey before this is called, because it is
        // dereferenced here.
        if (securityKeyType.equals(SecurityKeyType.PrivatePassword)) {
            // Missing means the password mode is chosen but no private key exists yet.
            boolean missing = !privateKeyExists;
            return missing;
        } else {
            return false;
        }
    }

    public boolean isCustomKeyMissing() {
        if (securityKeyType.equals(SecurityKeyType.CustomKey)) {
            // The same rule applies to a custom key: the mode is chosen but no private key exists.
            boolean missing = !privateKeyExists;
            return missing;
        } else {
            return false;
        }
    }
    
    public PrivateKey getCustomKey() {
        return customKey;
    }

    /**
     * The key of the data locked by the private data password; observers hear of it with the next
     * setSecurityKey.
     */
    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setTwitterConsumer(String key, String secret) {
        // A change in either part counts, and both are then replaced together.
        if (!LangUtils.equals(twitterConsumerKey, key) || !LangUtils.equals(twitterConsumerSecret, secret)) {
            this.twitterConsumerKey = key;
            this.twitterConsumerSecret = secret;
            this.log();
            this.notifyUpdate();
        }
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }
    
    public void setSenderEmail(String senderEmail) {
        if (!LangUtils.equals(senderEmail, this.senderEmail)) {
            this.senderEmail = senderEmail;
            this.log();
            this.notifyUpdate();
        }        
    }
    
    public String getSenderEmail() {
        return senderEmail;
    }

    public boolean isTwitterConsumer() {
        // True only when both the key and the secret have a value according to LangUtils.hasValue.
        return LangUtils.hasValue(twitterConsumerKey) && LangUtils.hasValue(twitterConsumerSecret);
    }

    public void log() {
        log.config("SystemModel.securityKeyType=" + securityKeyType);
        log.config("SystemModel.privateKeyExists=" + privateKeyExists);
        log.config("SystemModel.systemResumeTime=" + this.systemResumeTime);
        log.config("SystemModel.systemBusy=" + this.systemBusy);
        log.config("SystemModel.adFeedUrl=" + this.adFeedUrl);
        log.config("SystemModel.senderEmail=" + this.senderEmail);
    }
}
