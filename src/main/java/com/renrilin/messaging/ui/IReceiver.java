package com.renrilin.messaging.ui;

/**
 * Receives the messages of a UI session; its receiveMessage(...) methods are called through a
 * MessageReceiverProxy.
 */
public interface IReceiver
{
}
