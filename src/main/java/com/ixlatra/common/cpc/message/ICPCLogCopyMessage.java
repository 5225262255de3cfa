package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * Marks the messages that copy a client's log files to the CPC.
 */
public interface ICPCLogCopyMessage extends IMessage {
}
