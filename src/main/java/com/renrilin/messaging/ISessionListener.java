package com.renrilin.messaging;

/**
 * Hooks into the life-cycle of the sessions a message provider opens.
 */
public interface ISessionListener
{
    /**
     * The connection is up; register the session's message receivers here.
     */
    public void sessionCreated(Session session);

    /**
     * The session can carry messages (for a secured provider: the keys are exchanged).
     */
    public void sessionReady(Session session);

    /**
     * The session is closed, or never came up (then Session.getStartException() is set).
     */
    public void sessionEnded(Session session);
}
