package com.renrilin.nio.net;

/**
 * Told by a Factory's notifier about the connections it opens and closes.
 */
public interface IConnectionHandler {

    /**
     * The connection is up (accepted or connected); read interest is not yet on.
     */
    public void connected(IConnection connection);

    /**
     * Reading is on.
     */
    public void ready(IConnection connection);

    /**
     * The connection is closed, or a connect failed (see Context.getFailureException()).
     */
    public void disconnected(IConnection connection);
}
