package com.renrilin.messaging;

/**
 * A message sent ahead of the normal messages already queued on a connection.
 */
public interface IPriorityMessage extends IMessage
{
}
