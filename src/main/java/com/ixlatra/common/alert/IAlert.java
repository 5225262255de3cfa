/*
 * Contract the alert classes implement: guid identity, expiry, a flag test, and a text key with
 * arguments for the history message.
 */
package com.ixlatra.common.alert;

import java.io.Serializable;

/**
 * A notice for the user, kept by the service and shown by the desktop. Alerts are serialized with
 * the service model and sent to the desktop and to the CPC, so they must stay Serializable.
 */
public interface IAlert extends Serializable {

    /**
     * Flag of alerts that warn the user; the desktop ranks them above the general alerts.
     */
    int WARNING = 2;

    /**
     * Unique id of the alert; an alert replaces another alert with the same guid.
     */
    String getGuid();

    /**
     * Is the expire time (Long.MAX_VALUE for never) past? Expired alerts are dropped.
     */
    boolean isExpired();

    /**
     * True when every bit of the given flags is set.
     */
    boolean isFlags(int flags);

    /**
     * Text key of the alert, "IAlert." followed by the class name.
     */
    String getHistoryMessage();

    /**
     * Arguments for the text named by getHistoryMessage; empty when the text needs none.
     */
    Object[] getHistoryMessageObjects();

    /**
     * AbstractAlert forwards this to the form without arguments.
     */
    Object[] getHistoryMessageObjects(String productName);
}
