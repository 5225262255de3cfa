/*
 * Builds, for each OS code, an in-memory index of versioned patch files found under
 * baseDir/<osCode>/upgrade, and answers which patches a client needs to move between two versions.
 * init scans each OS folder through initPatchDirectory and addPatches. Each scan fills osMap with
 * a PatchCache whose descending TreeMap is keyed by the numeric version parsed from the file name.
 * getPatchFiles then takes a version range from one cache and, for Windows clients whose arch
 * contains "64", overlays win64 entries of the same version. init and getPatchFiles are
 * synchronized around the shared map, and a second init without clear throws.
 */
package com.ixlatra.common;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchListBuilder {

    private static final Logger log = Logger.getLogger(PatchListBuilder.class.getName());

    private static final String UPGRADE_FOLDER = "upgrade";

    /**
     * Stays null when the constructor's directory check fails; initPatchDirectory then only logs a
     * warning instead of scanning.
     */
    private File baseDir = null;
    private String baseUrl = null;

    /**
     * Keyed by PatchOsCode value; addPatches creates each PatchCache on first use, and only clear
     * removes them.
     */
    private final Map<String, PatchCache> osMap = new HashMap<String, PatchCache>();

    public PatchListBuilder(File baseDir, String baseUrl) {
        // An invalid directory is logged rather than thrown, so the object is still built but with
        // baseDir and baseUrl left null.
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            final DebugException e = new DebugException("Base dir does not exist or is not a directory! - baseDir=" + baseDir);
            log.log(Level.WARNING, "" + e.getMessage(), e);
        } else {
            this.baseDir = baseDir;
            this.baseUrl = baseUrl;
        }
    }

    /**
     * Needed before calling init again, since initPatchDirectory throws when an OS code is already
     * present.
     */
    public void clear() {
        osMap.clear();
    }

    /**
     * Maps an OS name to its patch OS code.
     * 
     * @return PatchOsCode value
     */
    public static String getOS(String osName) {
        // Matching is by case-sensitive prefix, e.g. "Windows 10" gives "win" but "windows" gives
        // "unsupported"; win64 is never returned here, as the 64-bit case is chosen later from
        // osArch in getPatchFiles.
        if (!LangUtils.hasValue(osName)) {
            return PatchOsCode.UNSUPPORTED;
        } else if (osName.startsWith("Mac OS")) {
            return PatchOsCode.MAC;
        } else if (osName.startsWith("Windows")) {
            return PatchOsCode.WINDOWS;
        } else if (osName.startsWith("Linux")) {
            return PatchOsCode.LINUX;
        } else if (osName.startsWith("SunOS")) {
            return PatchOsCode.SOLARIS;
        } else {
            return PatchOsCode.UNSUPPORTED;
        }
    }

    /**
     * Loads the patch files for each supported OS.
     */
    public synchronized void init() {
        // win64 gets its own folder scan and cache, which getPatchFiles reads as an overlay for
        // 64-bit Windows clients.
        initPatchDirectory(PatchOsCode.WINDOWS, true);
        initPatchDirectory(PatchOsCode.WINDOWS_64, true);
        initPatchDirectory(PatchOsCode.MAC, true);
        initPatchDirectory(PatchOsCode.LINUX, true);
        initPatchDirectory(PatchOsCode.SOLARIS, true);
    }

    private void initPatchDirectory(String osCode, boolean required) {
        // With required false this directory check is skipped entirely and the scan runs
        // regardless.
        if (required && (baseDir == null || !baseDir.exists() || !baseDir.canRead() || !baseDir.isDirectory())) {
            final DebugException e = new DebugException("Unable to find a valid upgrade directory. dir=" + baseDir, new Object[] { "Is the config/property set?",
                    "Does it exist?", "Is it a directory?", "Do we have read permissions?" });
            log.log(Level.WARNING, "" + e.getMessage(), e);
        } else {
            // Guards against a second init on the same map, which would otherwise add the
            // rescanned files into the existing cache.
            if (osMap.containsKey(osCode)) {
                throw new RuntimeException("OS patch entry already exists! osCode=" + osCode);
            }

            addPatches(osCode, UPGRADE_FOLDER);

            log.info("PatchListBuilder: DONE - osMap=" + osMap);
        }
    }

    /**
     * Adds the versioned files found in the OS's upgrade folder to that OS's patch cache, creating the folder if it is missing.
     */
    private void addPatches(String osCode, String folderName) {

        // For "win" this gives "win/upgrade", used both for the path under baseDir and as the
        // relative part of each download URL.
        final String osFolderName = osCode + "/" + folderName;
        final String patchFolderName = baseDir.getAbsolutePath() + "/" + osFolderName;
        final File patchFolder = new File(patchFolderName);

        // A missing folder is created, so a fresh OS directory yields an empty cache instead of a
        // failure.
        if (!patchFolder.exists()) {
            boolean result = FileUtility.mkdirs(patchFolder);
            if (!result) {
                throw new RuntimeException("Unable to create the upgrade folder! osCode=" + osCode + ", folder=" + patchFolder);
            }
        }
        if (!patchFolder.exists() || !patchFolder.isDirectory()) {
            throw new RuntimeException("Unable to find a valid upgrade folder! osCode=" + osCode + ", folder=" + patchFolder);
        } else {

            // The cache is registered even when the folder is empty, so getPatchFiles returns an
            // empty list for that OS rather than logging the no-cache warning.
            PatchCache patchCache = osMap.get(osCode);
            if (patchCache == null) {
                patchCache = new PatchCache();
                osMap.put(osCode, patchCache);
            }
            // listFiles returns null on an I/O error, which the next check treats like an empty
            // folder.
            final File[] files = patchFolder.listFiles();

            if (files != null && files.length >= 1) {
                // Files whose parsed version is above the running CPVersion are left out of the
                // cache.
                final long latestVersion = CPVersion.getVersion();

                for (final File file : files) {
                    // Each file has its own try, so a file whose checksum or entry fails is logged
                    // and skipped without stopping the rest of the scan.
                    try {
                        final long version = PatchListBuilder.getVersionNumber(file.getName());

                        // Zero marks a name that did not parse; negative parsed values are dropped
                        // here too.
                        if (version > 0) {
                            if (version <= latestVersion) {
                                // we found a patch file - add it in
                                final MD5Value md5 = FileUtility.generateFileChecksum(file);
                                final String url = baseUrl + "/" + osFolderName + "/" + file.getName();

                                final PatchFile patchFile = new PatchFile(version, url, md5.array(), file.length());
                                // Files with the same parsed version (e.g. 1200.jar and 1200.zip)
                                // share one key, so the one listed later replaces the other.
                                patchCache.addPatchFile(patchFile);

                                log.info("UPGRADE ADDED from " + osFolderName + ";  version=" + CPVersion.asString(version) + ", md5=" + md5);
                            }
                        }
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Exception loading patch file - file=" + file + ", " + e, e);
                    }
                }
            }
        } // end else
    }

    /**
     * Get the version number for a file. We do this from the filename, which looks like: [version].*
     * 
     * @param filename
     * @return long version, 0 means invalid
     */
    public static long getVersionNumber(String filename) {
        // Parses the text before the first dot, e.g. "1200.jar" gives 1200, "1200" gives 1200,
        // "12.3.jar" gives 12, and "patch.jar" gives 0.
        String versionString = filename;
        final int dotIndex = filename.indexOf(".");
        if (dotIndex >= 0) {
            versionString = filename.substring(0, dotIndex);
        }
        long version;
        try {
            version = Long.parseLong(versionString);
        } catch (NumberFormatException e) {
            version = 0;
        }
        return version;
    }

    /**
     * Creates an empty <version>.bogus file under the OS upgrade folder if it is absent, logging
     * creation failures only, and returns an entry with MD5Value.NULL and size 0 without adding it
     * to any cache. A later init parses that file name like any other patch and caches it when its
     * version is within CPVersion.
     */
    public PatchFile getBogusPatchFile(String osCode, long version) {
        final String osFolderName = osCode + "/" + UPGRADE_FOLDER;
        final String patchFileName = osFolderName + "/" + version + ".bogus";
        final String url = baseUrl + "/" + patchFileName;
        final File file = new File(baseDir.getAbsolutePath() + "/" + patchFileName);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                final DebugException d = new DebugException("Exception creating bogus patch file: " + file + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }

        final PatchFile patchFile = new PatchFile(version, url, MD5Value.NULL, 0);
        return patchFile;
    }

    /**
     * Get the patch files which indicate differences between the old client and the newer client version.
     * 
     * @param osCode
     * @param osArch
     * @param olderVersion
     * @param newerVersion
     * @return the patch files, oldest first
     */
    public synchronized List<PatchFile> getPatchFiles(String osCode, String osArch, long olderVersion, long newerVersion) {
        final PatchCache cache = osMap.get(osCode);
        if (cache != null) {

            // Use the OS code, get the list of patch files between the old and the new
            List<PatchFile> patchFiles = cache.getPatchFiles(olderVersion, newerVersion);

            // The overlay applies only when osCode is exactly "win" and the lowercased arch
            // contains "64", e.g. "amd64" or "x86_64".
            if (PatchOsCode.WINDOWS.equals(osCode) && LangUtils.hasValue(osArch) && osArch.toLowerCase().contains(PatchOsArch.WINDOWS_64)) {

                final PatchCache override64Cache = osMap.get(PatchOsCode.WINDOWS_64);

                // Skips the range query when the win64 folder held no patches.
                if (override64Cache != null && override64Cache.size() > 0) {

                    // we have files to copy from
                    final List<PatchFile> override64Files = override64Cache.getPatchFiles(olderVersion, newerVersion);

                    if (override64Files.size() > 0) {

                        // Merge the main files and the override files keyed by version,
                        // letting an override file replace a main file of the same version.
                        final TreeMap<Long, PatchFile> keyedFiles = new TreeMap<Long, PatchFile>();
                        // The TreeMap uses natural ascending order, so the merged values come out
                        // oldest first like the cache result. With main 10, 11, 12 and win64 11,
                        // the result is 10, the win64 11, then 12.
                        for (final PatchFile file : patchFiles) {
                            keyedFiles.put(file.getVersion(), file);
                        }
                        // this overrides the main files with the 64 OS equivalents
                        for (final PatchFile override : override64Files) {
                            keyedFiles.put(override.getVersion(), override);
                        }
                        patchFiles = new ArrayList<PatchFile>(keyedFiles.values());
                    }
                }
            }
            return patchFiles;
        }
        // Reached for an unknown code such as "unsupported" from getOS, or before init; the caller
        // gets a new empty list.
        final String msg = "NO patch cache for osCode=" + osCode + ", osMap=" + osMap;
        log.log(Level.WARNING, msg, new DebugException(msg));
        return new ArrayList<PatchFile>(0);
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("baseDir = ").append(baseDir);
        buffer.append(", baseUrl = ").append(baseUrl);
        buffer.append(", ").append("osMap = ").append(osMap);
        buffer.append(" ]");
        return buffer.toString();
    }

    // ///////////////////////////
    // /// INNER CLASSES /////////
    // ///////////////////////////

    /**
     * This is a reverse sorted treemap, with patch versions for keys. ie, to get all patches between 20 and 30, call: patches.subMap(new Long(30),
     * new Long(20));
     */
    private class PatchCache {

        /**
         * Ordered by PatchComparator, so the highest version comes first; subMap bounds in
         * getPatchFiles depend on this order.
         */
        private final TreeMap<Long, PatchFile> patches;

        public PatchCache() {
            super();
            patches = new TreeMap<Long, PatchFile>(new PatchComparator());
        }

        public void addPatchFile(PatchFile patchFile) {
            // The version is the key, so adding a file with an existing version replaces the
            // earlier entry.
            final Long key = new Long(patchFile.getVersion());
            patches.put(key, patchFile);
        }

        public int size() {
            return patches.size();
        }

        public List<PatchFile> getPatchFiles(long olderVersion, long newerVersion) {
            // In descending order, newerVersion is the inclusive start and olderVersion the
            // exclusive end, giving older < v <= newer. With 30, 25, 20, 15 and old=20, new=30
            // this yields 30 and 25. Equal bounds give an empty map, and old > new makes TreeMap
            // throw IllegalArgumentException.
            final Map<Long, PatchFile> subMap = patches.subMap(new Long(newerVersion), new Long(olderVersion));

            final List<PatchFile> patchFiles = new ArrayList<PatchFile>(subMap.values());
            // Flips the descending range to oldest first, e.g. 30, 25 becomes 25, 30, so patches
            // can be applied in order.
            Collections.reverse(patchFiles);

            if (log.isLoggable(Level.FINE)) {
                log.fine("getPatchFiles: old=" + olderVersion + ", new=" + newerVersion + ", patchFiles=" + patchFiles);
            }

            return patchFiles;
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder("\nPatchCache:\n");
            for (final PatchFile patchFile : patches.values()) {
                b.append(CPVersion.asString(patchFile.getVersion())).append(", ");
                b.append(patchFile.getUrl()).append(", ");
                b.append(patchFile.getSize()).append(", ");
                b.append(ByteArray.asHex(patchFile.getMd5Bytes())).append("\n");
            }
            return b.toString();
        }

    }

    private static class PatchComparator implements Comparator<Long> {
        /**
         * Reversed arguments give descending keys; changing this would swap which subMap bound is
         * the start in PatchCache.getPatchFiles.
         */
        public int compare(Long o1, Long o2) {
            // reverse order (bigger longs first)
            return o2.compareTo(o1);
        }
    }

    /**
     * Constants for OS architectures
     * 
     */
    public interface PatchOsArch {
        /**
         * Matched as a substring of the lowercased osArch in getPatchFiles.
         */
        public static final String WINDOWS_64 = "64";
    }

    /**
     * Constants for OS codes
     * 
     */
    public interface PatchOsCode {
        /**
         * Each code is also the folder name under baseDir and a URL path segment for that OS.
         */
        public static final String WINDOWS = "win";
        public static final String WINDOWS_64 = "win64";
        public static final String MAC = "mac";
        public static final String LINUX = "linux";
        public static final String SOLARIS = "solaris";
        public static final String UNSUPPORTED = "unsupported";
    }

}
