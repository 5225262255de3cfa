/*
 * Session security contract: encrypt and decrypt convert message bytes, and two hooks run when a
 * secure session is created and when it is started.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;

public interface ISecurityProvider
{
    public byte[] encrypt(IMessage message) throws Exception;
    public byte[] decrypt(Session session, byte[] bytes) throws Exception;
    
    public void secureSessionCreated(Session session);
    public void secureSessionStarted(Session session);
}
