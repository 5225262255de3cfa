/*
 * Common parent type for connection discovery messages.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.IMessage;

public interface IConnectionDiscoveryMessage extends IMessage {
    public static final long serialVersionUID = -4222601530960049725L;
}
