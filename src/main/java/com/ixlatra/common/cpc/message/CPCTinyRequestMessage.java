/*
 * Gives every new request a fresh id from UniqueId.generateId in the constructor. setRequestId can
 * replace that id. reply stamps the current id on the response before sending it back, so the
 * requester can pair the two.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.peer.message.PeerMessage;
import com.renrilin.utils.UniqueId;

/**
 * Base for small request messages to the CPC. Unlike CPCRequestMessage the fields, the request id
 * included, are written one by one (see Message.toBytes) instead of as one compressed object.
 */
public abstract class CPCTinyRequestMessage extends PeerMessage implements IRequestMessage, ICPCMessage {

    private static final long serialVersionUID = 4222822761869355428L;

    private long requestId;

    public CPCTinyRequestMessage() {
        requestId = UniqueId.generateId();
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    /**
     * The response carries the request id of this request.
     */
    public void reply(IResponseMessage msg) throws MessageException {
        // Set before super.reply so the id goes out with the response. Any id already on msg is
        // overwritten.
        msg.setRequestId(this.requestId);
        super.reply(msg);
    }
}
