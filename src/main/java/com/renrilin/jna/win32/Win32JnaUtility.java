/*
 * Wraps Kernel32 and Advapi32 calls in overridable instance methods and builds long-path forms of
 * file paths. GetNamedSecurityInfo fills pointers into memory the system allocates for the caller.
 * getACLfromDACLPtr reads the DACL through one of those pointers, and freeLocalMemory releases the
 * descriptor with LocalFree.
 */
package com.renrilin.jna.win32;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

/**
 * The Win32 calls used on file metadata, held by an instance so that tests can put another in
 * its place.
 */
public class Win32JnaUtility {

    private static final String LONG_PATH_PREFIX = "\\\\?\\";
    private static final String LONG_UNC_PREFIX = "\\\\?\\UNC\\";

    /**
     * The absolute path with the prefix that lifts the MAX_PATH limit: C:\a becomes \\?\C:\a and
     * \\server\share\a becomes \\?\UNC\server\share\a. A path already prefixed is left as is.
     */
    public String getPrefixedFilePath(File file) {
        String path = file.getAbsolutePath();
        // Must come before the UNC test, because a prefixed path also starts with two backslashes.
        // Without it, \\?\C:\a would turn into \\?\UNC\?\C:\a.
        if (path.startsWith(LONG_PATH_PREFIX)) {
            return path;
        }
        if (path.startsWith("\\\\")) {
            return LONG_UNC_PREFIX + path.substring(2);
        }
        return LONG_PATH_PREFIX + path;
    }

    /** GetFileAttributesW; -1 (INVALID_FILE_ATTRIBUTES) on failure. */
    public int GetFileAttributes(String path) {
        return Kernel32.INSTANCE.GetFileAttributes(path);
    }

    /** GetNamedSecurityInfoW; 0 on success, else a Win32 error code. */
    public int GetNamedSecurityInfo(String objectName, int objectType, int securityInfo, PointerByReference ppsidOwner,
            PointerByReference ppsidGroup, PointerByReference ppDacl, PointerByReference ppSacl,
            PointerByReference ppSecurityDescriptor) {
        return Advapi32.INSTANCE.GetNamedSecurityInfo(objectName, objectType, securityInfo, ppsidOwner, ppsidGroup,
            ppDacl, ppSacl, ppSecurityDescriptor);
    }

    /** The ACL the DACL pointer filled by GetNamedSecurityInfo points to. */
    public WinNT.ACL getACLfromDACLPtr(PointerByReference ppDacl) {
        // Reads the ACL structure at the filled pointer, so the call must have succeeded and its
        // memory must not be freed yet.
        return new WinNT.ACL(ppDacl.getValue());
    }

    /** LocalFree of memory the system allocated for the caller; null is ignored. */
    public void freeLocalMemory(Pointer memory) {
        // Skips null, so it can be called whether or not a pointer was ever filled.
        if (memory != null) {
            Kernel32.INSTANCE.LocalFree(memory);
        }
    }
}
