package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that may be dropped instead of waiting when the connection's send queue is full and
 * the provider discards messages.
 */
public interface IDiscardableMessage extends IMessage
{
}
