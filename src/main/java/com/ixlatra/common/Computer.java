/*
 * Models a peer computer on top of PeerLocation: its guid, optional parent guid, name, user id,
 * backup roles, connection time and a Properties bag. The self, own, cpc, restore-server,
 * slave-server, public-address, disconnect-code and reconnect-time values are stored as string
 * entries in that bag. The role setters keep those entries consistent: marking self also marks
 * own, marking own removes cpc, and marking cpc removes own and self. toProperty flattens a
 * computer into one comma-separated line, and fromProperty reads it back field by field in the
 * same order, accepting shorter strings.
 */
package com.ixlatra.common;

import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.PeerLocation;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.Properties;

/**
 * Cloneable is backed by the clone override below, which gives each copy its own properties bag.
 */
public class Computer extends PeerLocation implements Serializable, IComputer, Cloneable {
    private static final long serialVersionUID = 2361822460649677264L;

    public static final String PROPERTY_SEP = ",";
    private static final String NULL = "null";

    /**
     * A null value means the computer is not a child; any non-null value makes isChild true, and
     * therefore isConnected true.
     */
    private Long parentGuid;
    private String name;
    private int userId;
    private boolean source;
    private boolean availableTarget;
    private boolean target;
    /**
     * Zero means not connected. Because the field is transient, Java serialization drops it, but
     * toProperty still writes it.
     */
    private transient long connectedTimeInMillis;
    private long offeredBytesOnTarget;
    private boolean deleted = false;
    private String backupCode;
    private MD5Value privateKeyChecksum;

    /**
     * Role flags live here under the Property keys. A missing key reads as false through
     * isPropertyTrue.
     */
    private Properties properties = new Properties();

    public Computer() {
    }

    public Computer(long guid) {
        this();
        setPeerId(guid);
    }

