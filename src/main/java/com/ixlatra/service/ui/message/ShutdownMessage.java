/*
 * A response with no fields of its own, whose remote id is its serial version uid.
 */
package com.ixlatra.service.ui.message;

/**
 * The service is shutting down.
 */
public class ShutdownMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4741973117767190241L;

    public ShutdownMessage() {
    }

    @Override
    public void fromObject(Object o) {
        // Only the base response state is copied.
        super.fromObject(o);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
