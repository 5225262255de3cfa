/*
 * Abstract base for CPS responses that adds only a serialVersionUID to PeerResponseMessage.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.peer.message.PeerResponseMessage;

public abstract class CPSResponseMessage extends PeerResponseMessage {

    private static final long serialVersionUID = -820155969112183649L;

}
