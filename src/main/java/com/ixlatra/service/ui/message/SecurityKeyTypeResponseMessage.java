/*
 * Answers a security key type request and has no fields of its own. fromObject only calls the
 * parent, and getRemoteId returns this class's constant.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a SecurityKeyTypeRequestMessage.
 */
public class SecurityKeyTypeResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 585051770727652918L;

    public SecurityKeyTypeResponseMessage() {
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
