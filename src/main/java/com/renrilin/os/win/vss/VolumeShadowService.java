/*
 * A singleton that picks a volume shadow implementation, trying the WMI-based set first and the
 * Coordinator-based set second, and caches the result. It also keeps a file listing the GUIDs of
 * the shadows this program created. Implementations call handleShadowsCreated and
 * handleShadowsDeleted to keep that file current. cleanup reads the file and deletes the listed
 * shadows, so shadows left behind by an earlier run can be removed.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Windows Volume Shadow Service.
 * 
 */
public class VolumeShadowService {

	public static final Logger log = Logger.getLogger(VolumeShadowService.class.getName());
	
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static VolumeShadowService self;
	
	/**
	 * A relative path, resolved against the JVM working directory. The file holds the GUID list
	 * flattened by LangUtils.toString.
	 */
	private String filename = ".shadows";
	
	/**
	 * Cached only after a successful probe. A failed probe leaves it null, so the next call probes
	 * both implementations again.
	 */
	private static IVolumeShadowSet volumeShadowSet = null;
	
	// only permit a single copy in memory
	private VolumeShadowService() {
	}
	
	public static final VolumeShadowService getInstance() {
		return (self == null) ? self = new VolumeShadowService() : self;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public IVolumeShadowSet createVolumeShadowSet() {
		if (volumeShadowSet == null) {
			// self is the same object as this here, because instances can only come from
			// getInstance.
			IVolumeShadowSet set = new VssWmiSet(self); // attempt to use WMI API
			if (set.isAvailable()) {
				volumeShadowSet = set;
			} else {
				set = new VssCoordinatorSet(self); // attempt to use Coordinator API
				if (set.isAvailable()) {
					volumeShadowSet = set;
				}
			}
			// Neither implementation reported itself available, so this throws instead of caching
			// anything.
			if (volumeShadowSet == null) {
				throw new DebugRuntimeException("VSS is NOT available for " + SystemProperties.getOs().toString());
			}
			log.info("VSS using " + volumeShadowSet.getClass().getSimpleName());
		}
		return volumeShadowSet;
	}
	
	protected void handleShadowsCreated(Collection<String> shadowGuids) {
		try {
			// An empty collection leaves nothing to track, so the file is removed rather than
			// written empty. A failed delete is only logged.
			if (shadowGuids.isEmpty()) {
				boolean deleted = new File(filename).delete();
				if (deleted) {
					if (log.isLoggable(Level.FINE)) log.fine("VSS Deleted shadows file. " + filename);
				} else {
					if (log.isLoggable(Level.FINE)) log.fine("VSS Unable to delete shadows file. " + filename);
				}
			} else {
				String flat = LangUtils.toString(shadowGuids);
				// Overwrites the file with just these GUIDs, replacing any earlier list.
				FileUtility.writeBytes(filename, flat.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "VSS " + e.toString(), e);
		}
	}
	
	protected void handleShadowsDeleted(Collection<String> shadowGuids) {
		if (!LangUtils.hasElements(shadowGuids)) return;
		try {
			// Reads the stored list, drops the deleted GUIDs, then rewrites what remains or
			// removes the file. For example, if the file holds {a,b} and {a} is deleted, the file
			// is rewritten as {b}; if {b} is deleted next, the file is removed.
			byte[] bytes = FileUtility.readBytes(filename);
			String flat = new String(bytes, "UTF-8");
			Set<String> guids = new HashSet<String>();
			LangUtils.toCollection(flat, guids);
			for (String guid : shadowGuids) {
				guids.remove(guid);
			}
			if (guids.isEmpty()) {
				boolean deleted = new File(filename).delete();
				if (deleted) {
					if (log.isLoggable(Level.FINE)) log.fine("VSS Deleted shadows file. " + filename);
				} else {
					if (log.isLoggable(Level.FINE)) log.fine("VSS Unable to delete shadows file. " + filename);
				}
			} else {
				flat = LangUtils.toString(guids);
				FileUtility.writeBytes(filename, flat.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "VSS " + e.toString(), e);
		}
	}
	
	/**
	 * Delete all shadow volumes that we created and saved to the local file.
	 */
	public void cleanup() {
		try {
			// The VSS probe in createVolumeShadowSet runs only after the file has been read. When
			// readBytes throws FileNotFoundException, nothing is probed and nothing is logged.
			byte[] bytes = FileUtility.readBytes(filename);
			String flat = new String(bytes, "UTF-8");
			Set<String> guids = new HashSet<String>();
			LangUtils.toCollection(flat, guids);
			IVolumeShadowSet set = createVolumeShadowSet();
			set.deleteShadowCopies(guids);
		} catch (FileNotFoundException e) {
			// ignore
		} catch (Exception e) {
			log.log(Level.WARNING, "VSS unable to cleanup. " + e.toString(), e);
		}
	}
	
	public boolean isAvailable() {
		try {
			log.fine("VSS isAvailable...");
			// Any failure, including the DebugRuntimeException from createVolumeShadowSet, is
			// caught and reported as false.
			IVolumeShadowSet service = createVolumeShadowSet();
			return service.isAvailable();
		} catch (Throwable e) {
			log.log(Level.WARNING, "VSS is NOT available. " + e.toString(), e);
		}
		return false;
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		Format42.use(new Properties());
		
		VolumeShadowService service = VolumeShadowService.getInstance();
		
		boolean available = service.isAvailable();
		System.out.println("available=" + available);
		if (!available) {
			System.exit(0);
			return;
		}
		
		// Shadows recorded by an earlier run are deleted before new ones are opened.
		service.cleanup();

		IVolumeShadowSet set = service.createVolumeShadowSet();
		try {
	    
			boolean opened = set.open("C:\\", "D:\\", "E:\\");
			System.out.println("opened=" + opened);
		} finally {
			// close runs in finally, so the new shadows are deleted even if open throws.
			set.close();
		}
		System.exit(0);
	}
	
}
