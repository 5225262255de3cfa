/*
 * Creates empty message instances of a given type to be filled from received bytes.
 */
package com.renrilin.messaging;

/**
 * Makes the empty message instances that received bytes are read into.
 */
public interface IMessageFactory
{
    public IMessage newMessage(Class<?> type) throws Exception;
}
