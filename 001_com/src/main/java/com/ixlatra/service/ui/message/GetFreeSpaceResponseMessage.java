package com.ixlatra.service.ui.message;

/**
 * Answer to a GetFreeSpaceMessage.
 */
public class GetFreeSpaceResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8642864907854697469L;

    public GetFreeSpaceResponseMessage() {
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
