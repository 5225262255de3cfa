/*
 * Keeps file versions in a TreeSet, so they stay in their natural order and a version equal to one
 * already held is dropped. Every method locks the instance, so threads can add while others take
 * copies.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A sorted set of decrypted file versions (see SecureFileVersionSet.toFileVersionSet).
 */
public class FileVersionSet {

	private final TreeSet<FileVersion> fileVersions = new TreeSet<FileVersion>();

	public FileVersionSet() {
	}

	public synchronized void add(FileVersion fileVersion) {
		fileVersions.add(fileVersion);
	}

	/**
	 * Returns a copy in sort order; changes to the list do not reach this set.
	 */
	public synchronized List<FileVersion> getFileVersions() {
		return new ArrayList<FileVersion>(fileVersions);
	}

	public synchronized int size() {
		return fileVersions.size();
	}

	@Override
	public synchronized String toString() {
		return "FileVersionSet" + fileVersions;
	}
}