    /**
     * Both availableTarget and target come from the same argument, and availableTarget is set
     * first so the assertion in setTarget holds. The order also matters for the flags: with
     * self=true and own=false, setSelf first adds SELF and OWN, then setOwn(false) removes both,
     * so the result is not self.
     */
    public Computer(long guid, String name, int userId, boolean self, boolean cpc, boolean own, boolean source,
            boolean target, boolean connected) {
        this();
        setPeerId(guid);
        setName(name);
        setUserId(userId);
        setSelf(self);
        setCpc(cpc);
        setOwn(own);
        setSource(source);
        setAvailableTarget(target);
        setTarget(target);
        setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);
    }

    /**
     * Only the guid and location are set here; the properties bag starts empty and every role flag
     * reads false.
     */
    public Computer(long uid, ILocation location) {
        super(uid, location);
    }

    @Override
    public long getGuid() {
        return getPeerId();
    }

    public void setGuid(long uid) {
        setPeerId(uid);
    }

    public Long getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(Long parentGuid) {
        this.parentGuid = parentGuid;
    }

    public boolean isChild() {
        return this.parentGuid != null;
    }

    @Override
    public boolean isHost() {
        // A computer counts as a host if the superclass says so or it is a CPC, for example when
        // its guid equals INITIAL_CPC_GUID, even if setHost was never called.
        return super.isHost() || isCpc();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public Properties getProperties() {
        return this.properties;
    }

    public boolean isPropertyTrue(String lName) {
        // Only the value "true" counts, in any letter case. A missing key gives null, which yields
        // false.
        return Boolean.TRUE.toString().equalsIgnoreCase(this.getProperty(lName));
    }

    /**
     * Replaces all properties with those of the specified source.
     */
    public void setProperties(Properties properties) {
        // Clearing first drops any key that is absent from the source. The entries are copied into
        // this bag rather than the argument object being kept.
        this.properties.clear();
        this.properties.putAll(properties);
    }

    @Override
    public String getFullAddress() {
        return getAddress() + ':' + getPort();
    }

    public PeerLocation getLocation() {
        return new PeerLocation(this);
    }

    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    public boolean isAvailableTarget() {
        return availableTarget;
    }

    public void setAvailableTarget(boolean availableTarget) {
        this.availableTarget = availableTarget;
    }

    public boolean isTarget() {
        return target;
    }

    public void setTarget(boolean target) {
        // Precondition, checked only when assertions are enabled: availableTarget must already be
        // true before target can be set to true.
        assert !target || this.availableTarget;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a human friendly name. If no name has been set the address is returned as a fallback.
     */
    public String getDisplayName() {
        // When the name has no value according to LangUtils.hasValue, the address is shown
        // instead.
        if (!LangUtils.hasValue(name)) {
            return getAddress();
        }
        return name;
    }

    public boolean hasName() {
        return LangUtils.hasValue(name);
    }

    public void setName(String name) {
        // Longer names are cut to their first 30 characters; for example, a 45-character name
        // keeps characters 0 to 29.
        if (LangUtils.hasValue(name) && name.length() > 30) {
            name = name.substring(0, 30);
        }
        this.name = name;
    }

    /**
     * Return true if the peer is connected.
     */
    public boolean isConnected() {
        // The self computer and any child always count as connected, whatever the stored time.
        return isSelf() || isChild() || (connectedTimeInMillis > 0);
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        // The value is ignored for the self computer, whose getter reports the current time
        // instead.
        if (!isSelf()) {
            this.connectedTimeInMillis = connectedTimeInMillis;
        }
    }

    public long getConnectedTimeInMillis() {
        // For self, a stored zero is replaced by the current time, so the self computer always
        // appears freshly connected.
        if ((connectedTimeInMillis == 0) && isSelf()) {
            return Time.getNowInMillis();
        }
        return connectedTimeInMillis;
    }

    public long getOfferedBytesOnTarget() {
        return offeredBytesOnTarget;
    }

    public void setOfferedBytesOnTarget(long offeredBytesOnTarget) {
        this.offeredBytesOnTarget = offeredBytesOnTarget;
    }

    /**
     * Sets the public address for the computer or clears it if the arg is null.
     */
    public void setPublicAddress(String publicAddress) {
        // A null address removes the key instead of being stored; Properties cannot hold a null
        // value.
        if (publicAddress != null) {
            setProperty(Property.PUBLIC_ADDRESS, publicAddress);
        } else {
            clearPublicAddress();
        }
    }

    public String getPublicAddress() {
        String publicAddress = getProperty(Property.PUBLIC_ADDRESS);
        return publicAddress;
    }

    public void clearPublicAddress() {
        this.properties.remove(Property.PUBLIC_ADDRESS);
    }

    public ILocation getPublicLocation() {
        ILocation publicLocation = null;
        String publicAddress = getPublicAddress();
        if (LangUtils.hasValue(publicAddress)) {
            // With no colon in the address, this computer's own port is added. Otherwise the whole
            // string is passed to Location as it is.
            if (publicAddress.indexOf(':') == -1) {
                publicLocation = new Location(publicAddress, getPort());
            } else {
                publicLocation = new Location(publicAddress);
            }
        }
        return publicLocation;
    }

    public boolean isCpc() {
        // True either for the well-known initial CPC guid or when the CPC flag is set.
        return getGuid() == INITIAL_CPC_GUID || isPropertyTrue(Property.CPC);
    }

    public boolean isOwn() {
        return isPropertyTrue(Property.OWN);
    }

    public boolean isSelf() {
        return isPropertyTrue(Property.SELF);
    }

    public void setCpc(boolean b) {
        // The host flag follows the argument, so clearing cpc also clears host. Setting cpc
        // removes own and self, so a CPC is never own or self afterwards.
        setHost(b);
        if (b) {
            this.properties.setProperty(Property.CPC, Boolean.toString(b));
            this.properties.remove(Property.OWN);
            this.properties.remove(Property.SELF);
        } else {
            this.properties.remove(Property.CPC);
        }
    }

    public void setOwn(boolean b) {
        if (b) {
            this.properties.setProperty(Property.OWN, Boolean.toString(b));
            this.properties.remove(Property.CPC);
        } else {
            // Clearing own also clears self, which keeps the rule that self implies own.
            this.properties.remove(Property.OWN);
            this.properties.remove(Property.SELF);
        }
    }

    public void setSelf(boolean b) {
        if (b) {
            this.properties.setProperty(Property.SELF, Boolean.toString(b));
            // Marking self also marks own, and that call in turn removes any CPC flag.
            setOwn(true);
        } else {
            this.properties.remove(Property.SELF);
        }
    }

    public boolean isRestoreServer() {
        return isPropertyTrue(Property.RESTORE_SERVER);
    }

    public void setRestoreServer(boolean b) {
        // Like setCpc, this drives the host flag. Becoming a restore server also removes the CPC
        // flag.
        setHost(b);
        if (b) {
            this.properties.setProperty(Property.RESTORE_SERVER, Boolean.toString(b));
            this.properties.remove(Property.CPC);
        } else {
            this.properties.remove(Property.RESTORE_SERVER);
        }
    }

    public boolean isSlaveServer() {
        return isPropertyTrue(Property.SLAVE_SERVER);
    }

    public void setSlaveServer(boolean b) {
        // Same pattern as setRestoreServer: the host flag follows the argument, and true removes
        // CPC.
        setHost(b);
        if (b) {
            this.properties.setProperty(Property.SLAVE_SERVER, Boolean.toString(b));
            this.properties.remove(Property.CPC);
        } else {
            this.properties.remove(Property.SLAVE_SERVER);
        }
    }

    public DisconnectedCode getDisconnectedCode() {
        // A missing entry defaults to NONE. A stored value that matches no enum name makes valueOf
        // throw IllegalArgumentException.
        String value = getProperty(Property.DISCONNECTED_CODE, DisconnectedCode.NONE.name());
        DisconnectedCode code = DisconnectedCode.valueOf(value);
        return code;
    }

    public void setDisconnectedCode(DisconnectedCode code) {
        // Null is stored as NONE, so the getter always finds a valid name.
        if (code == null) {
            code = DisconnectedCode.NONE;
        }
        setProperty(Property.DISCONNECTED_CODE, code.name());
    }

    public long getReconnectTime() {
        // A missing entry reads as 0. A stored non-numeric value makes parseLong throw
        // NumberFormatException.
        String value = getProperty(Property.RECONNECT_TIME, "0");
        return Long.parseLong(value);
    }

    public void setReconnectTime(long time) {
        setProperty(Property.RECONNECT_TIME, "" + time);
    }

    public void setBackupCode(String lBackupCode) {
        this.backupCode = lBackupCode;
    }

    public String getBackupCode() {
        return this.backupCode;
    }

    public void setPrivateKeyChecksum(MD5Value privateKeyChecksum) {
        this.privateKeyChecksum = privateKeyChecksum;
    }

    public MD5Value getPrivateKeyChecksum() {
        return this.privateKeyChecksum;
    }

    private String getPrivateKeyChecksumHex() {
        // Yields null when no checksum is set, which toProperty writes as an empty field.
        return this.privateKeyChecksum != null ? this.privateKeyChecksum.asHex() : null;
    }

    /**
     * The field order here must match the read order in fromProperty: guid, name, address, port,
     * userId, self, own, cpc, target, source, availableTarget, connected time, deleted, offered
     * bytes, backup code, checksum hex, parent guid, then properties. Port and userId are appended
     * directly, without the escaping done by writeNext.
     */
    public String toProperty() {
        final StringBuffer flat = new StringBuffer();

        flat.append(getGuid());

        writeNext(flat, getName());

        writeNext(flat, getAddress());
        flat.append(PROPERTY_SEP).append(getPort());

        flat.append(PROPERTY_SEP).append(getUserId());

        writeNext(flat, String.valueOf(isSelf()));
        writeNext(flat, String.valueOf(isOwn()));
        writeNext(flat, String.valueOf(isCpc()));
        writeNext(flat, String.valueOf(isTarget()));
        writeNext(flat, String.valueOf(isSource()));
        writeNext(flat, String.valueOf(isAvailableTarget()));

        // The raw field is written, not the getter, so the current time that the getter
        // substitutes for self is not stored.
        writeNext(flat, String.valueOf(connectedTimeInMillis));
        writeNext(flat, String.valueOf(isDeleted()));
        writeNext(flat, String.valueOf(getOfferedBytesOnTarget()));

        writeNext(flat, getBackupCode());
        writeNext(flat, getPrivateKeyChecksumHex());
        writeNext(flat, (parentGuid != null) ? String.valueOf(this.parentGuid) : null);

        // must be last ---
        flat.append(PROPERTY_SEP).append(AppUtil.toString(this.properties));
        return flat.toString();
    }

    public static Computer fromProperty(String property) {
        // A null or empty input yields null rather than a computer.
        if (!LangUtils.hasValue(property)) {
            return null;
        }

        int next = 0;
        // String.split drops trailing empty strings, so a line ending in empty fields gives a
        // shorter array. The resulting IndexOutOfBoundsException from readNext is caught below,
        // and the fields read so far are kept.
        final String[] values = property.trim().split(PROPERTY_SEP);

        // The guid is parsed outside the try block, so a non-numeric first field throws
        // NumberFormatException to the caller.
        final long uid = Long.parseLong(values[next++].trim());
        Computer c = new Computer(uid);

        try {
            c.setName(readNext(values, next++));

            c.setAddress(readNext(values, next++));
            String v = readNext(values, next++);
            // An empty field leaves the port or user id at its default instead of failing.
            if (LangUtils.hasValue(v)) {
                c.setPort(Integer.parseInt(v));
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setUserId(Integer.parseInt(v));
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                boolean b = Boolean.parseBoolean(v);
                // Only true values are applied; a false value needs no action because a new
                // computer has no flags. The order self, own, cpc means a true cpc field removes
                // self and own.
                if (b) {
                    c.setSelf(true);
                }
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setOwn(true);
                }
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setCpc(true);
                }
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // The field is written directly, bypassing the assertion in setTarget, because
                // availableTarget is only read two fields later.
                c.target = Boolean.parseBoolean(v);
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setSource(Boolean.parseBoolean(v));
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.availableTarget = Boolean.parseBoolean(v);
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // A value that is not a number is read as a boolean: "true" becomes the current
                // time, and anything else becomes 0. For a self computer the setter ignores both.
                try {
                    c.setConnectedTimeInMillis(Long.parseLong(v));
                } catch (NumberFormatException e) {
                    // older strings hold a connected flag instead of a time
                    boolean connected = Boolean.parseBoolean(v);
                    c.setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);
                }
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setDeleted(Boolean.parseBoolean(v));
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setOfferedBytesOnTarget(Long.parseLong(v));
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setBackupCode(v);
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // The hex text is decoded to bytes and wrapped as an MD5Value.
                byte[] b = ByteArray.fromHex(v);
                c.setPrivateKeyChecksum(new MD5Value(b));
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // A non-numeric parent guid throws NumberFormatException, which the
                // IndexOutOfBoundsException catch does not handle.
                c.setParentGuid(new Long(v));
            }

            // must be last ---
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                Properties props = AppUtil.fromString(v);
                // setProperties replaces the whole bag, so the self, own and cpc flags set from
                // the earlier fields are overwritten by whatever this field holds.
                c.setProperties(props);
            }
        } catch (IndexOutOfBoundsException e) {
            // ok, this was reached because of an older style string being passed in
        }

        // only used for debugging
        assert !(c.isCpc() && c.isOwn());
        // These checks run only when assertions are enabled and do not change the result.
        assert !c.isSelf() || c.isOwn();
        assert !c.isTarget() || c.isAvailableTarget();
        assert (c.isOwn() || !LangUtils.hasValue(c.getBackupCode()));

        return c;
    }

    private static String readNext(String[] values, int next) throws IndexOutOfBoundsException {
        // Reading past the end throws, which signals a shorter string to fromProperty; it catches
        // the exception and stops reading.
        if (values.length <= next) {
            throw new IndexOutOfBoundsException();
        }

        String v = values[next];
        if (v != null) {
            v = v.trim();
        }
        if (LangUtils.hasValue(v)) {
            // Turns the "{!}" marker written by writeNext back into "|".
            v = v.replaceAll("\\{\\!\\}", "\\|"); //unescape pipe (need the regex character \ escaped)
        }

        // The literal text "null" is read as a null value.
        return NULL.equals(v) ? null : v;
    }

    private static void writeNext(StringBuffer flat, String value) {
        flat.append(PROPERTY_SEP);

        if (LangUtils.hasValue(value)) {
            // Commas cannot survive in a field: ", " and then any remaining "," become a space,
            // and "|" becomes "{!}". For example, "a, b|c" is written as "a b{!}c". Commas are not
            // restored on read, and a value with no content leaves an empty field after the
            // separator.
            value = value.replaceAll(PROPERTY_SEP + " ", " ");
            value = value.replaceAll(PROPERTY_SEP, " ");
            value = value.replaceAll("\\|", "\\{\\!\\}"); //escape the pipe
            flat.append(value);
        }
    }

    @Override
    public Object clone() {
        try {
            // The copy is shallow, except that it gets its own properties bag, so changing a flag
            // on one copy does not affect the other. Objects such as privateKeyChecksum are still
            // shared.
            Computer clone = (Computer) super.clone();
            clone.properties = new Properties();
            clone.properties.putAll(properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();

        // Parent guid, host, restore server, slave server and checksum appear only when they are
        // set or true.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("guid=").append(getGuid());
        if (parentGuid != null) {
            buffer.append(", parentGuid=").append(parentGuid);
        }
        buffer.append(", fullAddress=").append(getFullAddress());
        buffer.append(", publicAddress=").append(getPublicAddress());
        buffer.append(", name=").append(getName()); // may be null
        buffer.append(", userId=").append(getUserId());
        buffer.append(", self=").append(isSelf());
        buffer.append(", own=").append(isOwn());
        buffer.append(", cpc=").append(isCpc());
        if (isHost()) {
            buffer.append(", host=").append(true);
        }
        if (isRestoreServer()) {
            buffer.append(", restoreServer=").append(true);
        }
        if (isSlaveServer()) {
            buffer.append(", slaveServer=").append(true);
        }
        buffer.append(", source=").append(isSource());
        buffer.append(", target=").append(isTarget());
        buffer.append(", isAvailableTarget=").append(isAvailableTarget());
        buffer.append(", connected=").append(isConnected());
        buffer.append(", deleted=").append(isDeleted());
        if (privateKeyChecksum != null) {
            buffer.append(", privateKeyChecksum=").append(privateKeyChecksum.asHex());
        }

        buffer.append(" ]");

        return buffer.toString();
    }

}
