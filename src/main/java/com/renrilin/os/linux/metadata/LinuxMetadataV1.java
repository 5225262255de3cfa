/*
 * Serializable holder of a Linux file's owner, group and mode, filled through setters and read
 * back through getters. Its fixed metadata id and Os.Linux code set it apart from other AMetadata
 * kinds.
 */
package com.renrilin.os.linux.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

/**
 * Linux file metadata: owner, group and mode (type and permission bits) from lstat.
 */
public class LinuxMetadataV1 extends AMetadata {

    /**
     * Part of the serialized form; if it changes, bytes stored with the old value can no longer be
     * deserialized.
     */
    private static final long serialVersionUID = 1L;

    private long uid;
    private long gid;
    private int mode;

    public short getMetadataId() {
        return 31051;
    }

    public Os getOsCode() {
        return Os.Linux;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "LinuxMetadataV1[uid=" + uid + ", gid=" + gid + ", mode=" + Integer.toOctalString(mode) + "]";
    }
}
