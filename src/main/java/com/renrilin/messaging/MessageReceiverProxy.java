/*
 * Dispatches each incoming message by reflection to a public method on a target object, chosen by
 * the message's runtime class. A response bound to a different receiver is forwarded there, and a
 * response may name its own proxy target for that one call. Lookup tries receiveMessage(type) and
 * then receive<SimpleName>(type) for the class and each superclass, caching only for the default
 * target. Handler exceptions are logged, while other reflection failures are rethrown as
 * RuntimeException.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IResponseMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageReceiverProxy implements IMessageReceiver 
{
    private static final Logger log = Logger.getLogger(MessageReceiverProxy.class.getName());

    /**
     * Prefix of the per-type handler name, e.g. receivePing for a class named Ping.
     */
    public final String METHOD_PREFIX = "receive";

    private Object target;

    /**
     * Maps a message class to its handler on the default target, read and written under this
     * proxy's lock.
     */
    private final HashMap<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

    public MessageReceiverProxy() 
    {
    }

    public MessageReceiverProxy(Object target) 
    {
        this.setTarget(target);
    }

    public void setTarget(Object target) 
    {
        this.target = target;
    }

    public void receiveMessage(IMessage message) 
    {
        Object proxyTarget = this.target;
        if (message instanceof IResponseMessage) 
        {
        	IResponseMessage response = (IResponseMessage) message;
            // Responses bound to another receiver are delegated to that receiver.
            IMessageReceiver receiver = response.getMessageReceiver();
            // The receiver != this check keeps a response bound to this proxy from being handed
            // back to itself in endless recursion.
            if (receiver != null && receiver != this) 
            {
                receiver.receiveMessage(message);
                return;
            }
            // A per-response target replaces the default one for this call only, and its lookup
            // bypasses the cache.
            Object overrideProxyTarget = response.getMessageReceiverProxyTarget();
            if (overrideProxyTarget != null) 
            {
                proxyTarget = overrideProxyTarget;
            }
        }
        Method method = findMethod(message.getClass(), proxyTarget);
        if (method != null) 
        {
            try 
            {
                if (log.isLoggable(Level.FINEST)) 
                {
                    log.finest("RECEIVE " + message);
                }
                method.invoke(proxyTarget, message);
            } 
            catch (InvocationTargetException e) 
            {
                // No reason to blow up the caller just because their handler failed
                Throwable cause = e.getCause();
                // The handler's own exception arrives wrapped in InvocationTargetException and is
                // only logged, so the caller carries on.
                log.log(Level.WARNING, "MessageReceiverProxy: InvocationTargetException receiving message=" + message + ", session=" + message.getSession() + ", e=" + e + ", cause=" + cause, (cause != null ? cause : e));
            } 
            catch (Throwable e) 
            {
                // Any other failure from invoke, such as an access or argument error, propagates
                // as RuntimeException.
                throw new RuntimeException("MessageReceiverProxy: Exception receiving message=" + message + ", session=" + message.getSession() + ", " + e, e);
            }
        } 
        else 
        {
            log.warning("No method for the message=" + message);
        }
    }

    // Looks up receiveMessage(type) or receive<SimpleName>(type) on the target,
    // walking up the message's superclasses; results for the default target are cached.
    private final Method findMethod(Class<?> paramType, Object proxyTarget) 
    {
        Method targetMethod = null;
        // The cache is keyed by message class alone, so only lookups on the default target may use
        // it; a method found on an override target's class would be wrong for the default.
        if (proxyTarget == this.target) 
        {
            synchronized (this) 
            {
                targetMethod = this.methodCache.get(paramType);
                if (targetMethod != null) 
                {
                    return targetMethod;
                }
            }
        }
        Class<?> currentMessage = paramType;
        // Walks superclasses up to but not including Object, and getMethod needs an exact public
        // parameter type, so a handler declared for Object or for an interface is not found.
        while (targetMethod == null 
                && !currentMessage.equals(Object.class)) 
        {
            String methodName = "receiveMessage";
            try 
            {
                targetMethod = proxyTarget.getClass().getMethod(methodName, currentMessage);
            } 
            catch (NoSuchMethodException e) 
            {
                // Derives the simple name: "com.x.Msgs$Ping" becomes "Ping" and
                // "com.x.PingMessage" becomes "PingMessage", giving receivePing or
                // receivePingMessage.
                String messageName = currentMessage.getName();
                int pos = messageName.lastIndexOf('$');
                if (pos > 0) 
                {
                    messageName = messageName.substring(pos + 1);
                }
                methodName = new StringBuilder()
                    .append(this.METHOD_PREFIX)
                    .append(messageName.substring(messageName.lastIndexOf('.') + 1))
                    .toString();
                try 
                {
                    targetMethod = proxyTarget.getClass().getMethod(methodName, currentMessage);
                } 
                catch (NoSuchMethodException e2) 
                {
                    Class<?> superMessage = currentMessage.getSuperclass();
                    currentMessage = superMessage;
                }
            }
        }
        if (proxyTarget == this.target) 
        {
            synchronized (this) 
            {
                this.methodCache.put(paramType, targetMethod);
            }
        }
        return targetMethod;
    }

    @Override
    public String toString() 
    {
        return super.toString() + ": target=" + this.target;
    }
}
