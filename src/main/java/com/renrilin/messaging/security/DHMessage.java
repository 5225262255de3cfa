/*
 * Priority message whose getRemoteId returns its own serialVersionUID as its id.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

public class DHMessage extends Message implements IPriorityMessage
{
    private static final long serialVersionUID = 6201696041741122333L;

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
