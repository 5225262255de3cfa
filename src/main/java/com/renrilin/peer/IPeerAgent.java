/*
 * Declares the two hooks a peer calls on each of its agents: startUp when a session begins and
 * tearDown when it ends. Each hook reports failure through its own checked exception.
 */
package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

/**
 * A piece of peer behaviour, added to a Peer: it is started on every peer session (usually by
 * registering its message receivers) and torn down when the session ends.
 */
public interface IPeerAgent {

    public void startUp(Session session) throws AgentStartUpException;

    public void tearDown(Session session) throws AgentTearDownException;
}
