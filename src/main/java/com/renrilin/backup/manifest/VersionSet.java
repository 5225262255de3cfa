/*
 * Collects one file's versions in a TreeSet, so they stay in their natural order and equal
 * versions are kept once. Version's static helpers convert the set to and from the flattened
 * Object[] form, and every method locks the instance.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The versions of one file, sorted, that travel flattened to byte arrays (one per version).
 */
public class VersionSet {

	private final TreeSet<Version> versions = new TreeSet<Version>();

	public VersionSet() {
	}

	/**
	 * Rebuilds the set from the byte arrays made by toBytes().
	 */
	public VersionSet(Object[] flattened) {
		// A null array gives an empty set.
		if (flattened != null) {
			Version.fromBytesToTarget(flattened, versions);
		}
	}

	public synchronized void add(Version version) {
		versions.add(version);
	}

	public synchronized void addAll(Collection<Version> versions) {
		// The given collection is read under this set's lock only, so it must not change while it
		// is being copied.
		this.versions.addAll(versions);
	}

	/**
	 * Returns a copy in sort order.
	 */
	public synchronized List<Version> getVersions() {
		return new ArrayList<Version>(versions);
	}

	public synchronized Object[] toBytes() {
		return Version.toBytes(versions);
	}

	@Override
	public synchronized String toString() {
		return "VersionSet" + versions;
	}
}
