/*
 * Abstract base for NAT traversal messages, tagging each one with the traversal's natId and the
 * guid of the peer it is meant for. Its getters and setters synchronize on the message, so a value
 * set on one thread is seen by a reader on another.
 */
package com.renrilin.peer.message;

/**
 * A message of a NAT traversal between two peers, which are put in touch through a rendezvous
 * peer.
 */
public abstract class NATMessage extends PeerMessage {

    private static final long serialVersionUID = -3879558687550031311L;

    /**
     * Both ids are 0 after the no-argument constructor until they are set.
     */
    private long natId;
    private long targetPeerId;

    public NATMessage() {
    }

    public NATMessage(long natId, long targetPeerId) {
        this.natId = natId;
        this.targetPeerId = targetPeerId;
    }

    /**
     * The id of the traversal the message belongs to.
     */
    public synchronized long getNatId() {
        return this.natId;
    }

    public synchronized void setNatId(long natId) {
        this.natId = natId;
    }

    /**
     * The guid of the peer the message is meant for.
     */
    public synchronized long getTargetPeerId() {
        return this.targetPeerId;
    }

    public synchronized void setTargetPeerId(long targetPeerId) {
        this.targetPeerId = targetPeerId;
    }

    @Override
    public String toString() {
        // Example: natId 5 and target 9 append natId=5, targetPeerId=9 and a trailing space to the
        // parent's text.
        return super.toString() + "natId=" + this.natId + ", targetPeerId=" + this.targetPeerId + " ";
    }
}
