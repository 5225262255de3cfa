package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerRequestMessage;

/**
 * Base for the request messages a client sends to the CPC; the answer is a CPCResponseMessage.
 */
public abstract class CPCRequestMessage extends PeerRequestMessage implements ICPCMessage {
    /**
     * Abstract base. Each subclass declares its own serialVersionUID and returns it as the remote
     * id.
     */
    private static final long serialVersionUID = 2740183276385286274L;
}
