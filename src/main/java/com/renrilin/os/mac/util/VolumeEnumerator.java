/*
 * Lists mounted macOS volumes by asking a native library for parallel arrays of mount paths and
 * names, pairing them by index into Volume objects and then freeing the native arrays.
 */
package com.renrilin.os.mac.util;

import com.renrilin.jna.mac.VolumeEnumeratorLib;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VolumeEnumerator {
	private static final Logger log = LoggerFactory.getLogger(VolumeEnumerator.class);

	private VolumeEnumerator() {

	}

	public static List<Volume> getVolumes() {
		PointerByReference volumePathsPtr = new PointerByReference();
		PointerByReference volumeNamesPtr = new PointerByReference();

		int numVolumes = VolumeEnumeratorLib.INSTANCE.c42_fetch_volumes(volumePathsPtr, volumeNamesPtr);
		// A negative count signals failure and zero means nothing is mounted; both cases return a
		// new empty list, and no arrays are read or freed.
		if (numVolumes < 0) {
			log.warn("Unable to retrieve a list of volumes");
			return new ArrayList<>();
		}

		if (numVolumes == 0) {
			log.info("No volumes mounted");
			return new ArrayList<>();
		}

		String[] volumePaths = volumePathsPtr.getValue().getStringArray(0, numVolumes);
		String[] volumeNames = volumeNamesPtr.getValue().getStringArray(0, numVolumes);

		log.debug("Paths: {} Names: {}", volumePaths, volumeNames);

		List<Volume> volumes = new ArrayList<>(numVolumes);
		for (int i = 0; i < numVolumes; ++i) {
			// Index i in the names array belongs to index i in the paths array.
			Volume vol = new Volume(volumeNames[i], new File(volumePaths[i]));
			volumes.add(vol);
		}

		VolumeEnumeratorLib.INSTANCE.c42_free_cstring_array(volumePathsPtr.getValue(), numVolumes);
		VolumeEnumeratorLib.INSTANCE.c42_free_cstring_array(volumeNamesPtr.getValue(), numVolumes);

		return volumes;
	}

	/**
	 * Determines if the provided directory is exactly the root dir for an attached volume
	 */
	public static boolean isValidVolume(File dir) {
		// Queries the native volume list again on every call and matches with File.equals, so a
		// relative or differently spelled path to a volume root does not match.
		List<Volume> volumes = getVolumes();
		for (Volume volume : volumes) {
			if (volume.getRootDir().equals(dir)) {
				return true;
			}
		}
		return false;
	}

}
