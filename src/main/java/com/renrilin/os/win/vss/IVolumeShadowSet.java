/*
 * Contract for a shadow-copy session. Check isAvailable, then open the set on some volumes. While
 * it is open, translate live paths to their shadow copies through getShadowVolume, getPath,
 * getFile or getVolumeShadowFile. Finally, close it to delete the shadows.
 */
package com.renrilin.os.win.vss;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * A set of volume shadow copies (snapshots) through which files can be read as they were when the
 * set was opened.
 */
public interface IVolumeShadowSet {

	/** Whether this way of making shadows works on this machine. */
	boolean isAvailable();

	/**
	 * Makes shadows of the given volumes.
	 * 
	 * @return whether any shadow was made
	 */
	boolean open(String... volumes);

	/**
	 * Same as the varargs open, taking the volumes as a collection.
	 */
	boolean open(Collection<String> volumes);

	boolean isOpen();

	/** When the set was opened, 0 while closed. */
	long getTimestamp();

	/** Deletes the shadows this set made and closes it. */
	void close();

	/** Deletes the shadows with the given ids. */
	void deleteShadowCopies(Set<String> guids);

	/** The shadow device of the path's volume, or null. */
	String getShadowVolume(String path);

	/** The path inside the shadow for the given path, or null. */
	String getPath(String file);

	File getFile(File file);

	VolumeShadowFile getVolumeShadowFile(File file);
}
