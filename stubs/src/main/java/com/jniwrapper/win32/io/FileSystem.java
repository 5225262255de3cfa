// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.io;

import com.jniwrapper.util.EnumItem;

import java.io.File;

/** Disk and file-attribute queries. */
public class FileSystem {

    private FileSystem() {
    }

    public static long getDiskFreeSpace(File file) {
        return file.getUsableSpace();
    }

    public static long getDiskTotalSize(File file) {
        return file.getTotalSpace();
    }

    /** The Win32 drive type (GetDriveType), which needs the native call. */
    public static DriveType getDriveType(File root) {
        // Always throws here, while the library returns one of the DriveType values below for the
        // root.
        throw new UnsupportedOperationException("native call not available on this machine");
    }

    /** Values of GetDriveType. */
    public static class DriveType extends EnumItem {
        public static final DriveType UNKNOWN = new DriveType(0);
        public static final DriveType NO_ROOT_DIR = new DriveType(1);
        public static final DriveType REMOVABLE = new DriveType(2);
        public static final DriveType FIXED = new DriveType(3);
        public static final DriveType REMOTE = new DriveType(4);
        public static final DriveType CDROM = new DriveType(5);
        public static final DriveType RAMDISK = new DriveType(6);

        private DriveType(int value) {
            super(value);
        }
    }

    /** A set of FILE_ATTRIBUTE_* flags. */
    public static class FileAttributes {
        public static final int FILE_ATTRIBUTE_READONLY = 0x1;
        public static final int FILE_ATTRIBUTE_HIDDEN = 0x2;
        public static final int FILE_ATTRIBUTE_SYSTEM = 0x4;

        private long flags;

        public FileAttributes(long flags) {
            this.flags = flags;
        }

        public long getFlags() {
            return flags;
        }

        public boolean contains(int attribute) {
            return (flags & attribute) == attribute;
        }

        public void add(int attribute) {
            flags |= attribute;
        }

        public void remove(int attribute) {
            flags &= ~((long) attribute);
        }

        public boolean isReadOnly() {
            return contains(FILE_ATTRIBUTE_READONLY);
        }

        public boolean isHidden() {
            return contains(FILE_ATTRIBUTE_HIDDEN);
        }

        public boolean isSystem() {
            return contains(FILE_ATTRIBUTE_SYSTEM);
        }

        public String toString() {
            return "FileAttributes[0x" + Long.toHexString(flags) + "]";
        }
    }
}
