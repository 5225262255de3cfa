/*
 * Creates and tracks volume shadow snapshots through the VSS Coordinator COM interface. open
 * starts a snapshot set, adds each supported drive and creates the snapshots. It then waits for
 * completion, maps each drive letter to its shadow device path and reports the snapshot GUIDs to
 * the owning service. getShadowVolume, getPath, getFile and getVolumeShadowFile rewrite ordinary
 * paths onto those device paths, and they work only while the set is open, meaning timestamp is
 * nonzero. close deletes the set's snapshots and clears all per-open state; deleteShadowCopies
 * deletes the given GUIDs and lets the service update its record file.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.os.win.com.ComUtil;
import com.renrilin.os.win.vss.com.IVssAsync;
import com.renrilin.os.win.vss.com.IVssCoordinator;
import com.renrilin.os.win.vss.com.VSSCoordinator;
import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP;
import com.renrilin.os.win.vss.com.impl.IVssAsyncImpl;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.jniwrapper.Int32;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Volume shadow set using the VSS Coordinator COM API.
 */
public class VssCoordinatorSet implements IVolumeShadowSet {

	private static final Logger log = Logger.getLogger(VssCoordinatorSet.class.getName());
	
	private final VolumeShadowService service;
	
	/**
	 * Passed to startSnapshotSet in open. The same object is reused on every open.
	 */
	private final GUID snapshotSetId = new GUID();
	/**
	 * Maps an uppercase drive letter to the snapshot GUID returned by addToSnapshotSet. These
	 * GUIDs are the ones that get recorded and later deleted.
	 */
	private final Map<Character, GUID> originalVolumes = new HashMap<Character, GUID>();
	/**
	 * Maps a drive letter to its shadow device path. It is filled after the snapshot set completes
	 * and is read by getShadowVolume.
	 */
	private final Map<Character, String> snapshotVolumes = new HashMap<Character, String>();
	/**
	 * Letters already confirmed as supported, so COM is asked only once per letter until close
	 * clears the list.
	 */
	private final List<Character> supportedVolumes = new ArrayList<Character>();
	
	/**
	 * Zero while closed. While open it holds the open time in milliseconds, and isOpen tests it.
	 */
	private long timestamp;
	
	protected VssCoordinatorSet(VolumeShadowService service) {
		this.service = service;
	}
	
	private IVssCoordinator getVssCoordinator() {

	    if (log.isLoggable(Level.FINER)) log.finer("  COM Initialize.");
		// COM is initialized on the calling thread before the object is created, and this happens
		// on every call.
		ComFunctions.coInitialize();

		if (log.isLoggable(Level.FINER)) log.finer("  Creating IVssCoordinator COM object (VSSCoordinator.create).");
		IVssCoordinator vss = VSSCoordinator.create(ClsCtx.LOCAL_SERVER);

		return vss;
	}
	
	public boolean isAvailable() {
		log.fine("VSS verify is enabled/available using VssCoordinator.");
		try {
			if (log.isLoggable(Level.FINER)) log.finer("  COM Initialize.");
			ComFunctions.coInitialize();

			if (log.isLoggable(Level.FINER)) log.finer("  Creating IVssCoordinator COM object (VSSCoordinator.create).");
			// Trying to create IVssCoordinator. If VSS service is disabled, an exception
			// will occur
			VSSCoordinator.create(ClsCtx.LOCAL_SERVER);
			// Reaching this line means the COM object could be created. The object itself is
			// discarded; only the success matters.
			log.info("VSS available using VssCoordinator.");
			return true;
		} catch (Throwable e) {
			String errorMsg = ComUtil.getComExceptionErrorMessage(e);
			log.log(Level.WARNING, "VSS NOT available. " + errorMsg);
		}
		return false;
	}
	
	private boolean isVolumeSupported(IVssCoordinator vss, String volume) {
		if (log.isLoggable(Level.FINER)) log.finer("  Is volume " + volume + " supported?");
		try {
			// The input is reduced to its first letter; for example, "c:/data" gives "C:\" and the
			// letter 'C'. A first character that is not a letter throws, and the catch below turns
			// that into false.
			if (!LangUtils.hasValue(volume)) return false;
			volume = getVolumeName(volume);
			String volumeName = "" + volume.charAt(0);
			volumeName = volumeName.toUpperCase();
			if (!volumeName.matches("[A-Z]")) throw new Exception("invalid volume - " + volumeName);
			if (supportedVolumes.contains(volumeName.charAt(0))) return true;
			if (log.isLoggable(Level.FINER)) log.finer("    Make sure the volume is supported (IVssCoordinator.isVolumeSupported). Volume=" + volume);
			Int32 supported = new Int32();
			// GUID_NULL is passed as the first argument, and supported is filled in by the call. A
			// zero result counts as unsupported, and the letter is not cached.
			vss.isVolumeSupported(GUID.GUID_NULL, new WideString(volume), supported);
			if (supported.getValue() == 0) {
				log.warning("  Volume " + volume + " not supported.");
				return false;
			}
			supportedVolumes.add(volumeName.charAt(0));
			return true;
		} catch (Throwable e) {
			String errorMsg = ComUtil.getComExceptionErrorMessage(e);
			log.log(Level.WARNING, "  Volume " + volume + " not supported. " + errorMsg);
		}
		return false;
	}
	
