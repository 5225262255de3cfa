/*
 * A body-less EmptyMessage sent as the reply. getRemoteId returns its serialVersionUID, as the
 * other messages do.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * The UI server's answer to SetMessageTypeMessage: the client is connected.
 */
public class SetMessageTypeResultMessage extends EmptyMessage
{
    private static final long serialVersionUID = -6525916400547017853L;

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
