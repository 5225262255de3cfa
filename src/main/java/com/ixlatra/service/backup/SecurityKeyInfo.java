package com.ixlatra.service.backup;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

/**
 * Security key information for a source, identified by its source GUID.
 */
public class SecurityKeyInfo implements Serializable {

    /**
     * Changing this value prevents stored instances from being deserialized.
     */
    private static final long serialVersionUID = -8446244294531260433L;

    /**
     * Boxed, but the constructor takes a primitive, so it is never null for equals, hashCode or
     * toString.
     */
    private final Long sourceGuid;
    private SecurityKeyType securityKeyType;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private MD5Value privateKeyChecksum;

    public SecurityKeyInfo(long id) {
        sourceGuid = id;
    }

    /**
     * @return the sourceGuid
     */
    public final long getSourceGuid() {
        return sourceGuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SecurityKeyInfo) {
            SecurityKeyInfo other = (SecurityKeyInfo) obj;
            // Identity is the source GUID alone; keys, key type and checksum are ignored, so two
            // infos for one source are equal.
            return sourceGuid.equals(other.sourceGuid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return sourceGuid.hashCode();
    }

    /**
     * @param privateKey
     *            the privateKey to set
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * @return the privateKey
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @param publicKey
     *            the publicKey to set
     */
    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @return the publicKey
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @param securityKeyType
     *            the SecurityKeyType to set
     */
    public void setSecurityKeyType(SecurityKeyType securityKeyType) {
        this.securityKeyType = securityKeyType;
    }

    /**
     * @return the SecurityKeyType
     */
    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    @Override
    public String toString() {
        // Only the GUID is printed, so key material never reaches log text.
        return sourceGuid.toString();
    }

    /**
     * @param privateKeyChecksum
     *            the privateKeyChecksum to set
     */
    public void setPrivateKeyChecksum(MD5Value privateKeyChecksum) {
        // Stored as given; nothing here compares it with privateKey.
        this.privateKeyChecksum = privateKeyChecksum;
    }

    /**
     * @return the privateKeyChecksum
     */
    public MD5Value getPrivateKeyChecksum() {
        return privateKeyChecksum;
    }
}
