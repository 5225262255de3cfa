/*
 * Warning alert that never expires and whose text key varies with the operating system code.
 */
package com.ixlatra.common.alert;

/**
 * The real-time file watcher does not work on this computer. The text depends on the operating
 * system, so the text key ends with the os code.
 */
public class RealtimeWatcherAlert extends AbstractAlert {

    private static final long serialVersionUID = -4250018548183647574L;

    public static final String GUID = RealtimeWatcherAlert.class.getName();

    private final String osCode;

    public RealtimeWatcherAlert(String osCode) {
        super(Long.MAX_VALUE, WARNING);
        this.osCode = osCode;
    }

    @Override
    public String getHistoryMessage() {
        // With osCode "A" the key is "IAlert.RealtimeWatcherAlert.A"; a null code gives a key
        // ending in ".null".
        return super.getHistoryMessage() + "." + osCode;
    }
}
