package com.ixlatra.service.ui.message;

/**
 * Answer to a StatusQueryMessage.
 */
public class StatusResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -9061292908075197326L;

    public StatusResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
