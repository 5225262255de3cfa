/*
 * Holds a set of encrypted file versions in one of two forms, an array of byte records or a sorted
 * set, and converts between them lazily. rebuild decodes the array on first use, and each mutation
 * discards the array. toBytes re-encodes the set only when the array is gone.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class SecureFileVersionSet {
	private Object flattened[];
	private TreeSet<SecureFileVersion> fileVersions;
	
	public SecureFileVersionSet () {
	}
	
	public SecureFileVersionSet(Object[] flattened) {
		this.flattened = flattened;
	}
	
	public FileVersionSet toFileVersionSet(Blowfish128 cipher128Bit) throws CryptoException {
		FileVersionSet set = new FileVersionSet();
		List<SecureFileVersion> entries = getFileVersions();
		for (SecureFileVersion entry : entries) {
			set.add(entry.toFileVersion(cipher128Bit));
		}
		return set;
	}
	
	public synchronized void add(SecureFileVersion fileVersion) {
		rebuild();
		fileVersions.add(fileVersion);
		// Drops the stale byte form so that the next toBytes re-encodes the set.
		flattened = null;
	}
	
	public synchronized void add(SecureFileVersionSet fileVersionSet) {
		addAll(fileVersionSet.getFileVersions());
	}
	
	public synchronized void addAll(Collection<SecureFileVersion> fileVersions) {
		rebuild();
		this.fileVersions.addAll(fileVersions);
		flattened = null;
	}

	public synchronized List<SecureFileVersion> getFileVersions() {
		rebuild();
		// Returns a copy sorted by file id and then version, so changing it does not touch this
		// set.
		return new ArrayList<SecureFileVersion>(fileVersions);
	}
	
	public synchronized int size() {
		rebuild();
		return fileVersions.size();
	}
	
	public synchronized Object[] toBytes() {
		if (flattened == null) {
			// With neither form present, fileVersions is null and this yields an empty array.
			flattened = SecureFileVersion.toBytes(fileVersions);
		}
		return flattened;
	}

	private synchronized void rebuild() {
		if (fileVersions == null) {
			if (flattened != null) {
				fileVersions = SecureFileVersion.fromBytes(flattened);
			} else {
				fileVersions = new TreeSet<SecureFileVersion>();
			}
		}
	}
}
