/*
 * Holds the list of history messages, which setMessages replaces as a whole and getMessages hands
 * out as copies; the constructor publishes the instance that getInstance returns.
 */
package com.ixlatra.desktop.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class HistoryModel extends Model {
    private static final Logger log = Logger.getLogger(HistoryModel.class.getName());

    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    // ---------- SINGLETON ----------

    private static HistoryModel self;

    public static HistoryModel getInstance() {
        assert self != null : "Unable to get HistoryModel, instance not created yet.";
        return self;
    }

    // ---------- PUBLIC ----------

    public HistoryModel() {
        self = this;
    }

    /**
     * Replaces the contents and logs the new count; unlike the other models, no update
     * notification is sent here.
     */
    public void setMessages(Collection<String> messages) {
        this.messages.clear();
        this.messages.addAll(messages);

        log();
    }

    public List<String> getMessages() {
        return new ArrayList<String>(messages);
    }

    public void log() {
        String cls = getClass().getSimpleName();
        log.config(cls + ".messages=" + messages.size());
    }

}
