package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages a peer sends to a computer it backs up to (the target).
 */
public interface ITargetMessage extends IMessage {
}
