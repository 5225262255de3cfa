package com.renrilin.messaging.ui;

/**
 * The UI server's receiver of the messages that clients send.
 */
public interface IServerReceiver extends IReceiver
{
}
