/*
 * Carries a client version number plus a Properties bag of extra facts, such as the Property keys
 * and an optional minimumVersion entry. toBytes writes the long and then the Properties with Java
 * serialization. fromBytes reads them back in that same order, through an ObjectInputStream that
 * resolves only Properties, Hashtable and String. A write failure throws DebugRuntimeException. A
 * read failure is only logged and leaves the fields as they were, or with just the version
 * updated.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;
import com.renrilin.utils.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains information about the CP Client's version.
 *
 * version - the version of the CP Client. minimumVersion - the minimum version of the CP Client
 * supported at that version.
 */
public class CPCVersionMessage2 extends PeerMessage implements ICPCMessage, ISecureMessage, IVersionMessage {

    private static final long serialVersionUID = -8411545339692804744L;

    private static final Logger log = Logger.getLogger(CPCVersionMessage2.class.getName());

    /**
     * A serialized Properties also brings its Hashtable superclass descriptor, and String covers
     * keys and values. Any other class name in the stream stops the read.
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(Properties.class.getName(),
            Hashtable.class.getName(), String.class.getName()));

    /**
     * Key names the sender can store with setProperty alongside minimumVersion.
     */
    public interface Property {
        final String OS_NAME = "os.name";
        final String OS_VERSION = "os.version";
        final String OS_ARCH = "os.arch";
        final String JAVA_VERSION = "java.version";
        final String TIMEZONE = "timezone";
    }

    private long version;

    private Properties properties;

    public CPCVersionMessage2() {
        // properties is non-null after either constructor, so setProperty and getMinimumVersion
        // can use it at once.
        properties = new Properties();
    }

    public CPCVersionMessage2(long version) {
        this();
        this.version = version;
    }

    public long getVersion() {
        return this.version;
    }

    public long getMinimumVersion() {
        // Falls back to this message's own version when no minimumVersion entry exists: version 5
        // with no entry gives "5", parsed to 5. A non-numeric entry makes Long.parseLong throw
        // NumberFormatException.
        String s = getProperties().getProperty("minimumVersion", "" + getVersion());
        long minVersion = Long.parseLong(s);
        return minVersion;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperty(String name, String value) {
        this.properties.setProperty(name, value);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Because of the BufferedOutputStream, the bytes reach bos only when close flushes
            // them, so close must run before toByteArray.
            ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
            // The write order, long then Properties, must match the read order in fromBytes.
            serOut.writeLong(this.version);
            serOut.writeObject(this.properties);
            serOut.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ". e=" + e.getMessage(), e, new Object[] { this });
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream serIn = createObjectInputStream(new BufferedInputStream(bis));
            this.version = serIn.readLong();
            this.properties = (Properties) serIn.readObject();
            serIn.close();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to deserialize CPCVersionMessage " + LangUtils.getClassShortName(getClass()) + ", likely an old client. e=" + e.getMessage());
            return;
        }
    }

    private static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Called for each class descriptor in the stream, superclasses included. A name
                // outside ALLOWED_CLASSES ends the read with InvalidClassException before that
                // class is resolved.
                if (!ALLOWED_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("version=").append(this.version);
        // Appends the Properties' own toString, which lists every entry.
        buffer.append(", ").append(this.properties);
        buffer.append(" ]");
        return buffer.toString();
    }
}
