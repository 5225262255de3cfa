/*
 * Request for authorization rules carrying a username, a registration key and whether the check is
 * for a login or a registration. A lookup result can also be attached to the instance; it is
 * neither serialized nor copied by fromObject.
 */
package com.ixlatra.common.cpc.message;

/**
 * Requests the authorize rules for a username and registration key (aka password).
 *
 */
public class CPCAuthRulesRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 6158439604904433134L;

    private String username;
    private boolean login; // true means the authentication takes place on a login, otherwise it is a registration
    private String registrationKey;
    /**
     * Transient, so it is null on a deserialized copy.
     */
    private transient Object ldapLookupResult; // Not serialized.

    public CPCAuthRulesRequestMessage() {
    }

    public CPCAuthRulesRequestMessage(boolean login, String uname, String regKey) {
        this.login = login;
        this.username = uname;
        this.registrationKey = regKey;
    }

    public boolean isLogin() {
        return login;
    }

    public String getUsername() {
        return username;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public Object getLdapLookupResult() {
        return ldapLookupResult;
    }

    public void setLdapLookupResult(Object result) {
        this.ldapLookupResult = result;
    }

    /**
     * Copies only the three serialized fields; this instance's ldapLookupResult is kept.
     */
    @Override
    public void fromObject(Object o) {
        final CPCAuthRulesRequestMessage msg = (CPCAuthRulesRequestMessage) o;
        this.login = msg.login;
        this.username = msg.username;
        this.registrationKey = msg.registrationKey;
    }

    public long getRemoteId() {
        return 6158439604904433134L;
    }

    /**
     * Prints only the username, which keeps the registration key out of logs.
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("username=").append(this.username);
        buffer.append(" ]");
        return buffer.toString();
    }
}
