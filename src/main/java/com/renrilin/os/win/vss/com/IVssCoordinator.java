package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.GUID;

/**
 * IVssCoordinator: makes and deletes volume shadow copies. Parameters named as outputs are filled
 * by the call.
 */
public interface IVssCoordinator extends IUnknown {

	/** Starts a new snapshot set; its id goes to snapshotSetId. */
	void startSnapshotSet(GUID snapshotSetId);

	/** Adds a volume, e.g. "C:\", to the set; the snapshot id goes to snapshotId. */
	void addToSnapshotSet(WideString volumeName, GUID providerId, GUID snapshotId);

	/** Starts making the snapshots of the set; the operation to wait on goes to async. */
	void doSnapshotSet(IDispatch writerCallback, IVssAsync async);

	/** The properties of a made snapshot go to properties. */
	void getSnapshotProperties(GUID snapshotId, _VSS_SNAPSHOT_PROP properties);

	/** Deletes snapshots; the count deleted goes to deletedSnapshots. */
	void deleteSnapshots(GUID sourceObjectId, _VSS_OBJECT_TYPE sourceObjectType, Int32 forceDelete,
			Int32 deletedSnapshots, GUID nonDeletedSnapshotId);

	/** Whether the provider can snapshot the volume goes to supported (non-zero when it can). */
	void isVolumeSupported(GUID providerId, WideString volumeName, Int32 supported);
}
