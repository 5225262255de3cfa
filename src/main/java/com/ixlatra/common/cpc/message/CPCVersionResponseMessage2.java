/*
 * Carries a version number, a patch-required flag, a list of PatchFile entries (version, URL, MD5
 * bytes, size) and a Properties bag that holds keys such as minimumVersion and RedirectAddress.
 * toBytes writes version, flag, list and properties in that order with Java serialization.
 * fromBytes reads them back in the same order through an ObjectInputStream limited to
 * ALLOWED_CLASSES. A write failure throws DebugRuntimeException. A read failure is only logged and
 * can leave the message partly filled.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.crypto.MD5Value;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPCVersionResponseMessage2 extends PeerMessage implements ICPCSourceMessage, ISecureMessage, IVersionMessage {

    private static final long serialVersionUID = -5795313247234236037L;

    private static final Logger log = Logger.getLogger(CPCVersionResponseMessage2.class.getName());

    /**
     * Covers the list, its PatchFile elements and their byte[] MD5 and String URL, plus Properties
     * with its Hashtable superclass. The primitive long fields inside PatchFile need no entry.
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(ArrayList.class.getName(),
            PatchFile.class.getName(), byte[].class.getName(), String.class.getName(), Properties.class.getName(),
            Hashtable.class.getName()));

    /**
     * Serializable description of one patch, with every field final and set only in the
     * constructor. The md5 array is kept as passed, so changing that array, or the one returned by
     * getMd5Bytes, changes this patch.
     */
    public static class PatchFile implements Serializable {

        private static final long serialVersionUID = 3740304822476639967L;
        private final long version;
        private final String url;
        private final byte[] md5;
        private final long size;

        public PatchFile(long version, String url, byte[] md5, long size) {
            this.version = version;
            this.url = url;
            this.md5 = md5;
            this.size = size;
        }

        /**
         * @return the version
         */
        public long getVersion() {
            return this.version;
        }

        /**
         * @return the size
         */
        public long getSize() {
            return this.size;
        }

        /**
         * @return the url
         */
        public String getUrl() {
            return this.url;
        }

        public byte[] getMd5Bytes() {
            return this.md5;
        }

        @Override
        public String toString() {
            // Shows only the version as formatted by CPVersion.asString, so the message's toString
            // lists patches by version alone.
            return CPVersion.asString(this.version);
        }
    }

    private long version;

    private boolean patchRequired;

    /**
     * Starts empty. addPatchFile(PatchFile) can also place null entries in it.
     */
    private List<PatchFile> patches = new ArrayList<PatchFile>();

    private Properties properties;

    public CPCVersionResponseMessage2() {
        // properties is non-null after either constructor, so the property accessors need no null
        // check.
        properties = new Properties();
    }

    public CPCVersionResponseMessage2(long version) {
        this();
        this.version = version;
    }

    public long getVersion() {
        return this.version;
    }

    public long getMinimumVersion() {
        // Defaults to this message's own version when minimumVersion is absent: version 7 with no
        // entry yields 7. A non-numeric value throws NumberFormatException.
        String s = getProperties().getProperty("minimumVersion", "" + getVersion());
        long minVersion = Long.parseLong(s);
        return minVersion;
    }

    public boolean isPatchRequired() {
        return this.patchRequired;
    }

    public void setPatchRequired(boolean patchRequired) {
        this.patchRequired = patchRequired;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperty(String name, String value) {
        this.properties.setProperty(name, value);
    }

    public List<PatchFile> getPatchFiles() {
        return this.patches;
    }

    public void addPatchFile(long version, String url, MD5Value md5, long size) {
        // With assertions enabled, a patch newer than CPVersion.getVersion() fails here. With
        // assertions off it is added anyway. md5.array() supplies the raw bytes stored in
        // PatchFile.
        assert CPVersion.getVersion() >= version : "Attempt to add a patch newer than the current.";
        // Create a cleaner representation of a patch
        PatchFile pf = new PatchFile(version, url, md5.array(), size);
        this.patches.add(pf);
    }

    public void addPatchFile(PatchFile patch) {
        // A null patch passes this assertion and is added as a null entry.
        assert patch == null || CPVersion.getVersion() >= patch.getVersion() : "Attempt to add a patch newer than the current.";
        this.patches.add(patch);
    }

    public void setRedirectAddress(String address) {
        // Stored as a property, so the address travels inside the serialized Properties rather
        // than as a field of its own.
        setProperty("RedirectAddress", address);
    }

    public String getRedirectAddress() {
        // Returns null when no redirect address was set.
        return this.properties.getProperty("RedirectAddress");
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // close flushes the BufferedOutputStream into bos, so it has to come before
            // toByteArray.
            ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
            // This order (long, boolean, list, Properties) must stay identical to the reads in
            // fromBytes.
            serOut.writeLong(this.version);
            serOut.writeBoolean(this.patchRequired);
            serOut.writeObject(this.patches);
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
            this.patchRequired = serIn.readBoolean();
            this.patches = (List<PatchFile>) serIn.readObject();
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
                // Runs for every class descriptor in the stream, superclasses included. Unknown
                // names abort the read with InvalidClassException.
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
        buffer.append(", required=").append(this.patchRequired);
        // Each patch prints through PatchFile.toString, that is, as its formatted version.
        buffer.append(", patches=").append(this.patches);
        buffer.append(", properties=").append(this.properties);
        buffer.append(" ]");
        return buffer.toString();
    }
}
