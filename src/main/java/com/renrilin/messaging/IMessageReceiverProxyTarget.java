package com.renrilin.messaging;

/**
 * Marks an object whose receive methods are called through a MessageReceiverProxy when it is
 * passed as the context of a request: the response is then dispatched to it.
 */
public interface IMessageReceiverProxyTarget
{
}
