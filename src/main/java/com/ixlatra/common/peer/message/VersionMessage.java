/*
 * Wraps a version and a minimum version as a peer message. toBytes writes them as two big-endian
 * longs into a 16-byte array, version first, and fromBytes reads them back in the same order.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

public class VersionMessage extends Message implements ITargetMessage, ICPCMessage, IVersionMessage {

    private static final long serialVersionUID = 6256775352997739796L;

    private long version;
    private long minimumVersion;

    /**
     * Leaves both values at zero until fromBytes fills them.
     */
    public VersionMessage() {
    }

    public VersionMessage(long version, long minimumVersion) {
        this.version = version;
        this.minimumVersion = minimumVersion;
    }

    public long getVersion() {
        return version;
    }

    public long getMinimumVersion() {
        return minimumVersion;
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.putLong(version);
        buf.putLong(minimumVersion);
        return buf.array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // The array needs at least 16 bytes, or ByteBuffer throws BufferUnderflowException; any
        // bytes after the first 16 are ignored.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        version = buf.getLong();
        minimumVersion = buf.getLong();
    }

    /**
     * Returns the serialVersionUID constant, so every instance reports the same id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

}
