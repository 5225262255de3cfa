/*
 * Wraps one native macOS directory enumerator handle, created in the constructor for a root
 * directory with optional deep enumeration. getNextFile and getNextResult each advance that same
 * handle, turn the returned relative path into a File under the root, and free the native string.
 * A null from either method means the enumeration has ended or a path could not be read. finalize
 * releases the native handle.
 */
package com.renrilin.os.mac.scanner;

import com.renrilin.jna.mac.MacDirectoryEnumeratorLib;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class MacDirectoryEnumerator {
    private static final Logger log = LoggerFactory.getLogger(MacDirectoryEnumerator.class);

    /**
     * Returned files are built from this File as given, even though the native side was opened
     * with its absolute path, so a relative root gives relative results.
     */
    private final File rootPath;
    private final MacDirectoryEnumeratorLib.C42DirectoryEnumerator directoryEnumerator;

    public MacDirectoryEnumerator(final File directory, final boolean deepEnumeration) throws IOException {
        this(directory, SystemProperties.getOs(), deepEnumeration);
    }

    /* package-private */ MacDirectoryEnumerator(final File directory, final Os os, final boolean deepEnumeration) throws IOException {
        // The package-private constructor takes the Os explicitly, while the public one passes the
        // system value.
        if (!os.equals(Os.Macintosh)) {
            throw new IllegalArgumentException("This enumerator is only supported on macOS");
        }

        this.rootPath = Objects.requireNonNull(directory);
        // The deep-enumeration choice is passed to the native call as byte 1 or 0.
        this.directoryEnumerator = MacDirectoryEnumeratorLib.c42_directory_enumerator_create(directory.getAbsolutePath(), deepEnumeration ? (byte) 1 : (byte) 0);
        if (this.directoryEnumerator == null) {
            throw new IOException("Unable to create directory enumerator at path=" + directory);
        }
    }

    public File getNextFile() {
        // Get the next relative file path from the native enumerator; null means enumeration is finished.
        final Pointer ptr = MacDirectoryEnumeratorLib.c42_directory_enumerator_get_next_path(directoryEnumerator);
        if (ptr == null) {
            return null;
        }

        try {
            final String relativePath = ptr.getString(0, StandardCharsets.UTF_8.name());
            if (relativePath == null) {
                log.warn("Unable to convert pointer={} to string for enumerator at path={}", ptr, rootPath);
                return null;
            }

            // Example: root "docs" with relative path "a/b.txt" gives "docs/a/b.txt".
            return new File(rootPath + "/" + relativePath);

        } finally {
            // The native string is freed in finally, so it is released whether the method returns
            // a File, returns null or throws.
            Native.free(Pointer.nativeValue(ptr));
        }
    }

    public DirectoryEnumeratorResult getNextResult() {
        final ByteByReference isDirPtr = new ByteByReference();
        final Pointer ptr = MacDirectoryEnumeratorLib.c42_directory_enumerator_get_next_path_with_dir_flag(directoryEnumerator, isDirPtr);
        if (ptr == null) {
            return null;
        }

        try {
            final String relativePath = ptr.getString(0, StandardCharsets.UTF_8.name());
            if (relativePath == null) {
                log.warn("Unable to convert pointer={} to string for enumerator at path={}", ptr, rootPath);
                return null;
            }

            final File file = new File(rootPath + "/" + relativePath);
            // Any nonzero byte written by the native call marks the entry as a directory.
            final boolean isDirectory = isDirPtr.getValue() != 0;

            return new DirectoryEnumeratorResult(file, isDirectory);

        } finally {
            Native.free(Pointer.nativeValue(ptr));
        }
    }


    @Override
    public void finalize() {
        if (this.directoryEnumerator != null) {
            MacDirectoryEnumeratorLib.c42_directory_enumerator_free(this.directoryEnumerator);
        }
    }
}
