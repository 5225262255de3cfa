package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages a client sends to the CPC (the central server).
 */
public interface ICPCMessage extends IMessage {
}
