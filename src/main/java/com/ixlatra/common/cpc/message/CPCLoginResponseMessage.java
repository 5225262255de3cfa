/*
 * Server reply to a login. On success it carries the license, the login and backup keys, a
 * password and salt, user and organization data, social settings, and configuration XML with its
 * date, along with a free-form property set. Values are filled through setters, moved between
 * instances by fromObject, and summarized by toString, which falls back to the base summary for
 * failed responses. properties starts as an empty Properties, so getProperty and setProperty work
 * on a fresh message.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.utils.LangUtils;

import java.util.Date;
import java.util.Properties;

public class CPCLoginResponseMessage extends CPCResponseMessage implements ISecureMessage {
    private static final long serialVersionUID = 136962048763636368L;

    private CPLicense license;
    private PrivateKey loginKey;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private String password;
    private byte[] passwordSalt;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, one day in milliseconds; this default holds until
     * setReauthorizeInterval or fromObject replaces it.
     */
    private long reauthorizeInterval = 24 * 60 * 60 * 1000l;
    private int userId;
    private String orgName;
    private CPCSocialNetworkChangedMessage social;

    private Date configDate;
    private String defaultConfigXml;

    private Properties properties = new Properties();

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public CPLicense getLicense() {
        return license;
    }

    public void setLicense(CPLicense license) {
        this.license = license;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Sets both backup keys in one call; passing nulls clears them, and toString then omits them.
     */
    public void setBackupKeys(PrivateKey lPrivateKey, PublicKey lPublicKey) {
        this.privateKey = lPrivateKey;
        this.publicKey = lPublicKey;
    }

    public void setLoginKey(PrivateKey key) {
        this.loginKey = key;
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthInterval) {
        this.reauthorizeInterval = reauthInterval;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPassword() {
        return password;
    }

    public byte[] getPasswordSalt() {
        return passwordSalt;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordSalt(byte[] salt) {
        this.passwordSalt = salt;
    }

    public String getProperty(String key) {
        // Delegates to Properties, which returns null for a missing key; the two-argument overload
        // returns defaultValue instead.
        return this.properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return this.properties.getProperty(key, defaultValue);
    }

    public void setProperty(String name, String value) {
        this.properties.setProperty(name, value);
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        // Replaces the contents in place and keeps the same Properties instance. A null argument
        // makes putAll throw, and defaults held inside the argument are not carried over because
        // putAll copies only its direct entries.
        this.properties.clear();
        this.properties.putAll(properties);
    }

    public Date getConfigDate() {
        return configDate;
    }

    public void setConfigDate(Date configDate) {
        this.configDate = configDate;
    }

    public String getDefaultConfigXml() {
        return defaultConfigXml;
    }

    public void setDefaultConfigXml(String defaultConfigXml) {
        this.defaultConfigXml = defaultConfigXml;
    }

    public void setSocial(CPCSocialNetworkChangedMessage social) {
        this.social = social;
    }

    public CPCSocialNetworkChangedMessage getSocial() {
        return social;
    }

    @Override
    public void fromObject(Object o) {
        // Lets the base response copy its own state before the fields declared here are taken
        // over.
        super.fromObject(o);
        CPCLoginResponseMessage msg = (CPCLoginResponseMessage) o;
        this.license = msg.license;
        this.privateKey = msg.privateKey;
        this.publicKey = msg.publicKey;
        this.loginKey = msg.loginKey;
        this.reauthorizeInterval = msg.reauthorizeInterval;
        this.userId = msg.userId;
        this.orgName = msg.orgName;
        // Unlike setProperties, this shares the source's Properties object, so a later setProperty
        // on either message affects both.
        this.properties = msg.properties;
        this.password = msg.password;
        this.passwordSalt = msg.passwordSalt;
        this.social = msg.social;

        this.configDate = msg.configDate;
        this.defaultConfigXml = msg.defaultConfigXml;
    }

    @Override
    public String toString() {
        // Failed responses print only the base summary.
        if (!isSuccess()) {
            return super.toString();
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("userId=").append(userId);
        buffer.append(", license=").append(license);
        if (loginKey != null) {
            buffer.append(", loginKey=" + loginKey.toString());
        }
        if (privateKey != null) {
            buffer.append(", privateKey=" + privateKey.toString());
        }
        if (publicKey != null) {
            buffer.append(", publicKey=" + publicKey.toString());
        }
        buffer.append(", orgName=").append(orgName);
        // Shows only whether a password is present; salt, config date and config XML are left out
        // of the summary.
        buffer.append(", passwordExists=").append(LangUtils.hasValue(password));
        buffer.append(", reauthorizeInterval=").append(reauthorizeInterval);
        buffer.append(", social=").append(social);
        buffer.append(", super=" + super.toString());
        buffer.append(" ]");
        return buffer.toString();
    }
}
