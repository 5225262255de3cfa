/*
 * Login request that carries either a password, with optional registration data, or a login key
 * issued earlier, along with the client's identity, address and key material. One constructor
 * builds the password form and the other builds the key form. After transfer,
 * isAutoLoginViaSecurityKey tells the two forms apart. fromObject copies each non-transient field
 * declared here from another instance, and toString prints a summary that shows only whether a
 * password exists.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

public class CPCLoginMessage extends CPCRequestMessage implements ISecureMessage {
    private static final long serialVersionUID = -4175573412081964802L;

    private long guid;
    private String username;
    private String password;
    /**
     * Set only by the key-based constructor or by fromObject, so it is null for messages built
     * with the password constructor.
     */
    private PrivateKey loginKey;
    private boolean register;
    private String registrationKey;
    private String appCode;
    private String computerName;
    private String address;
    private int port;
    private String firstName;
    private String lastName;
    private Properties properties;
    private boolean proClient;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private MD5Value privateKeyChecksum;

    /**
     * Java serialization skips this transient field and fromObject does not copy it either, so it
     * stays null until setLdapLookupResult is called on this instance.
     */
    private transient Object ldapLookupResult;

    public CPCLoginMessage() {}

    /**
     * Password form: loginKey stays null here, so isAutoLoginViaSecurityKey returns false for such
     * a message.
     */
    public CPCLoginMessage(String username, String passwd, long guid, String appCode, boolean register, String first,
            String last, String regKey, String name, String address, int port, boolean lProClient,
            PrivateKey lPrivateKey, PublicKey lPublicKey, MD5Value checksum) {
        // These checks run only when the JVM has assertions enabled; without them a zero guid or
        // an empty username or password is stored unchanged.
        assert (guid > 0);
        assert (LangUtils.hasValue(username));
        assert (LangUtils.hasValue(passwd));

        this.guid = guid;
        this.username = username;
        this.password = passwd;
        this.appCode = appCode;
        this.register = register;
        this.registrationKey = regKey;
        this.computerName = name;
        this.address = address;
        this.port = port;
        this.firstName = first;
        this.lastName = last;
        this.proClient = lProClient;
        this.privateKey = lPrivateKey;
        this.publicKey = lPublicKey;
        this.privateKeyChecksum = checksum;
    }

    /**
     * Key form: password, register, registrationKey and both name fields stay at their defaults,
     * and both backup keys are null.
     */
    public CPCLoginMessage(String username, PrivateKey loginKey, long guid, String appCode, String name,
            String address, int port, boolean lProClient, MD5Value checksum) {
        assert (guid > 0);
        assert (LangUtils.hasValue(username));
        // loginKey.length() is evaluated only under assertions, so with them disabled a null key
        // is stored without error.
        assert (loginKey != null && loginKey.length() > 0);

        this.guid = guid;
        this.username = username;
        this.loginKey = loginKey;
        this.appCode = appCode;
        this.computerName = name;
        this.address = address;
        this.port = port;
        this.proClient = lProClient;
        this.privateKey = null;
        this.publicKey = null;
        this.privateKeyChecksum = checksum;
    }

    @Override
    public long getRemoteId() {
        // The class's serialVersionUID doubles as its remote message id, so changing that constant
        // changes the id peers see for this type.
        return serialVersionUID;
    }

    public boolean isAutoLoginViaSecurityKey() {
        // All three conditions must hold: no password value as judged by hasValue, no
        // registration, and a non-null loginKey.
        return !LangUtils.hasValue(password) && !isRegister() && getLoginKey() != null;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    public String getAppCode() {
        return appCode;
    }

    public boolean isRegister() {
        return register;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public long getGuid() {
        return guid;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public boolean isProClient() {
        return proClient;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public Object getLdapLookupResult() {
        return ldapLookupResult;
    }

    public MD5Value getPrivateKeyChecksum() {
        return privateKeyChecksum;
    }

    public void setLdapLookupResult(Object result) {
        this.ldapLookupResult = result;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is not a CPCLoginMessage; fields such as properties and
        // the keys are shared by reference, not cloned.
        CPCLoginMessage msg = (CPCLoginMessage) o;
        this.guid = msg.guid;
        this.username = msg.username;
        this.password = msg.password;
        this.appCode = msg.appCode;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.computerName = msg.computerName;
        this.address = msg.address;
        this.port = msg.port;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.loginKey = msg.loginKey;
        this.properties = msg.properties;
        this.proClient = msg.proClient;
        this.privateKey = msg.privateKey;
        this.publicKey = msg.publicKey;
        this.privateKeyChecksum = msg.privateKeyChecksum;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");

        buffer.append("guid=").append(guid);
        buffer.append(", username=").append(username);
        // Branches on the login form: password logins show the register flag and registrationKey,
        // and other logins show the login key instead.
        if (LangUtils.hasValue(password)) {
            // Appends the boolean result of hasValue, so the text never contains the password
            // itself.
            buffer.append(", password=").append(LangUtils.hasValue(password));
            buffer.append(", register=").append(register);
            buffer.append(", registrationKey=").append(registrationKey);
        } else {
            buffer.append(", loginKey=").append(loginKey);
        }
        buffer.append(", proClient=").append(proClient);
        buffer.append(", address=").append(address).append(":").append(port);
        buffer.append(", computerName = ").append(computerName);
        if (privateKeyChecksum != null) {
            // The checksum is rendered through asHex and is left out when it is null.
            buffer.append(", privateKeyChecksum = ").append(privateKeyChecksum.asHex());
        }

        buffer.append(" ]");
        return buffer.toString();
    }
}
