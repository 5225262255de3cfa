/*
 * Creates and tracks a set of Windows volume shadow copies through WMI COM calls, and maps
 * ordinary drive paths onto the shadow device paths. open() connects to root\cimv2, fetches the
 * Win32_ShadowCopy class and its Create method, creates a client-accessible shadow for each root
 * volume, records each one by drive letter, notifies the service, and then stamps a timestamp that
 * marks the set as open. The path lookups need that open state and return null without it. close()
 * deletes the recorded shadows by ID and resets the map and timestamp. Each operation opens its
 * own WMI connection rather than keeping one.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.com.ComUtil;
import com.renrilin.os.win.wmi.ISWbemLocator;
import com.renrilin.os.win.wmi.ISWbemMethod;
import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemServices;
import com.renrilin.os.win.wmi.SWbemLocator;
import com.renrilin.os.win.wmi.impl.ISWbemNamedValueImpl;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.Automation;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.types.ClsCtx;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds state between open() and close(): the shadows map and the timestamp together decide what
 * the path lookups can answer.
 */
public class VssWmiSet implements IVolumeShadowSet {

    private static final Logger log = Logger.getLogger(VssWmiSet.class.getName());

    /**
     * One created shadow copy, stored in the shadows map under its upper-cased drive letter.
     */
    private static class Shadow {

        /**
         * The ShadowID returned by Create, upper-cased; close() and deleteShadowCopies look the
         * shadow up again by this value.
         */
        String id;
        char volume;
        /**
         * The DeviceObject read back from the created shadow, used by getPath as the prefix that
         * replaces the drive root.
         */
        String deviceObject;

        @Override
        public String toString() {
            // Produces text such as "Shadow@123[ C=<deviceObject>, id=<id> ]" for the log line
            // written after creation.
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
            buffer.append(volume);
            buffer.append("=").append(deviceObject);
            buffer.append(", id=").append(id);
            buffer.append(" ]");
            return buffer.toString();
        }
    }

    private final VolumeShadowService service;
    /**
     * A nonzero value means open; it is set only after every shadow is registered and the service
     * is notified, and close() sets it back to 0.
     */
    private long timestamp = 0L;
    /**
     * Keyed by the upper-case drive letter; a second shadow for the same letter replaces the
     * first.
     */
    private final Map<Character,Shadow> shadows = new HashMap<Character,Shadow>();

    protected VssWmiSet(VolumeShadowService service) {
        this.service = service;
    }

    /**
     * Initialises COM on the calling thread, then connects a new locator to the root\cimv2
     * namespace, leaving the server and credentials null. A null locator or connection becomes a
     * RuntimeException, which the ComException handlers of the callers do not catch.
     */
    private ISWbemServices getWMIServices() {
        if (log.isLoggable(Level.FINER))
            log.finer("  COM Initialize.");
        ComFunctions.coInitialize();

        // Create locator - [MS WMI] ISWbemLocator
        if (log.isLoggable(Level.FINER))
            log.finer("  Creating ISWbemLocator COM object (SWbemLocator.create).");
        ISWbemLocator wmiLocator = SWbemLocator.create(ClsCtx.INPROC_SERVER);
        if (wmiLocator == null)
            throw new RuntimeException("Failed to create a WMI locator COM object.");

        // Connect to the WMI server
        if (log.isLoggable(Level.FINER))
            log.finer("  Connecting to WMI server (ISWbemLocator.connectServer).");
        BStr strServer = null;
        BStr strNamespace = new BStr("root\\cimv2");
        BStr strUser = null;
        BStr strPassword = null;
        BStr strLocale = null;
        BStr strAuthority = null;
        Int32 iSecurityFlags = new Int32(128);
        ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
        ISWbemServices wmi = wmiLocator.connectServer(strServer, strNamespace, strUser, strPassword, strLocale, strAuthority, iSecurityFlags, objWbemNamedValueSet);
        if (wmi == null)
            throw new RuntimeException("Failed to connect to WMI server.");
        return wmi;
    }

