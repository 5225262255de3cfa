package com.renrilin.io.path;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds path selections; each Path is selected or not, and any path not listed inherits the state
 * of the nearest listed path that contains it. Entries are kept in reverse Path order, so a child
 * is always iterated before any path that contains it.
 */
public final class PathSet implements Serializable, Cloneable {

	private static final long serialVersionUID = -8317300220275558003L;

	private static final Logger log = Logger.getLogger(PathSet.class.getName());

	/**
	 * Filled lazily from the running system by getOs(); isSelected() uses it to recognise volume
	 * paths.
	 */
	private Os os;

	// Note that PathSet interface is path centric; therefore, we can't perform
	// most of the logic with a hash map...
	private final TreeSet<Path> paths = new TreeSet<Path>(new ReversePathComparator());
	private boolean cleared = false;

	/**
	 * Transient, so it is null again after deserialisation and rebuilt on first use.
	 */
	private transient List<Path> topLevelPaths; // local cache - invalidated on any changes

	public PathSet() {
	}

	public Os getOs() {
		if (os == null) {
			os = SystemProperties.getOs();
		}
		return os;
	}

	public void setOs(Os os) {
		this.os = os;
	}

	public boolean addPath(File file) {
		return addPath(new Path(file));
	}

	/*
		1) compare, see if exists
			- if not found, add to list
				- find any matches to a higher level and remove; don't search for lower paths,
				  pruning should take care of those
				- prune down child paths
			- if dup, ignore
	 */
	public boolean addPath(Path path) {
		boolean added;
		synchronized (paths) {
			// Cleared inside the lock, before any change, so no reader can see a list built from
			// the old entries.
			topLevelPaths = null; // invalidate local cache
			// TreeSet.contains() uses the comparator, so a path that compares equal to an existing
			// entry changes nothing and returns false.
			added = !paths.contains(path);
			if (added) {
				// Entries under the new path are removed first, so the new state overrides every
				// earlier choice beneath it. prune() then drops entries that only repeat what
				// their parent gives.
				removeMatches(path);
				paths.add(path);
				prune();
			}
		}
		return added;
	}

	/**
	 * Remove a path from the PathSet (essentially flips the selection state of the path to inverse). Original
	 * selection, even modified, is not relevant.
	 *
	 * @param file The file to exclude.
	 */
	public boolean removePath(File file) {
		Path path = new Path(file);
		return removePath(path);
	}

	/**
	 * Remove a path from the PathSet (essentially flips the selection state of the path to inverse). Original
	 * selection, even modified, is not relevant.
	 *
	 * @param path The path to exclude.
	 */
	public boolean removePath(Path path) {
		// Mutates the caller's Path object.
		path.setSelected(false); // flip selection
		// use addPath(), which will prune dups/children
		return addPath(path);
	}

	/**
	 * Caller must hold the lock on paths.
	 */
	private void removeMatches(Path parent) {
		for (Iterator<Path> iter = paths.iterator(); iter.hasNext(); ) {
			Path path = iter.next();
			if (parent.contains(path)) {
				iter.remove();
			}
		}
	}

	/**
	 * Copies through Serializer; any failure is rethrown unchecked.
	 */
	public Object clone() {
		try {
			Object o = Serializer.copy(this);
			return o;
		} catch (Throwable e) {
			throw new RuntimeException("Unable to clone PathSet.", e);
		}
	}

	// assumes paths is sorted correctly
	private void prune() {
		// Caller must hold the lock. An entry is removed when its state equals its parent's
		// inherited state. An unselected root means nothing is selected, so it is removed as well.
		// Unselected ":" variable paths are kept because they have no parent to inherit from.
		for (Iterator<Path> iter = paths.iterator(); iter.hasNext(); ) {
			Path path = iter.next();
			boolean selected = path.isSelected();
			// skip unselected variable paths
			if (selected || !path.getComparePath().startsWith(":")) {
				// find parent path (not necessarily next in list)
				String parentPath = path.getParentPath();
				if (parentPath != null) {
					boolean parentSelected = isSelected(parentPath);
					if ((selected && parentSelected) || (!selected && !parentSelected)) {
						// remove dups and obsolete children paths
						iter.remove();
					}
				} else {
					// currently removing the root is equivalent to saying "nothing is selected"
					if (!selected) {
						iter.remove(); // ok to remove
					} // keep the root active or not...
				}
			}
		}
		// Recomputed on every add, so a cleared flag set earlier is overwritten as soon as a new
		// path is added.
		cleared = paths.isEmpty();
	}

	public void clear() {
		synchronized (paths) {
			paths.clear();
			topLevelPaths = null; // invalidate local cache
			cleared = true;
		}
	}

	public boolean isCleared() {
		return cleared;
	}

	public void setCleared(boolean cleared) {
		this.cleared = cleared;
	}

	public Collection<Path> getTopLevelPaths() {
		synchronized (paths) {
			loadTopLevelPaths();
			return new ArrayList<Path>(topLevelPaths); // returned copy so list can be modified without affecting cache
		}
	}

	// Lazily builds the cache of selected top-level paths
	private void loadTopLevelPaths() {
		// local cache, invalided on any change to paths
		synchronized (paths) { // can't sync on topLevelPaths since it will always be null
			if (topLevelPaths == null) {
				// since really we want the opposite order...
				topLevelPaths = new ArrayList<Path>(paths);
				Collections.reverse(topLevelPaths);
				Path previous = null;
				for (Iterator<Path> iter = topLevelPaths.iterator(); iter.hasNext(); ) {
					Path path = iter.next();
					if (path.isSelected()) {
						// Only the last kept directory is compared. A selected path below it is
						// dropped even when an unselected entry lies between them.
						if (previous != null && previous.isDirectory() && previous.contains(path)) {
							iter.remove(); // remove child path
						} else {
							previous = path;
						}
					} else {
						iter.remove(); // only selected paths are kept
					}
				}
			}
		}
	}

