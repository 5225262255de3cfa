package com.ixlatra.common.cps.message;

import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.renrilin.peer.message.PeerRequestMessage;

/**
 * Base for the requests the CPS (the CPC's web side) sends to a client through the CPC; the
 * answer is a CPSResponseMessage.
 */
public abstract class CPSRequestMessage extends PeerRequestMessage implements ICPCSourceMessage {

    /**
     * Abstract base. Each subclass declares its own serialVersionUID and returns it as the remote
     * id.
     */
    private static final long serialVersionUID = -8905142458587853100L;
}
