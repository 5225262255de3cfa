/*
 * Reports a registration outcome as one int code. There is no constructor argument: the sender
 * builds the message empty and then calls setResultCode, so the code stays 0 until that call.
 */
package com.ixlatra.service.ui.message;

/**
 * The result code of a registration.
 */
public class RegisterResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 6672528326692468179L;

    private int resultCode;

    public RegisterResultMessage() {
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final RegisterResultMessage msg = (RegisterResultMessage) o;
        // Runs after the parent's copy, so both the parent's state and the code come from the
        // other message.
        this.resultCode = msg.resultCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("resultCode=").append(resultCode);
        buffer.append(" ]");
        return buffer.toString();
    }
}
