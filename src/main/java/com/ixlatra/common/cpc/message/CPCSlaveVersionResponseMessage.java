/*
 * Reply carrying a version, a minimum version and an authorized flag. It is a peer response marked
 * as a CPC source, secure and version message. Values are fixed at construction and move between
 * instances only through fromObject, which copies the three fields.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerResponseMessage;
import com.renrilin.utils.LangUtils;

public class CPCSlaveVersionResponseMessage extends PeerResponseMessage implements ICPCSourceMessage, ISecureMessage,
        IVersionMessage {
    private static final long serialVersionUID = 7497247104854324461L;

    private long version;
    private long minimumVersion;
    /**
     * False for a message built with the no-argument constructor.
     */
    private boolean authorized;

    public CPCSlaveVersionResponseMessage() {

    }

    public CPCSlaveVersionResponseMessage(long version, long minimumVersion, boolean authorized) {
        this.version = version;
        this.minimumVersion = minimumVersion;
        this.authorized = authorized;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public long getMinimumVersion() {
        return minimumVersion;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is not this response type.
        CPCSlaveVersionResponseMessage m = (CPCSlaveVersionResponseMessage) o;
        this.version = m.version;
        this.minimumVersion = m.minimumVersion;
        this.authorized = m.authorized;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

        buffer.append("version=").append(version);
        buffer.append(", minimumVersion=").append(minimumVersion);
        buffer.append(", authorized=").append(authorized);

        buffer.append(" ]");
        return buffer.toString();
    }
}
