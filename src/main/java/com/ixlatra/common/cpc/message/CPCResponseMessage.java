/*
 * Abstract base that joins the peer response type with ICPCSourceMessage for this package's
 * response messages.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerResponseMessage;

/**
 * Base for CPC response messages.
 */
public abstract class CPCResponseMessage extends PeerResponseMessage implements ICPCSourceMessage {
    private static final long serialVersionUID = 2840387338706071792L;
}
