/*
 * Calls IVssCoordinator methods by their slot index in the interface's virtual table, wrapping
 * each argument the way jniwrapper expects it. A snapshot is taken by calling startSnapshotSet,
 * then addToSnapshotSet once per volume, then doSnapshotSet with an IVssAsync to wait on.
 * getSnapshotProperties and deleteSnapshots then work on the ids that those calls wrote back.
 */
package com.renrilin.os.win.vss.com.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.renrilin.os.win.vss.com.IVssAsync;
import com.renrilin.os.win.vss.com.IVssCoordinator;
import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP;

/**
 * IVssCoordinator calls through the interface's virtual table, in its declared order.
 */
public class IVssCoordinatorImpl extends IUnknownImpl implements IVssCoordinator {

	/**
	 * Slot indices are zero-based and count the three IUnknown methods first; each must match the
	 * interface's declared order, or the call lands on another method.
	 */
	private static final int VTABLE_START_SNAPSHOT_SET = 4;
	private static final int VTABLE_ADD_TO_SNAPSHOT_SET = 5;
	private static final int VTABLE_DO_SNAPSHOT_SET = 6;
	private static final int VTABLE_GET_SNAPSHOT_PROPERTIES = 7;
	private static final int VTABLE_DELETE_SNAPSHOTS = 11;
	private static final int VTABLE_IS_VOLUME_SUPPORTED = 15;

	public IVssCoordinatorImpl(GUID classId, ClsCtx context) {
		super(classId, context);
	}

	public void startSnapshotSet(GUID snapshotSetId) {
		// The set id is passed by pointer so that the native call can write the new set's id into
		// snapshotSetId.
		invokeStandardVirtualMethod(VTABLE_START_SNAPSHOT_SET, new Pointer(snapshotSetId));
	}

	public void addToSnapshotSet(WideString volumeName, GUID providerId, GUID snapshotId) {
		// The volume name goes by pointer and the provider id by value; the snapshot id goes by
		// pointer so that it receives the new snapshot's id.
		invokeStandardVirtualMethod(VTABLE_ADD_TO_SNAPSHOT_SET, new Pointer(volumeName), providerId,
				new Pointer(snapshotId));
	}

	public void doSnapshotSet(IDispatch writerCallback, IVssAsync async) {
		// A null callback is sent as an empty void pointer rather than dereferenced.
		Parameter callback = writerCallback != null ? (Parameter) writerCallback : new Pointer.Void();
		// The async wrapper is passed by pointer so the native side can store the operation's
		// interface in it; the caller then waits on that object.
		invokeStandardVirtualMethod(VTABLE_DO_SNAPSHOT_SET, callback, new Pointer((Parameter) async));
	}

	public void getSnapshotProperties(GUID snapshotId, _VSS_SNAPSHOT_PROP properties) {
		invokeStandardVirtualMethod(VTABLE_GET_SNAPSHOT_PROPERTIES, snapshotId, new Pointer(properties));
	}

	public void deleteSnapshots(GUID sourceObjectId, _VSS_OBJECT_TYPE sourceObjectType, Int32 forceDelete,
			Int32 deletedSnapshots, GUID nonDeletedSnapshotId) {
		// deletedSnapshots and nonDeletedSnapshotId are passed by pointer so that the native call
		// can write its results into them.
		invokeStandardVirtualMethod(VTABLE_DELETE_SNAPSHOTS, sourceObjectId, sourceObjectType, forceDelete,
				new Pointer(deletedSnapshots), new Pointer(nonDeletedSnapshotId));
	}

	public void isVolumeSupported(GUID providerId, WideString volumeName, Int32 supported) {
		// supported is passed by pointer and receives the answer.
		invokeStandardVirtualMethod(VTABLE_IS_VOLUME_SUPPORTED, providerId, new Pointer(volumeName),
				new Pointer(supported));
	}
}
