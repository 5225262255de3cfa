/*
 * Binds static native methods to the cpnative library through JNA direct mapping. A caller creates
 * an enumerator for a path and pulls paths until null comes back, freeing each returned string. It
 * frees the enumerator once done.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.ByteByReference;

/**
 * Direct mapping of the directory enumerator of the cpnative library. The library is bound when
 * this class is first used, so only callers on macOS may touch it.
 */
public class MacDirectoryEnumeratorLib {

    static {
        // Runs at class initialization. If cpnative cannot be found or loaded, JNA throws here and
        // the class cannot be used.
        Native.register(MacDirectoryEnumeratorLib.class, "cpnative");
    }

    /**
     * Holds only static native methods, so no instances are made.
     */
    private MacDirectoryEnumeratorLib() {
    }

    /** An opaque native enumerator; free it with c42_directory_enumerator_free. */
    public static class C42DirectoryEnumerator extends PointerType {
        public C42DirectoryEnumerator() {
        }

        /**
         * Wraps a pointer from native code. The no-argument constructor is what JNA uses to build
         * the return value of c42_directory_enumerator_create.
         */
        public C42DirectoryEnumerator(Pointer p) {
            super(p);
        }
    }

    /**
     * @param deep 1 to enumerate the whole subtree, 0 for the directory's own entries only
     * @return the enumerator, or null when the directory can't be enumerated
     */
    public static native C42DirectoryEnumerator c42_directory_enumerator_create(String path, byte deep);

    /** The next path relative to the root as a malloc'ed UTF-8 string the caller frees, or null at the end. */
    public static native Pointer c42_directory_enumerator_get_next_path(C42DirectoryEnumerator enumerator);

    /** Like c42_directory_enumerator_get_next_path, also setting isDir to non-zero for a directory. */
    public static native Pointer c42_directory_enumerator_get_next_path_with_dir_flag(C42DirectoryEnumerator enumerator,
            ByteByReference isDir);

    /**
     * After this call the enumerator must not be passed to any other function here.
     */
    public static native void c42_directory_enumerator_free(C42DirectoryEnumerator enumerator);
}
