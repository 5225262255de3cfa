/*
 * Request message carrying a friend offer code to the CPC; fromObject copies that code from
 * another instance of this class, and toString prints it.
 */
package com.ixlatra.common.cpc.message;

public class CPCAddFriendDestinationRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -7232825055390631597L;

    private String friendOfferCode;

    public CPCAddFriendDestinationRequestMessage() {}

    public CPCAddFriendDestinationRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    /**
     * The cast is unchecked, so passing any other type throws ClassCastException.
     */
    @Override
    public void fromObject(Object o) {
        final CPCAddFriendDestinationRequestMessage msg = (CPCAddFriendDestinationRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    /**
     * Returns the same constant as serialVersionUID.
     */
    public long getRemoteId() {
        return -7232825055390631597L;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("friendOfferCode=").append(this.friendOfferCode);
        buffer.append(" ]");
        return buffer.toString();
    }
}
