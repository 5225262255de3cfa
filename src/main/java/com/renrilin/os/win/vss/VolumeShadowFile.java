/*
 * A File that keeps the original path for naming, while existence, type, readability, size and
 * modification time come from the shadow copy. File methods that are not overridden still act on
 * the original path.
 */
package com.renrilin.os.win.vss;

import java.io.File;

/**
 * A file named by its original path whose contents and attributes are read from its copy in a
 * volume shadow.
 */
public class VolumeShadowFile extends File {
	private static final long serialVersionUID = -2907180725623283137L;

	private final File vssFile;

	public VolumeShadowFile(String originalPath, File vssFile) {
		// The superclass path, and with it getPath and getName, stay the original path.
		super(originalPath);
		this.vssFile = vssFile;
	}

	/** The file inside the shadow. */
	public File getVssFile() {
		return vssFile;
	}

	public boolean exists() {
		return vssFile.exists();
	}

	public boolean isFile() {
		return vssFile.isFile();
	}

	public boolean isDirectory() {
		return vssFile.isDirectory();
	}

	public boolean canRead() {
		return vssFile.canRead();
	}

	public long length() {
		return vssFile.length();
	}

	public long lastModified() {
		return vssFile.lastModified();
	}
}
