/*
 * Describes a server location, extending Location with a secondary address, registration key,
 * credentials and a hide-address flag. The username and password setters expand ${...}
 * placeholders through parseString as values are stored. useMachineUsername runs a second pass
 * once the machine's user name is known. isMissingParam, isPasswordDeferred and isAutoRegister
 * check whether the stored credentials are complete enough to use.
 */
package com.ixlatra.common;

import com.ixlatra.common.util.SystemUtil;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.messaging.Location;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Logger;

public class AuthorityLocation extends Location implements Serializable {
    private static final long serialVersionUID = -6191889175835901874L;

    private static final Logger log = Logger.getLogger(AuthorityLocation.class.getName());

    private String secondaryAddress;
    private String registrationKey;
    private String username;
    private String password;
    private boolean hideAddress;

    /**
     * A port of 0 means none was set, so it falls back to 443.
     */
    public AuthorityLocation() {
        if (getPort() == 0) {
            setPort(443);
        }
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        // No name is passed, so ${username} is left in place for useMachineUsername while the
        // other placeholders are resolved now.
        final String parsed = parseString(username, null);
        this.username = parsed;
    }

    /**
     * Expands the remaining placeholders using uname and returns true when either the username or
     * the password changed. For example, a username "${username}-pc" with uname "user1" becomes
     * "user1-pc".
     */
    public boolean useMachineUsername(final String uname) {
        boolean changed = false;

        if (LangUtils.hasValue(username)) {
            final String parsedUsername = parseString(username, uname);
            if (!LangUtils.equals(username, parsedUsername)) {
                log.info("Transform username from " + username + " to " + parsedUsername);
                username = parsedUsername;
                changed |= true;
            }
        }

        if (LangUtils.hasValue(password)) {
            final String parsedPassword = parseString(password, uname);
            if (!LangUtils.equals(password, parsedPassword)) {
                log.info("Transform password");
                password = parsedPassword;
                changed |= true;
            }
        }

        return changed;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        final String parsed = parseString(password, null);
        this.password = parsed;
    }

    /**
     * Keeps whatever port the address supplied unless it is 0.
     */
    public AuthorityLocation(String fullAddress) {
        super(fullAddress);

        if (getPort() == 0) {
            setPort(443);
        }
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    /**
     * Credentials count as missing when either one has no value or still contains a ${...}
     * placeholder; a password of exactly ${deferred} is the only placeholder allowed.
     */
    public boolean isMissingParam() {
        if (LangUtils.hasValue(username) && LangUtils.hasValue(password)) {
            boolean missing = username.matches(".*\\$\\{.*\\}.*");
            missing |= password.matches(".*\\$\\{.*\\}.*") && !isPasswordDeferred();
            return missing;
        } else {
            return true;
        }
    }

    public boolean isPasswordDeferred() {
        if (!LangUtils.hasValue(password)) {
            return false;
        }

        // matches needs the whole string, so "x${deferred}" is not deferred.
        final boolean deferred = password.matches("\\$\\{deferred\\}");
        return deferred;
    }

    /**
     * Needs a username, password and registration key; a ${deferred} password still counts as
     * present.
     */
    public boolean isAutoRegister() {
        boolean auto = LangUtils.hasValue(username);
        auto &= LangUtils.hasValue(password);
        auto &= LangUtils.hasValue(registrationKey);
        return auto;
    }

    /**
     * Rebuilds the location from the full address and passes the credentials through the setters,
     * so any placeholders still in them are expanded again.
     */
    public static AuthorityLocation copy(AuthorityLocation oldLoc) {
        AuthorityLocation newLoc = new AuthorityLocation(oldLoc.getFullAddress());
        newLoc.setTimeout(oldLoc.getTimeout());
        newLoc.setRegistrationKey(oldLoc.getRegistrationKey());
        newLoc.setUsername(oldLoc.getUsername());
        newLoc.setPassword(oldLoc.getPassword());
        newLoc.setHideAddress(oldLoc.isHideAddress());
        return newLoc;

    }

    /**
     * Replaces placeholders case-insensitively: ${username} only when a name is given, then
     * ${computername}, ${generated} and ${generate} (both with the same random value),
     * ${uniqueId}, ${date} as yyyyMMdd and ${time} as HHmm. Input without a value is returned
     * unchanged, and unknown placeholders such as ${deferred} remain in the string.
     */
    public static String parseString(String original, String username) {
        if (!LangUtils.hasValue(original)) {
            return original;
        }

        final String systemComputerName = SystemUtil.getComputerName();
        final String random = PasswordUtil.generatePassword(8);
        final long unique = UniqueId.generateId();
        final String date = Time.getTimeString(new Date(), "yyyyMMdd");
        final String time = Time.getTimeString(new Date(), "HHmm");

        if (LangUtils.hasValue(username)) {
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{username\\}", username);
        }

        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{computername\\}", systemComputerName);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{generated\\}", random);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{generate\\}", random);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{uniqueId\\}", "" + unique);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{date\\}", date);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{time\\}", time);

        return original;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires Location equality and, when the other object is an AuthorityLocation, secondary
        // addresses that compare as 0; credentials, key and hide flag are not compared.
        boolean equals = super.equals(obj);

        if (equals && (obj instanceof AuthorityLocation)) {
            String st1 = getSecondaryAddress();
            String st2 = ((AuthorityLocation) (obj)).getSecondaryAddress();
            equals = LangUtils.compare(st1, st2, false) == 0;
        }

        return equals;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("location=").append(getFullAddress());
        if (LangUtils.hasValue(secondaryAddress)) {
            buffer.append(", secondaryAddress=").append(secondaryAddress);
        }
        if (LangUtils.hasValue(getUsername())) {
            buffer.append(", username=").append(getUsername());
        }
        if (LangUtils.hasValue(getPassword())) {
            // never expose the password value
            buffer.append(", password=").append("****");
        }
        if (LangUtils.hasValue(getRegistrationKey())) {
            buffer.append(", registrationKey=").append(getRegistrationKey());
        }
        buffer.append(", hideAddress=").append(isHideAddress());
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setHideAddress(boolean hideAddress) {
        this.hideAddress = hideAddress;
    }

    public boolean isHideAddress() {
        return hideAddress;
    }
}
