package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ResponseMessage;

/**
 * Response carrying the license, sign-in result, credentials, security key state and authorize
 * rules, and acting as its own event source. Fields are filled through setters before sending, and
 * fromObject copies all ten from a received copy. toString prints a masked password and leaves out
 * the license and the keys.
 */
public class UpdateLicenseMessage extends ResponseMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = -1344160344231585264L;

    private ILicense license;
    private boolean authenticated;
    private String username;
    /**
     * Kept as plain text in the message; only toString masks it.
     */
    private String password;
    private boolean updateConfigPassword;
    private SecurityKeyType securityKeyType;
    /**
     * Set only through setSecurityKey, together with the key type and custom key.
     */
    private boolean privateKeyExists;
    private PrivateKey customKey;
    private PublicKey publicKey;
    private AuthorizeRules authorizeRules;

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public ILicense getLicense() {
        return license;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setUpdateConfigPassword(boolean value) {
        updateConfigPassword = value;
    }

    public boolean isUpdateConfigPassword() {
        return updateConfigPassword;
    }

    /**
     * Sets all three key fields at once, so one call must supply a consistent set.
     */
    public void setSecurityKey(SecurityKeyType type, boolean keyExists, PrivateKey key) {
        this.securityKeyType = type;
        this.privateKeyExists = keyExists;
        customKey = key;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public boolean isPrivateKeyExists() {
        return privateKeyExists;
    }

    public PrivateKey getCustomKey() {
        return customKey;
    }

    /**
     * The key of the data locked by the private data password, which opens it.
     */
    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public AuthorizeRules getAuthorizeRules() {
        return authorizeRules;
    }

    public void setAuthorizeRules(AuthorizeRules authorizeRules) {
        this.authorizeRules = authorizeRules;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Copies every field by reference; a new field must be added here too, or it is lost on
        // receipt.
        UpdateLicenseMessage msg = (UpdateLicenseMessage) o;
        license = msg.license;
        authenticated = msg.authenticated;
        password = msg.password;
        username = msg.username;
        updateConfigPassword = msg.updateConfigPassword;
        securityKeyType = msg.securityKeyType;
        privateKeyExists = msg.privateKeyExists;
        customKey = msg.customKey;
        publicKey = msg.publicKey;
        authorizeRules = msg.authorizeRules;
    }

    @Override
    public String toString() {
        // The license, custom key and public key are left out of this text, and the password shows
        // only as "****" or "null".
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("authenticated=").append(authenticated);
        buffer.append(", updateConfigPassword=").append(updateConfigPassword);
        buffer.append(", username=").append(username);
        buffer.append(", password=").append(password == null ? null : "****");
        buffer.append(", securityKeyType=").append(securityKeyType);
        buffer.append(", privateKeyExists=").append(privateKeyExists);
        buffer.append(", authorizeRules=").append(authorizeRules);
        buffer.append(" ]");
        return buffer.toString();
    }

    // IEvent
    public String getName() {
        // Uses the fully qualified class name, while AbstractServiceResponseMessage uses the
        // simple name.
        return getClass().getName();
    }

    // IEvent
    public Object getSource() {
        // The message is its own event source, so no separate source needs to be set.
        return this;
    }
}
