/*
 * Serializable metadata record carrying a file's Win32 attribute flags. It identifies itself to
 * the metadata framework by a fixed id and the Windows OS code.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

/**
 * v1 holds the Windows file attribute flags (FILE_ATTRIBUTE_*).
 */
public class WindowsMetadataV1 extends AMetadata {
    private static final long serialVersionUID = -3165028831873411548L;

    private long fileAttributeFlags;

    public short getMetadataId() {
        return 8127;
    }

    public Os getOsCode() {
        return Os.Windows;
    }

    public long getFileAttributeFlags() {
        return fileAttributeFlags;
    }

    public void setFileAttributeFlags(long fileAttributeFlags) {
        this.fileAttributeFlags = fileAttributeFlags;
    }

    public String toString() {
        // Printed in hex so the individual attribute bits are readable, e.g. 0x21 for read-only
        // plus archive.
        return "WindowsMetadataV1[fileAttributeFlags = 0x" + Long.toHexString(fileAttributeFlags) + "]";
    }
}