    /**
     * Looks up the method named Create on the class object; a missing method raises a
     * RuntimeException, so callers never receive null.
     */
    private ISWbemMethod getShadowCopyCreateMethod(ISWbemObject shadowCopy) {
        if (log.isLoggable(Level.FINER))
            log.finer("  Get the Win32_ShadowCopy.Create method.");
        BStr methodName = new BStr("Create");
        ISWbemMethod createMethod = shadowCopy.getMethods_().item(methodName, new Int32(0));
        if (createMethod == null)
            throw new RuntimeException("Failed to get Win32_ShadowCopy.Create method from WMI.");
        return createMethod;
    }

    private ISWbemObject getShadowCopy(ISWbemServices wmi) {
        if (log.isLoggable(Level.FINER))
            log.finer("  Look up the Win32_ShadowCopy class object.");
        BStr strObjectPath = new BStr("Win32_ShadowCopy");
        ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
        ISWbemObject shadowCopy = wmi.get(strObjectPath, new Int32(0), objWbemNamedValueSet);
        if (shadowCopy == null)
            throw new RuntimeException("Failed to get Win32_ShadowCopy class from WMI.");
        return shadowCopy;
    }

    /**
     * Builds an object path such as Win32_ShadowCopy.ID='{ID}' and, unlike the class lookup,
     * returns whatever get yields, including null, so callers check for it.
     */
    private ISWbemObject getShadowCopy(ISWbemServices wmi, String shadow) {
        BStr strObjectPath = new BStr("Win32_ShadowCopy.ID='" + shadow + "'");
        ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
        ISWbemObject shadowObject = wmi.get(strObjectPath, new Int32(0), objWbemNamedValueSet);
        return shadowObject;
    }

    private String getVolumeName(String volume) {
        return getVolumeName(volume.charAt(0));
    }

    /**
     * Takes only the first character, so "c:\data" becomes "C:\".
     */
    private String getVolumeName(char volume) {
        return ("" + volume + ":\\").toUpperCase();
    }

    @Override
    public boolean isAvailable() {
        log.fine("VSS verify is enabled/available using WMI.");
        // Availability needs a WMI connection, the Win32_ShadowCopy class, its Create method and
        // at least one row from Win32_ShadowVolumeSupport; a ComException at any step gives false.
        try {

            ISWbemServices wmi = getWMIServices();

            ISWbemObject shadowCopy = getShadowCopy(wmi);
            getShadowCopyCreateMethod(shadowCopy);

            // VSS is not considered available if no volumes are supported
            {
                ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
                ISWbemObjectSet results = wmi.execQuery(new BStr("SELECT * FROM Win32_ShadowVolumeSupport"), new BStr("WQL"), new Int32(0), objWbemNamedValueSet);
                if (results == null || results.getCount().getValue() == 0L) {
                    log.info("VSS NOT available using WMI. No supported volumes.");
                    return false;
                }
            }

            log.info("VSS available using WMI.");
            return true;

        } catch (ComException e) {
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            log.log(Level.WARNING, "VSS NOT available. " + errorMsg);
            return false;
        }
    }

