/*
 * Both values are longs, so versions compare numerically.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that tells the sender's version and the minimum version it can talk to.
 */
public interface IVersionMessage extends IMessage {

    long getVersion();

    long getMinimumVersion();
}
