/*
 * Holds one FEN event as FenContext builds it from a port_event: the event bit mask, the path, an
 * errno and the cookie given to port_associate. The query methods decode these bits, and
 * FenHandlerThread chooses its action from them.
 */
package com.ixlatra.jna.fen;

import com.ixlatra.jna.libc.OpenSolarisLibc.Errno;
import com.ixlatra.jna.libc.OpenSolarisLibc.FileEvent;

/**
 * Class to hold a File Event Notification events
 */
public class FenEvent {
    /**
     * Sent as the port_associate user cookie and returned in portev_user. IS_FILE is zero, so only
     * IS_DIRECTORY can be tested as a bit.
     */
    public enum CookieFlags {
        IS_FILE(0), IS_DIRECTORY(1);

        private final int val;

        private CookieFlags(int v) {
            val = v;
        }

        public int getValue() {
            return val;
        }
    }

    private int events;
    private String path;
    private int errno;
    private int cookie;

    public FenEvent(int events, String path, int errno, int cookie) {
        this.events = events;
        this.path = path;
        this.errno = errno;
        this.cookie = cookie;
    }

    public String getPath() {
        return path;
    }

    public int getErrno() {
        return errno;
    }

    public int getCookie() {
        return cookie;
    }

    public boolean isDirectory() {
        int mask = CookieFlags.IS_DIRECTORY.getValue();
        return (cookie & mask) == mask;
    }

    public boolean isTimeout() {
        return errno == Errno.ETIME.getValue();
    }

    /**
     * True only when every bit of the event's value is set in events.
     */
    public boolean containsEvent(FileEvent event) {
        return (events & event.getValue()) == event.getValue();
    }

    public String getEventsAsString() {
        StringBuffer rv = new StringBuffer();
        for (FileEvent event : FileEvent.values()) {
            if (containsEvent(event)) {
                rv.append(event.toString());
                rv.append(" | ");
            }
        }
        // Drops the trailing " | ". For example, FILE_MODIFIED plus FILE_ATTRIB yields both names
        // joined by " | ", in FileEvent declaration order.
        if (rv.length() > 0) {
            rv.setLength(rv.length() - 3);
        }
        return rv.toString();
    }

    @Override
    public String toString() {
        return "FenEvent, events: " + getEventsAsString() + ", path: " + path + ", errno: " + errno + ", cookie: " + cookie;
    }
}
