/*
 * Serializable record of a Solaris file's uid, gid and mode, told apart from other AMetadata kinds
 * by its own fixed id and Os.Solaris. Unlike the Linux form, its ids are ints.
 */
package com.renrilin.os.solaris.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

/**
 * v1 holds the posix owner, group and mode of a Solaris file.
 */
public class SolarisMetadataV1 extends AMetadata {
    /**
     * Part of the serialized form; stored bytes deserialize only while this value stays the same.
     */
    private static final long serialVersionUID = 4461728953520136615L;

    private int uid;
    private int gid;
    private int mode;

    public short getMetadataId() {
        return 17231;
    }

    public Os getOsCode() {
        return Os.Solaris;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SolarisMetadataV1[");
        b.append("uid = ").append(uid);
        b.append(", gid = ").append(gid);
        // Printed in octal so the permission bits read as in chmod; a mode of 420 prints as 644.
        b.append(", mode = ").append(Integer.toOctalString(mode));
        b.append("]");
        return b.toString();
    }
}
