/*
 * Response holding the raw bytes of the history log; the array is stored and handed out by
 * reference, so the sender and the reader share it.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a GetHistoryLogMessage: the history log file (UTF-8 text).
 */
public class GetHistoryLogResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 1776877419614837496L;

    private byte[] historyBytes;

    public GetHistoryLogResponseMessage() {
    }

    public GetHistoryLogResponseMessage(byte[] historyBytes) {
        this.historyBytes = historyBytes;
    }

    public byte[] getHistoryBytes() {
        return historyBytes;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Base fields first, then the array reference.
        final GetHistoryLogResponseMessage msg = (GetHistoryLogResponseMessage) o;
        this.historyBytes = msg.historyBytes;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        // A byte array appended to a StringBuilder prints its type and identity hash, not its
        // contents, so the log text never appears here.
        buffer.append("historyBytes=").append(historyBytes);
        buffer.append(" ]");
        return buffer.toString();
    }
}
