/*
 * Request carrying a version, a minimum version, a login key, a master cluster guid and a flag for
 * slave-cluster use, plus a free-form Properties bag. It extends the peer request type directly
 * and is marked as a CPC, secure and version message. Property names keys for that bag, and
 * setProperty adds entries after construction. fromObject transfers everything and shares the
 * Properties object, while toString lists the numeric and boolean fields and the bag but leaves
 * out the login key.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

public class CPCSlaveVersionMessage extends PeerRequestMessage implements ICPCMessage, ISecureMessage,
        IVersionMessage {
    private static final long serialVersionUID = -1573560148972992577L;

    /**
     * Interface members are implicitly public, static and final, so these keys are reachable as
     * CPCSlaveVersionMessage.Property.OS_NAME and so on.
     */
    public interface Property {
        /** The "os.name" system property. */
        static final String OS_NAME = "os.name";

        /** The "os.version" system property. */
        static final String OS_VERSION = "os.version";

        /** The "os.arch" system property. */
        static final String OS_ARCH = "os.arch";

        /** The "java.version" system property. */
        static final String JAVA_VERSION = "java.version";

        /** The local timezone */
        static final String TIMEZONE = "timezone";
    }

    private long version;
    private long minimumVersion;
    private PrivateKey loginKey;
    private long masterClusterGuid;
    private boolean usingSlaveCluster;

    /**
     * Starts empty, so setProperty works after either constructor; fromObject later replaces this
     * object by reference.
     */
    private Properties properties = new Properties();

    public CPCSlaveVersionMessage() {

    }

    public CPCSlaveVersionMessage(long version, long minimumVersion, PrivateKey loginKey, long masterClusterGuid,
            boolean usingSlaveCluster) {
        this.version = version;
        this.minimumVersion = minimumVersion;
        this.loginKey = loginKey;
        this.masterClusterGuid = masterClusterGuid;
        this.usingSlaveCluster = usingSlaveCluster;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public long getMinimumVersion() {
        return minimumVersion;
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    public long getMasterClusterGuid() {
        return masterClusterGuid;
    }

    public boolean isUsingSlaveCluster() {
        return usingSlaveCluster;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        // Stores into the current bag. After fromObject that bag is the source message's object,
        // so the source sees the new entry too.
        properties.setProperty(name, value);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        CPCSlaveVersionMessage m = (CPCSlaveVersionMessage) o;
        this.version = m.version;
        this.minimumVersion = m.minimumVersion;
        this.loginKey = m.loginKey;
        this.masterClusterGuid = m.masterClusterGuid;
        this.usingSlaveCluster = m.usingSlaveCluster;
        // Shares the source's Properties object rather than copying its entries.
        this.properties = m.properties;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

        buffer.append("version=").append(version);
        buffer.append(", minimumVersion=").append(minimumVersion);
        buffer.append(", masterClusterGuid=").append(masterClusterGuid);
        buffer.append(", usingSlaveCluster=").append(usingSlaveCluster);
        // The whole bag is appended through Properties.toString, in {key=value, ...} form.
        buffer.append(", ").append(properties);

        buffer.append(" ]");
        return buffer.toString();
    }
}