	private String getVolumeName(String volume) {
		// Keeps only the first character, so "d" and "d:\temp" both give "D:\". The string must
		// not be empty, or charAt throws.
		return ("" + volume.charAt(0) + ":\\").toUpperCase();
	}
	
	private boolean addVolume(IVssCoordinator vss, String v) {
		log.fine("  ADD volume " + v);
		// An unsupported volume is skipped by returning false. A COM failure while adding a
		// supported volume throws instead, which aborts open.
		boolean supported = isVolumeSupported(vss, v);
		if (!supported) return false;
		v = getVolumeName(v);
		try {

		    if (log.isLoggable(Level.FINER)) log.finer("    Adding volume to snapshot set, volume=" + v + " (IVssCoordinator.addToSnapshotSet)");
		    GUID snapshotID = new GUID();
		    vss.addToSnapshotSet(new WideString(v), GUID.GUID_NULL, snapshotID);
		    // Keyed by the uppercase letter, so the map holds one GUID per drive.
		    originalVolumes.put(v.charAt(0), snapshotID);
			return true;
		} catch (Throwable e) {
			String errorMsg = ComUtil.getComExceptionErrorMessage(e);
			throw new DebugRuntimeException("Unable to add volume to volume shadow, " + errorMsg, e, errorMsg);
		}
	}
	
	public boolean open(String... volumes) {
		return open(Arrays.asList(volumes));
	}
	
	public boolean open(Collection<String> volumes) {
		// When the set is already open, this returns true without looking at the new volume list.
		if (isOpen()) return true;
		if (!LangUtils.hasElements(volumes)) throw new RuntimeException("Unable to create volume shadow snapshot, no volumes.");
		log.fine("Opening VSS...");
		try {
			// Use COM layer to call Coordinator library functions
			// Initializing COM subsystem
			IVssCoordinator vss = getVssCoordinator();

			// Creating snapshot set and adding volumes
			if (log.isLoggable(Level.FINER)) log.finer("  Starting snapshot set (IVssCoordinator.startSnapshotSet).");
			// The steps follow the VSS order: start the set, add the volumes, create the
			// snapshots, wait for completion, then read each snapshot's properties.
			vss.startSnapshotSet(snapshotSetId);
			
			for (String v : volumes) {
				// The return value is ignored, so unsupported drives are left out and open can
				// succeed with only some of the requested drives.
				addVolume(vss, v);
			}
			
			// Creating snapshots for volumes added before
			if (log.isLoggable(Level.FINER)) log.finer("  DO snapshot set (IVssCoordinator.doSnapshotSet).");
			IVssAsync async = new IVssAsyncImpl();
			// Snapshot creation is started asynchronously, and the async object is waited on next.
			vss.doSnapshotSet((IDispatch) null, async);

			// Waiting until snapshots will be created.
			if (log.isLoggable(Level.FINER)) log.finer("  Waiting for snapshot set (IVssAsync.invokeWait).");
			async.invokeWait();

			if (log.isLoggable(Level.FINER)) log.finer( "  Get snapshot properties (IVssCoordinator.getSnapshotProperties).");
			for (char volume : originalVolumes.keySet()) {
				GUID snapshotId = originalVolumes.get(volume);
				_VSS_SNAPSHOT_PROP pProps = new _VSS_SNAPSHOT_PROP();
				vss.getSnapshotProperties(snapshotId, pProps);
				Pointer p = pProps.getM_pwszSnapshotDeviceObject();
				// The shadow device path comes back as a pointer to a wide string inside the
				// properties structure.
				WideString deviceStr = (WideString) p.getReferencedObject();
				String snapshotVolume = deviceStr.toString();
		        snapshotVolumes.put(volume, snapshotVolume);
				log.info("  VSS shadow created, " + volume + " = " + snapshotVolume);
			}
			
			// When no volume was added, this returns false with timestamp still 0, so isOpen stays
			// false.
			if (!LangUtils.hasElements(originalVolumes.values())) {
				if (log.isLoggable(Level.FINE)) log.fine("Unable to open VSS using VssCoordinator, no volumes added.");
				return false;
			}

			// save the shadow guids
			Set<String> shadowGuids = new HashSet<String>();
			for (GUID shadowGuid : originalVolumes.values()) {
				shadowGuids.add(shadowGuid.toString());
			}
			// The GUIDs are recorded in the service's file, so cleanup can remove them later if
			// close never runs.
			service.handleShadowsCreated(shadowGuids);
			
			log.info("OPEN VSS");
			// timestamp is set last, so isOpen becomes true only after every step has succeeded.
			timestamp = System.currentTimeMillis();
			return true;
			
		} catch (Throwable e) {
			// On any failure, snapshots already added are deleted here. close then resets the
			// state without deleting again, because timestamp is still 0.
			Set<String> createdGuids = new HashSet<String>();
			for (GUID guid : originalVolumes.values()) {
				createdGuids.add(guid.toString());
			}
			deleteShadowCopies(createdGuids);
			close();
			String errorMsg = ComUtil.getComExceptionErrorMessage(e);
			throw new DebugRuntimeException("Unable to open VSS, " + errorMsg, e, errorMsg);
		}
	}
	
