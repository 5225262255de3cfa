/*
 * Mirrors the native VSS_SNAPSHOT_PROP record as a jniwrapper Structure whose members are laid out
 * in the order given to init. An instance is passed by pointer to
 * IVssCoordinatorImpl.getSnapshotProperties so the native side can fill it. Afterwards the caller
 * reads the shadow device name through the one accessor.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;
import com.jniwrapper.Int64;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.com.types.GUID;

/**
 * VSS_SNAPSHOT_PROP. The members are in native order; the strings are pointers to wide strings.
 */
public class _VSS_SNAPSHOT_PROP extends Structure {

	private final GUID m_SnapshotId = new GUID();
	private final GUID m_SnapshotSetId = new GUID();
	private final Int32 m_lSnapshotsCount = new Int32();
	/**
	 * Each string member holds an address whose target is a WideString, so the native side writes
	 * a pointer and the text is reached through it.
	 */
	private final Pointer m_pwszSnapshotDeviceObject = new Pointer(new WideString());
	private final Pointer m_pwszOriginalVolumeName = new Pointer(new WideString());
	private final Pointer m_pwszOriginatingMachine = new Pointer(new WideString());
	private final Pointer m_pwszServiceMachine = new Pointer(new WideString());
	private final Pointer m_pwszExposedName = new Pointer(new WideString());
	private final Pointer m_pwszExposedPath = new Pointer(new WideString());
	private final GUID m_ProviderId = new GUID();
	private final Int32 m_lSnapshotAttributes = new Int32();
	private final Int64 m_tsCreationTimestamp = new Int64();
	private final Int32 m_eStatus = new Int32();

	public _VSS_SNAPSHOT_PROP() {
		// The order of this array sets the memory layout: reordering, adding or dropping a member
		// shifts every later offset, and the native side would then write into the wrong fields.
		init(new Parameter[] { m_SnapshotId, m_SnapshotSetId, m_lSnapshotsCount, m_pwszSnapshotDeviceObject,
				m_pwszOriginalVolumeName, m_pwszOriginatingMachine, m_pwszServiceMachine, m_pwszExposedName,
				m_pwszExposedPath, m_ProviderId, m_lSnapshotAttributes, m_tsCreationTimestamp, m_eStatus });
	}

	/** Points to the WideString naming the shadow device, e.g. \\?\GLOBALROOT\Device\HarddiskVolumeShadowCopy1. */
	public Pointer getM_pwszSnapshotDeviceObject() {
		return m_pwszSnapshotDeviceObject;
	}
}