	public List<FileId> getTopLevelFileIds() {
		Collection<Path> selected = getTopLevelPaths();
		List<FileId> fileIds = new ArrayList<FileId>(selected.size());
		for (Path path : selected) {
			FileId fileId = path.getFileId();
			fileIds.add(fileId);
		}
		return fileIds;
	}

	/**
	 * Used to determine if the path passed in is a parent path of the top-level paths of the path set.
	 * <p/>
	 * NOTE: The method does no verification of the path value and it only works with directory paths.
	 *
	 * @param path      The path to be compared against the pathset to see if it is a parent.
	 * @param directory True if the path is a directory; otherwise, it is not a parent.
	 * @return True if the path passed in is a parent path; otherwise, false.
	 */
	public boolean isParentOfPathSet(String path, boolean directory) {
		// Non-directories return false without taking the lock.
		if (directory) { // will only be a parent if a directory path
			Path parent = new Path(path, directory); // puts in compare format
			synchronized (paths) {
				loadTopLevelPaths();
				for (Iterator<Path> iter = topLevelPaths.iterator(); iter.hasNext(); ) {
					Path topLevelPath = iter.next();
					if (parent.contains(topLevelPath)) {
						if (log.isLoggable(Level.FINER)) {
							log.finer("Path is a parent of the path set - path=" + path );
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	// returns true if path or parent is selected
	public boolean isSelected(File file) {
		return isSelected(new Path(file));
	}

	// returns true if path or parent is selected
	public boolean isSelected(Path path) {
		return isSelected(path.getComparePath());
	}

	// path must be in compare format
	boolean isSelected(String comparePath) {
		synchronized (paths) {
			Os os = getOs();
			// Volumes need an exact entry. Otherwise a selected root containing a volume would
			// report that volume as selected.
			if (FileUtility.isSafePathAVolume(comparePath, os) || (Os.Macintosh.equals(os) && "/Volumes/".equals(comparePath))) {
				// we need to specifically handle the check without the parent indication; this used for checks on safe path
				// for special handling where we don't want matches for child volumes
				Path volumePath = new Path(comparePath, true);
				for (Iterator<Path> iter = paths.iterator(); iter.hasNext(); ) {
					Path path = iter.next();
					if (path.equals(volumePath)) {
						return path.isSelected();
					}
				}
				return false;
			} else {
				// work all the way up the tree to find if selected; don't do recursive bottom up, as all paths
				// would be searched (can't filter matches)
				for (Iterator<Path> iter = paths.iterator(); iter.hasNext(); ) {
					Path path = iter.next();
					if (path.contains(comparePath)) {
						return path.isSelected();
					}
				}
				return false;
			}
		}
	}

	public boolean equals(Object obj) {
		if (obj instanceof PathSet) {
			return this.matches((PathSet)obj);
		} else {
			return super.equals(obj);
		}
	}

	public String toString() {
		return "" + paths + (cleared ? "cleared" : "");
	}

	public boolean matches(PathSet another) {
		return getChecksum().equals(another.getChecksum());
	}

	/**
	 * Paths are fed in set order, and "true" is prepended only when cleared. Two sets with the
	 * same entries therefore differ if only one of them is cleared.
	 */
	public MD5Value getChecksum() {
		MD5Value value;
		synchronized (paths) {
			StringBuffer buffer = new StringBuffer();
			if (cleared) {
				buffer.append(cleared);
			}
			for (Iterator<Path> iter = paths.iterator(); iter.hasNext(); ) {
				Path path = iter.next();
				buffer.append(path.getChecksumString());
			}
			value = new MD5Value(MD5.generateChecksum(buffer.toString()));
		}

		return value;
	}

	// Returns a copy of all paths, parents before children
	public Collection<Path> getAllPaths() {
		List<Path> copy;
		synchronized (paths) {
			copy = new ArrayList<Path>(paths);
			Collections.reverse(copy);
		}
		return copy;
	}

	public Collection<Path> getAllSelectedPaths() {
		Collection<Path> copy; // returned copy so list can be modified without affecting cache
		synchronized (paths) {
			copy = getAllPaths(); // will make a copy
			for (Iterator<Path> iter = copy.iterator(); iter.hasNext(); ) {
				Path path = iter.next();
				if (!path.isSelected()) {
					iter.remove();
				}
			}
		}
		return copy;
	}

	/**
	 * Removes exactly this entry without pruning, so the states of the remaining entries are left
	 * as they are.
	 */
	void removeEntry(Path path) {
		synchronized (paths) {
			paths.remove(path);
			topLevelPaths = null; // invalidate local cache
		}
	}

	/**
	 * Removals go first, so the additions are pruned against the reduced set.
	 */
	public void merge(List<Path> additions, List<Path> removals) {
		for (Path removal : removals) {
			removeEntry(removal);
		}
		for (Path addition : additions) {
			addPath(addition); // takes care of pruning, etc...
		}
	}

	/*
	 * Reverses the natural Path ordering.
	 */
	public static class ReversePathComparator implements Comparator<Path>, Serializable {
		private static final long serialVersionUID = 710183028279463309L;

		public int compare(Path path1, Path path2) {
			// forward compare yields reverse Paths (i.e. parent path loses to child path)
			return path2.compareTo(path1);
		}
	}

	public boolean isEmpty() {
		// Based on selected top-level paths, so a set holding only unselected entries counts as
		// empty.
		return !LangUtils.hasElements(getTopLevelPaths());
	}
}
