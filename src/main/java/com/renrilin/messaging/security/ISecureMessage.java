package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;

/**
 * A message that a secured message provider sends encrypted with the session's cipher.
 */
public interface ISecureMessage extends IMessage
{
}