    @Override
    public boolean isOpen() {
        // Depends only on the timestamp, not on whether the map has entries.
        return timestamp > 0L;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean open(String... volumes) {
        return open(Arrays.asList(volumes));
    }

    @Override
    public boolean open(Collection<String> volumes) {

        // A second open while already open keeps the existing shadows and does not create new
        // ones.
        if (isOpen())
            return true;

        // An empty or null collection is rejected before any COM work starts.
        if (!LangUtils.hasElements(volumes))
            throw new RuntimeException("Unable to create volume shadow snapshot, no volumes.");
        log.fine("Opening VSS...");

        try {

            ISWbemServices wmi = getWMIServices();

            ISWbemObject shadowCopy = getShadowCopy(wmi);

            ISWbemMethod createMethod = getShadowCopyCreateMethod(shadowCopy);

            // Shadows are created for each volume from RootPaths.getRootFiles(). Failures for one
            // volume are logged inside createShadowCopy and the loop goes on, so some volumes may
            // be missing from the map.
            List<Volume> rootFiles = RootPaths.getRootFiles();
            for (Volume v : rootFiles) {
                createShadowCopy(wmi, shadowCopy, createMethod, v.getRootDir().getAbsolutePath());
            }

            // Shadow copy creation failed
            if (!LangUtils.hasElements(shadows.values())) {
                if (log.isLoggable(Level.FINE))
                    log.fine("Unable to open VSS using " + this.getClass().getSimpleName() + ", no volumes added.");
                return false;
            }

            // Let the service know about the new shadows
            Set<String> shadowGuids = new HashSet<String>();
            // Collects the IDs of the registered shadows; HashSet removes any repeats before the
            // service is told.
            for (Shadow shadow : shadows.values())
                shadowGuids.add(shadow.id);
            service.handleShadowsCreated(shadowGuids);

            log.info("OPEN VSS");
            // Set last, so isOpen() turns true only after the map is filled and the service has
            // been notified.
            timestamp = System.currentTimeMillis();
            return true;

        } catch (Throwable e) {
            // The timestamp is still 0 here, so isOpen() is false and close() only clears the map
            // and timestamp without calling deleteShadowCopies; the error is then wrapped with the
            // COM message.
            close();
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            throw new DebugRuntimeException("Unable to open VSS, " + errorMsg, e, new Object[] { errorMsg });
        }

    }

    @Override
    public void close() {
        log.info("Closing VSS...");
        try {
            // Shadows are deleted only when the set is open; the finally block resets the state
            // even when deletion throws.
            if (isOpen()) {
                Set<String> deletedShadowGuids = new HashSet<String>();
                for (Shadow shadow : shadows.values())
                    deletedShadowGuids.add(shadow.id);
                deleteShadowCopies(deletedShadowGuids);
            }
        } finally {
            timestamp = 0L;
            shadows.clear();
            log.info("CLOSE VSS");
        }
    }

    @Override
    public void deleteShadowCopies(Set<String> guids) {

        // A null or empty set returns at once, without a WMI connection or a service notification.
        if (!LangUtils.hasElements(guids))
            return;

        try {

            ISWbemServices wmi = getWMIServices();

            if (log.isLoggable(Level.FINER))
                log.finer("  Deleting snapshots (Win32_ShadowCopy._delete)");
            // Each ID is handled alone: a failed lookup or delete is logged and the loop moves to
            // the next ID, and an ID with no shadow is only logged.
            for (String guid : guids) {
                try {
                    ISWbemObject shadowObject = getShadowCopy(wmi, guid);
                    if (shadowObject != null) {
                        ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
                        shadowObject.delete_(new Int32(0), objWbemNamedValueSet);
                        log.fine("  Deleted VSS snapshot, " + guid);
                    } else {
                        if (log.isLoggable(Level.FINER))
                            log.finer("  No shadow found for  " + guid);
                    }
                } catch (Throwable e) {
                    String errorMsg = ComUtil.getComExceptionErrorMessage(e);
                    log.log(Level.WARNING, "Error while attempting to delete " + guid + ", " + errorMsg, e);
                }
            }

            // Let the service know about the deleted shadows
            service.handleShadowsDeleted(guids);

        } catch (ComException e) {
            // A ComException from connecting or notifying is logged as a warning rather than
            // thrown; other runtime errors from getWMIServices still reach the caller.
            String errorMsg = ComUtil.getComExceptionErrorMessage(e);
            DebugRuntimeException de = new DebugRuntimeException(errorMsg, e, new Object[] { errorMsg });
            log.log(Level.WARNING, "Unable to close WMI volume shadow service, " + de.getMessage(), de);
        }

    }

    @Override
    public File getFile(File file) {
        String path = file.getAbsolutePath();
        String newPath = getPath(path);
        // Null when the set is not open or when no shadow exists for the file's drive.
        return newPath != null ? new File(newPath) : null;
    }

    @Override
    public String getPath(String file) {

        if (!isOpen()) {
            assert false : "Must first open the volume shadow.";
            return null;
        }

        // Separators are made Windows-style before the drive letter and the "X:\" prefix are read.
        file = FileUtility.fixSeparatorsToOs(file, Os.Windows);
        String shadowVolume = getShadowVolume(file);
        if (shadowVolume == null)
            return null;

        // Removes the three-character drive root, which assumes a path that begins with a drive
        // letter, colon and separator.
        String stripped = file.substring(3); // M:\abc.txt -> abc.txt

        // With a shadow device D for drive C, "C:\abc.txt" becomes D + "\abc.txt".
        String path = shadowVolume + "\\" + stripped; // ShadowVolume\abc.txt
        return path;

    }

    @Override
    public String getShadowVolume(String path) {

        if (!isOpen()) {
            assert false : "Must first open the volume shadow.";
            return null;
        }

        // A null or empty path returns null before charAt(0) is reached.
        if (!LangUtils.hasValue(path))
            return null;

        // The key is the path's first character upper-cased, matching how entries are stored.
        Shadow shadow = shadows.get(Character.toUpperCase(path.charAt(0)));
        if (shadow != null) {
            return shadow.deviceObject;
        } else {
            return null;
        }

    }

    @Override
    public VolumeShadowFile getVolumeShadowFile(File file) {
        File vssFile = getFile(file);
        // Pairs the original absolute path with the shadow-side File; null when no mapping exists.
        return vssFile != null ? new VolumeShadowFile(file.getAbsolutePath(), vssFile) : null;
    }

    private void createShadowCopy(ISWbemServices wmi, ISWbemObject shadowCopy, ISWbemMethod createMethod, String volume) {
        try {
            // 1. Determine volume and adjust
            volume = getVolumeName(volume);

            // 2. Input Params
            ISWbemObject createMethodInParams = createMethod.getInParameters();
            // Spawns a fresh instance of the Create input parameters, so each volume gets its own
            // Volume and Context values.
            ISWbemObject inParams = createMethodInParams.spawnInstance_(new Int32(0));

            // 3. Set volume
            Variant volumeVariant = new Variant(new BStr(volume));
            inParams.getProperties_().item(new BStr("Volume"), new Int32(0)).setValue(volumeVariant);

            // 4. Set context
            Variant contextVariant = new Variant(new BStr("ClientAccessible"));
            inParams.getProperties_().item(new BStr("Context"), new Int32(0)).setValue(contextVariant);

            // 5. Invoke Create
            ISWbemNamedValue objWbemNamedValueSet = new ISWbemNamedValueImpl();
            // Runs Create on the class object; its output gives the ShadowID, and the DeviceObject
            // is read from the shadow instance looked up by that ID.
            ISWbemObject outParams = shadowCopy.execMethod_(createMethod.getName(), inParams, new Int32(0), objWbemNamedValueSet);
            Automation outProperties = new Automation(outParams);

            // 6. Register shadow for the volume
            Shadow shadow = new Shadow();
            shadow.volume = volume.charAt(0);
            shadow.id = outProperties.getProperty("ShadowID").getBstrVal().getValue().toUpperCase();
            ISWbemObject shadowObject = getShadowCopy(wmi, shadow.id);
            // The shadow is registered only when the lookup by ID finds it; otherwise the volume
            // is reported as not supported and left out of the map.
            if (shadowObject != null) {
                Automation shadowProperties = new Automation(shadowObject);
                shadow.deviceObject = shadowProperties.getProperty("DeviceObject").getBstrVal().getValue();
                shadows.put(volume.charAt(0), shadow);
                log.info("  VSS shadow created, " + shadow);
            } else {
                log.log(Level.WARNING, "Volume not supported: " + volume);
            }
        } catch (Throwable e) {
            // Any failure for this volume is logged and swallowed, so open() goes on with the
            // other volumes; the exception detail is logged only when FINER is enabled.
            log.log(Level.WARNING, "Volume not supported: " + volume);
            if (log.isLoggable(Level.FINER))
                log.log(Level.WARNING, "Volume not supported: " + volume + ". " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {

        // Sets up logging through Format42 with empty properties.
        Format42.use(new Properties());

        VolumeShadowService service = VolumeShadowService.getInstance();
        VssWmiSet wmi = new VssWmiSet(service);

        // The new set was never opened, so close() only resets its state and logs, without
        // deleting any shadows.
        wmi.close();

        System.exit(0);

    }

}
