package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessage;

/**
 * A message of the UI session, passed on to the session's IReceiver.
 */
public interface ISessionMessage extends IMessage
{
}