	public boolean isOpen() {
		return timestamp > 0;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void close() {
		log.info("Closing VSS...");
		try {
			// The snapshots are deleted only when the set is open. The finally block always resets
			// timestamp and clears all three collections, so the object can be opened again.
			if (isOpen()) {
				Set<String> deletedShadowGuids = new HashSet<String>();
				for (GUID guid : originalVolumes.values()) {
					deletedShadowGuids.add(guid.toString());
				}
				deleteShadowCopies(deletedShadowGuids);
			}
		} catch (Throwable e) {
			log.log(Level.WARNING, "Unable to close volume shadow, " + e.getMessage(), e);
		} finally {
			timestamp = 0;
			supportedVolumes.clear();
			originalVolumes.clear();
			snapshotVolumes.clear();
			log.info("CLOSE VSS");
		}
	}
	
	public void deleteShadowCopies(Set<String> guids) {
		if (!LangUtils.hasElements(guids)) return;
		try {

			IVssCoordinator vss = getVssCoordinator();

			if (log.isLoggable(Level.FINER)) log.finer("Deleting snapshots (IVssCoordinator.deleteSnapshots).");
			for (String guid : guids) {
				try {
					// bForceDelete = TRUE: Volume Shadow Service will be forced to delete the snapshot
					Int32 forceDelete = new Int32(1);
					// deleted is read back after the call, and a value of zero is logged as a
					// failed delete.
					_VSS_OBJECT_TYPE type = new _VSS_OBJECT_TYPE(3);
					Int32 deleted = new Int32(1);
					GUID nonDeletedSnapshotID = new GUID();
					vss.deleteSnapshots(GUID.string2GUID(guid), type, forceDelete, deleted, nonDeletedSnapshotID);

					if (deleted.getValue() == 0) {
						log.log(Level.WARNING, "Unable to delete snapshot - " + guid);
					} else {
						if (log.isLoggable(Level.FINER)) log.finer("  Deleted VSS snapshot, " + guid);
					}
				} catch (Throwable e) {
					// One specific HRESULT is logged at INFO without a stack trace, and any other
					// error is logged as a warning. In both cases the loop goes on with the next
					// GUID.
					boolean alreadyLogged = false;
					if (e instanceof ComException) {
						ComException ce = (ComException) e;
						if (ce.getHResult() == -2147212536) {
							String errorMsg = ComUtil.getComExceptionErrorMessage(e);
							log.log(Level.INFO, "Unable to delete snapshot - " + errorMsg);
							alreadyLogged = true;
						}
					}
					if (!alreadyLogged) {
						String errorMsg = ComUtil.getComExceptionErrorMessage(e);
						log.log(Level.WARNING, "Error while attempting to delete shadow " + guid + ", " + errorMsg, e);
					}
				}
			}

			// The whole requested set goes to the service, whatever the outcome of each delete.
			service.handleShadowsDeleted(guids);
			
		} catch (Throwable e) {
			// Reached when COM initialization or object creation fails; in that case the service's
			// file is left unchanged.
			log.log(Level.WARNING, "Unable to delete snapshots, " + e.getMessage(), e);
		}
	}
	
	public String getShadowVolume(String path) {
		if (!isOpen()) {
			// With assertions enabled this fails; otherwise the method returns null.
			assert false : "Must first open the volume shadow.";
			return null;
		}
		if (!LangUtils.hasValue(path)) return null;
		// Looked up by the path's first character, uppercased to match the keys.
		return snapshotVolumes.get(Character.toUpperCase(path.charAt(0)));
	}
	
	public String getPath(String file) {
		if (!isOpen()) {
			assert false : "Must first open the volume shadow.";
			return null;
		}
		// substring(3) assumes a "X:\" prefix. For example, "C:\dir\f.txt" with shadow device S
		// for drive C gives S + "\" + "dir\f.txt".
		file = FileUtility.fixSeparatorsToOs(file, Os.Windows);
	    String shadowVolume = getShadowVolume(file);
	    if (shadowVolume == null) return null;
		String stripped = file.substring(3);
		String path = shadowVolume + "\\" + stripped;
		return path;
	}
	
	public File getFile(File file) {
		// The absolute path is used so the drive prefix is present. The result is null when that
		// drive has no shadow.
		String path = file.getAbsolutePath();
		String newPath = getPath(path);
	    return (newPath != null) ? new File(newPath) : null;
	}
	
	public VolumeShadowFile getVolumeShadowFile(File file) {
		File vssFile = getFile(file);
		// Pairs the original absolute path with its shadow file, or gives null when the file's
		// drive has no shadow.
		return (vssFile != null) ? new VolumeShadowFile(file.getAbsolutePath(), vssFile) : null;
	}

}
