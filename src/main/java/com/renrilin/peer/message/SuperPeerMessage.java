/*
 * Abstract base that SuperPeerAgent registers for, covering relay, proxy, broadcast and locate
 * envelopes.
 */
package com.renrilin.peer.message;

public abstract class SuperPeerMessage extends PeerMessage
{
    private static final long serialVersionUID = 1824348681487742472L;
}
