/*
 * SecureRestoreJob copies every setting of a plain RestoreJob and builds one SecureRestoreGroup
 * for each of its restore groups, keeping them in the same order. The inner groups share the outer
 * groupInProgress field. Calling setInProgress on a group makes isSelectedInAnotherGroup skip that
 * group and check only the others, so setInProgress has to run before those checks for the current
 * group.
 */
package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A restore job in the form the target can work with: the paths of each restore group are turned
 * into file ids, so no plain path has to reach the archive side. It keeps the id and all settings
 * of the job it was built from.
 */
public class SecureRestoreJob extends RestoreJob {

	private static final long serialVersionUID = -1693815306264045018L;

	/**
	 * Parallel to the restore groups passed to addAllRestoreGroups in the constructor, in the same
	 * order.
	 */
	private final List<SecureRestoreGroup> secureRestoreGroups = new ArrayList<SecureRestoreGroup>();

	/**
	 * Null until some group calls setInProgress; while it is null, isSelectedInAnotherGroup checks
	 * every group.
	 */
	private SecureRestoreGroup groupInProgress;

	public SecureRestoreJob(RestoreJob job) {
		super(job.getRestoreId(), job.getUserId(), job.getSourceId(), job.getTargetId());
		setRestorePath(job.getRestorePath());
		setOverwrite(job.isOverwrite());
		setValidate(job.isValidate());
		setAllVersions(job.isAllVersions());
		setLastRestoreFileId(job.getLastRestoreFileId());
		setOsUid(job.getOsUid());
		setOsGid(job.getOsGid());
		setIncludeDeleted(job.isIncludeDeleted());
		setResumeTime(job.getResumeTime());
		setLocalRestore(job.isLocalRestore());
		setCanceled(job.isCanceled());
		setDataPassword(job.getDataPassword());
		setSessionTimestamp(job.getSessionTimestamp());
		// The private key is copied only when the source job has one, so the setter is never
		// called without a key.
		if (job.hasPrivateKey()) {
			setPrivateKey(job.getPrivateKey());
		}
		setNumFilesToRestore(job.getNumFilesToRestore());
		setNumBytesToRestore(job.getNumBytesToRestore());
		setNumFilesRestored(job.getNumFilesRestored());
		setNumBytesRestored(job.getNumBytesRestored());

		List<RestoreGroup> groups = job.getRestoreGroups();
		// The plain groups are handed to the parent unchanged, and the loop below adds the
		// id-based form of each one.
		addAllRestoreGroups(groups);
		for (RestoreGroup group : groups) {
			secureRestoreGroups.add(new SecureRestoreGroup(group.getPathSet(), group.getTimestamp()));
		}
	}

	public List<SecureRestoreGroup> getSecureRestoreGroups() {
		// The list is a copy but the group objects are shared, so setInProgress on a returned
		// group still updates this job.
		return new ArrayList<SecureRestoreGroup>(secureRestoreGroups);
	}

	/**
	 * @return true when a group other than the one being restored names this file as one of its
	 *         top-level files; that group restores the file (at its own time) instead.
	 */
	public boolean isSelectedInAnotherGroup(FileId fileId) {
		for (SecureRestoreGroup group : secureRestoreGroups) {
			// Groups are compared by identity with the one in progress, so two groups with equal
			// content are still told apart.
			if (group != groupInProgress && group.topLevelFileIds.contains(fileId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "SecureRestoreJob[" + super.toString() + ", groups=" + secureRestoreGroups + "]";
	}

	/**
	 * One restore group as file ids: the selected top-level files, the files deselected below them,
	 * and the time to restore them as of.
	 */
	public class SecureRestoreGroup implements Serializable {

		private static final long serialVersionUID = 4108245744290564734L;

		private final List<FileId> topLevelFileIds;
		private final Set<FileId> notSelectedFileIds = new HashSet<FileId>();
		private final long timestamp;

		/**
		 * A null path set gives a group with no top-level ids and no deselected ids, so every
		 * lookup on it returns false.
		 */
		SecureRestoreGroup(PathSet pathSet, long timestamp) {
			this.timestamp = timestamp;
			this.topLevelFileIds = pathSet != null ? pathSet.getTopLevelFileIds() : new ArrayList<FileId>();
			if (pathSet != null) {
				// Walks all paths, not only the top-level ones, so a deselection deep in a
				// selected tree is recorded too.
				for (Path path : pathSet.getAllPaths()) {
					if (!path.isSelected()) {
						notSelectedFileIds.add(path.getFileId());
					}
				}
			}
		}

		public Collection<FileId> getTopLevelFileIds() {
			return new ArrayList<FileId>(topLevelFileIds);
		}

		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * @return true when the file (and so its subtree) was deselected in this group
		 */
		public boolean isNotSelected(FileId fileId) {
			return notSelectedFileIds.contains(fileId);
		}

		/**
		 * A non-static inner class, so this writes the field of the job that created the group;
		 * only one group is in progress at a time.
		 */
		public void setInProgress() {
			groupInProgress = this;
		}

		@Override
		public String toString() {
			return "SecureRestoreGroup[timestamp=" + timestamp + ", topLevelFileIds=" + topLevelFileIds
					+ ", #notSelected=" + notSelectedFileIds.size() + "]";
		}
	}
}
