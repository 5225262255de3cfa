/*
 * Answers a destination save and has no fields of its own. fromObject leaves all copying to the
 * parent, and getRemoteId returns this class's constant.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a SaveDestinationMessage.
 */
public class SaveDestinationResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8064563308094360765L;

    public SaveDestinationResponseMessage() {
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
