/*
 * Holds the password and login rules for an account as one serializable value: whether it is
 * LDAP-backed, whether the username is an email address, the minimum password length, whether
 * passwords are hashed, and an optional salt. The ldap flag sets the defaults and also gates
 * hashing when the flag is read back.
 */
package com.ixlatra.common;

import java.io.Serializable;

public class AuthorizeRules implements Serializable {
    private static final long serialVersionUID = 7716863802825357082L;

    private int minPasswordLength = 5;
    private boolean hashPassword = true;
    private byte[] salt = null;
    private boolean ldap = false;
    private boolean usernameIsAnEmail = false;

    public AuthorizeRules(final boolean ldap, final boolean usernameIsAnEmail) {
        // Non-LDAP accounts start with a minimum length of 5 and hashing on; LDAP accounts start
        // at 1 with hashing off.
        minPasswordLength = ldap ? 1 : 5;
        hashPassword = !ldap;
        this.ldap = ldap;
        this.usernameIsAnEmail = usernameIsAnEmail;
    }

    public void setMinPasswordLength(final int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public int getMinPasswordLength() {
        return this.minPasswordLength;
    }

    public void setHashPassword(final boolean hashPassword) {
        this.hashPassword = hashPassword;
    }

    public boolean isHashPassword() {
        // The ldap check wins over the stored flag: after setLdap(true), a later
        // setHashPassword(true) still leaves this returning false.
        return this.hashPassword && !this.ldap;
    }

    public void setSalt(final byte[] salt) {
        // The array is kept by reference, not copied, and null means no salt.
        this.salt = salt;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setLdap(final boolean ldap) {
        this.ldap = ldap;
        // Hashing follows ldap, as in the constructor: off for LDAP accounts, on for all others.
        this.hashPassword = !ldap;
    }

    public boolean isLdap() {
        return ldap;
    }

    public boolean isUsernameIsAnEmail() {
        return usernameIsAnEmail;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AuthorizeRules [hashPassword=").append(hashPassword);
        builder.append(", ldap=").append(ldap);
        builder.append(", minPasswordLength=").append(minPasswordLength);
        builder.append(", usernameIsAnEmail=").append(usernameIsAnEmail);
        builder.append("]");
        return builder.toString();
    }
}
