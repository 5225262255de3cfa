/*
 * Broadcast alert built from sender, title and message with an expire time the caller gives. Its
 * guid is derived from all three texts, and the sender and title serve as the text arguments.
 */
package com.ixlatra.common.alert;

/**
 * Alert written on the CPC and broadcast to the clients: sender, title and (html) message text,
 * shown until it expires. Alerts with the same sender, title and text share one guid.
 */
public class CustomAlert extends AbstractAlert {

    private static final long serialVersionUID = -8376026274075374333L;

    public static final String GUID = CustomAlert.class.getName();

    private final String sender;
    private final String title;
    private final String message;

    public CustomAlert(String sender, String title, String message, long expireTime) {
        // The guid is GUID, a dot and the hex hash of the three texts joined by newlines; a hash
        // of -1 gives the suffix "ffffffff". Null texts are joined as "null".
        super(GUID + "." + Integer.toHexString((sender + "\n" + title + "\n" + message).hashCode()), expireTime, 0);
        this.sender = sender;
        this.title = title;
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] { sender, title };
    }

    @Override
    public String toString() {
        return super.toString() + "[sender=" + sender + ", title=" + title + "]";
    }
}
