/*
 * Holds the three inputs of a folder listing request sent to the service: a starting path, a
 * connect flag and a file filter. The constructor and fromObject set all three together, and the
 * getters hand them to whatever serves the request. toString prints them after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.io.FileFilter;

/**
 * Asks for the folders at a path of the service's computer (the default path when given, with
 * connect the roots as well), filtered by the include filter, which must be Serializable. The
 * answer is a LoadRemotePathResponseMessage.
 */
public class LoadRemotePathRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -6642714886056767182L;

    private String defaultPath;
    private boolean connect;
    /**
     * The message carries this filter object itself, so a filter that is not Serializable cannot
     * be sent. A null filter is kept as given.
     */
    private FileFilter includeFilter;

    public LoadRemotePathRequestMessage() {
    }

    public LoadRemotePathRequestMessage(String defaultPath, boolean connect, FileFilter includeFilter) {
        this.defaultPath = defaultPath;
        this.connect = connect;
        this.includeFilter = includeFilter;
    }

    public String getDefaultPath() {
        return defaultPath;
    }

    public boolean isConnect() {
        return connect;
    }

    public FileFilter getIncludeFilter() {
        return includeFilter;
    }

    @Override
    public void fromObject(Object o) {
        // Takes the other message's filter reference as it is, so both messages share one filter
        // object.
        final LoadRemotePathRequestMessage msg = (LoadRemotePathRequestMessage) o;
        this.defaultPath = msg.defaultPath;
        this.connect = msg.connect;
        this.includeFilter = msg.includeFilter;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("defaultPath=").append(defaultPath);
        buffer.append(", connect=").append(connect);
        buffer.append(", includeFilter=").append(includeFilter);
        buffer.append(" ]");
        return buffer.toString();
    }
}
