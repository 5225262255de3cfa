/*
 * Holds one value, the guid of the source computer, set by the constructor or copied by
 * fromObject. The no-argument constructor leaves it 0.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the CPC to make the source computer back up to this computer (the target), e.g. after an
 * archive of the source was attached (imported) here. The answer is a
 * CPCEstablishNetworkResponseMessage.
 */
public class CPCEstablishNetworkRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -8683488882578226932L;

    private long srcGuid;

    public CPCEstablishNetworkRequestMessage() {
    }

    public CPCEstablishNetworkRequestMessage(long srcGuid) {
        this.srcGuid = srcGuid;
    }

    public long getSrcGuid() {
        return srcGuid;
    }

    @Override
    public void fromObject(Object o) {
        // Copies only srcGuid. o must be a CPCEstablishNetworkRequestMessage, or the cast throws
        // ClassCastException.
        final CPCEstablishNetworkRequestMessage msg = (CPCEstablishNetworkRequestMessage) o;
        this.srcGuid = msg.srcGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Identifies the instance by its class name and hash code rather than by the base
        // toString.
        return getClass().getSimpleName() + "@" + hashCode() + "[ srcGuid=" + srcGuid + " ]";
    }
}
