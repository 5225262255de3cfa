/*
 * Carries a user's names, credentials, registration flag and key, and a server address from a UI
 * client to the service in one request. The full constructor sets all seven fields together, and
 * fromObject copies them together. The no-argument constructor leaves them null and false. The
 * class is also marked ISecureMessage, and its toString hides the secret values.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Logs in (or, with register, creates the account) at the authority; the answer is a
 * LoginResponseMessage.
 */
public class LoginRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {

    private static final long serialVersionUID = 5796718420327030229L;

    private String firstName;
    private String lastName;
    private String username;
    private String password;
    private boolean register;
    private String registrationKey;
    private String serverAddress;

    public LoginRequestMessage() {
    }

    public LoginRequestMessage(String firstName, String lastName, String username, String password, boolean register, String registrationKey, String serverAddress) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.password = password;
        this.register = register;
        this.registrationKey = registrationKey;
        this.serverAddress = serverAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRegister() {
        return register;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    @Override
    public void fromObject(Object o) {
        // Any object that is not a LoginRequestMessage makes this cast throw ClassCastException,
        // and all seven fields are replaced rather than merged.
        final LoginRequestMessage msg = (LoginRequestMessage) o;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.username = msg.username;
        this.password = msg.password;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.serverAddress = msg.serverAddress;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("firstName=").append(firstName);
        buffer.append(", lastName=").append(lastName);
        buffer.append(", username=").append(username);
        // Prints four stars for a set password and null for an absent one. Logs then show whether
        // a password was given, but never its text or its length.
        buffer.append(", password=").append(password == null ? null : "****");
        buffer.append(", register=").append(register);
        // The registration key is masked in the same way as the password.
        buffer.append(", registrationKey=").append(registrationKey == null ? null : "****");
        buffer.append(", serverAddress=").append(serverAddress);
        buffer.append(" ]");
        return buffer.toString();
    }
}
