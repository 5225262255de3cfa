/*
 * Callback that a session invokes with each message of the registered types.
 */
package com.renrilin.messaging;

/**
 * Receives the messages a session dispatches for the types it was registered with.
 */
public interface IMessageReceiver
{
    public void receiveMessage(IMessage message);
}
