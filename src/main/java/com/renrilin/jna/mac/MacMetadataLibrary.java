/*
 * Binds the project's native library to read, write and free a per-path metadata record. The
 * record holds timestamps, flag bytes, a label number, owner, group, mode and an ACL text pointer.
 * INSTANCE loads the library once, when the interface is first used. The write calls take a record
 * in the same layout and return a byte result. A separate call takes a record back for freeing.
 */
package com.renrilin.jna.mac;

import com.renrilin.jna.types.UnsignedPrimitives;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface MacMetadataLibrary extends Library {
    /**
     * Native.loadLibrary throws if the library cannot be loaded, so a missing library fails
     * interface initialization.
     */
    static final MacMetadataLibrary INSTANCE = (MacMetadataLibrary) Native.loadLibrary("cpnative", MacMetadataLibrary.class);

    c42_metadata_v4 c42_read_metadata(String path, boolean isDirectory);

    byte c42_write_metadata(String path, c42_metadata_v4 metadata);

    byte c42_write_permissions(String path, c42_metadata_v4 metadata);

    void c42_metadata_v4_free(c42_metadata_v4 metadata);

    byte c42_is_metadata_excluded(String path);

    /**
     * The layout and order must match the native struct exactly. uid and gid are mapped as
     * unsigned 32-bit values and mode as unsigned 16-bit.
     */
    public static class c42_metadata_v4 extends Structure {
        public long creationDate;
        public long contentModificationDate;
        public long attributeModificationDate;
        public byte isPackage;
        public byte isHidden;
        public byte hasHiddenExtension;
        public long labelNumber;
        public UnsignedPrimitives.uint32_t uid;
        public UnsignedPrimitives.uint32_t gid;
        public UnsignedPrimitives.uint16_t mode;
        public Pointer aclText;

        public c42_metadata_v4() {

        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(new String[] {
                    "creationDate",
                    "contentModificationDate",
                    "attributeModificationDate",
                    "isPackage",
                    "isHidden",
                    "hasHiddenExtension",
                    "labelNumber",
                    "uid",
                    "gid",
                    "mode",
                    "aclText"
            });
        }

        public c42_metadata_v4(Pointer p) {
            super(p);
        }

        /**
         * The ByReference and ByValue subclasses let this layout be passed either as a pointer or
         * copied by value in native signatures.
         */
        protected ByReference newByReference() {
            return new ByReference();
        }

        protected ByValue newByValue() {
            return new ByValue();
        }

        public static class ByReference extends c42_metadata_v4 implements Structure.ByReference {}

        public static class ByValue extends c42_metadata_v4 implements Structure.ByValue {}
    }
}
