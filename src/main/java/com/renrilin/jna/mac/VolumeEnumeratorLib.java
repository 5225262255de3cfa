/*
 * A JNA interface mapping of cpnative's volume listing. The caller gets two parallel string arrays
 * and frees each with c42_free_cstring_array, using the returned count.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Volume listing of the cpnative library. The library loads when the interface is first used.
 */
public interface VolumeEnumeratorLib extends Library {
    /**
     * Loaded when the interface is first initialized. A failure to load throws on that first
     * access.
     */
    static final VolumeEnumeratorLib INSTANCE = (VolumeEnumeratorLib) Native.loadLibrary("cpnative", VolumeEnumeratorLib.class);

    /**
     * Fills two arrays of C strings, the mount paths and the names of the mounted volumes, in the
     * same order.
     *
     * @return the number of volumes, negative on failure
     */
    int c42_fetch_volumes(PointerByReference volumePaths, PointerByReference volumeNames);

    /** Frees an array of count C strings made by c42_fetch_volumes. */
    void c42_free_cstring_array(Pointer array, int count);
}
