package com.ixlatra.common.cpc.message;

/**
 * Asks the CPC to make the source computer back up to the target computer, e.g. after an archive
 * of the source was attached (imported) on the target. The answer is a
 * CPCEstablishNetworkResponseMessage.
 */
public class CPCEstablishNetworkRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -8683488882578226932L;

    private long srcGuid;
    private long targetGuid;

    public CPCEstablishNetworkRequestMessage() {
    }

    public CPCEstablishNetworkRequestMessage(long srcGuid, long targetGuid) {
        this.srcGuid = srcGuid;
        this.targetGuid = targetGuid;
    }

    public long getSrcGuid() {
        return srcGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public void fromObject(Object o) {
        final CPCEstablishNetworkRequestMessage msg = (CPCEstablishNetworkRequestMessage) o;
        this.srcGuid = msg.srcGuid;
        this.targetGuid = msg.targetGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ srcGuid=" + srcGuid + ", targetGuid=" + targetGuid
                + " ]";
    }
}
