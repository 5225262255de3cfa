package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages the CPC sends to its clients; the client's CPC receiver takes them.
 */
public interface ICPCSourceMessage extends IMessage {
}
