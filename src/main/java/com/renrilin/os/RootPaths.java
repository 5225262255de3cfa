/*
 * Keeps a list of volume root paths and answers whether a given path lies under one of them. The
 * list is filled from a Volume collection at construction, or through the VolumeWatcher callbacks
 * initialVolumes and changedVolumes. Every read and change of the list synchronizes on it. The
 * static helpers build Volume lists: Mac volumes come from FileManager, otherwise filtered
 * File.listRoots entries, sorted by Volume order.
 */
package com.renrilin.os;

import com.renrilin.io.path.Path;
import com.renrilin.logging.Format42;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.util.EnumItem;
import com.jniwrapper.win32.io.FileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Determine whether or not a path exists in the roots of the file system. This collection of roots is updated when volumes are added/removed. This class
 * doesn't actually listen for volume changes (see the "main()" method and {@link VolumeWatcher} for an example).
 */
public class RootPaths implements VolumeWatcher.IVolumeHandler {
    private static final Logger log = Logger.getLogger(RootPaths.class.getName());

    /**
     * Guarded by its own monitor; readers get copies through getPaths.
     */
    private final List<Path> roots = new ArrayList<Path>();

    /** Default responds to "root" modifications after a callback occurs. Use {@link com.renrilin.os.VolumeWatcher VolumeWatcher} to register this object. */
    public RootPaths() {
    }

    /** Pass in volumes to check against. */
    public RootPaths(Collection<Volume> rootFiles) {
        init(rootFiles);
    }

    /**
     * Replaces the whole list, so initialVolumes also discards roots added earlier.
     */
    private void init(Collection<Volume> rootFiles) {
        synchronized (roots) {
            roots.clear();
            for(Volume v: rootFiles) {
                roots.add(newPath(v));    
            }
        }
    }

    /** Determine if the given path contains any of the root system node paths. */
    public boolean hasRoot(Path child) {
        synchronized (roots) {
            for (Path root : roots) {
                // On Mac the "/" root is skipped for any child whose compare path contains
                // "/Volumes/" anywhere, so a mounted volume matches only its own root entry.
                if (SystemProperties.isOs(Os.Macintosh) &&
                    root.getComparePath().equals("/") && 
                    child.getComparePath().indexOf("/Volumes/") > -1) { // fix mac root
                    // root of / is naturally a parent unless including /volumes...
                } else if (root.contains(child)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /** Paths used to generate roots checked against. */
    public List<Path> getPaths() {
        synchronized (roots) {
            // A copy, so callers can iterate without holding the lock while volumes change.
            return new ArrayList<Path>(roots);
        }
    }

    //------------------------------------------------------------------------------------------------------------------- VOLUME HANDLER
    
    public void initialVolumes(Collection<Volume> volumes) {
        init(volumes);
        log.fine("Volumes initialized: roots=" + getPaths());
    }

    /**
     * Each add and remove locks separately, so a concurrent hasRoot can see a partly applied
     * change.
     */
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        for (Volume a: added) {
            volumeAdded(a);
        }
        for (Volume r: removed) {
            volumeRemoved(r);
        }
    }

    private void volumeAdded(Volume volume) {
        synchronized (roots) {
            Path path = newPath(volume);
            roots.add(path);
        }
        log.fine("Volume added: volume=" + volume + ", roots=" + getPaths());
    }
    private void volumeRemoved(Volume volume) {
        synchronized (roots) {
            Path path = newPath(volume);
            // A newly built Path is removed by equality; only the first matching entry goes, so a
            // volume added twice leaves one copy.
            roots.remove(path);
        }
        log.fine("Volume removed: volume=" + volume + ", roots=" + getPaths());
    }

    private static final Path newPath(Volume volume) {
        return new Path(volume.getRootDir().getAbsolutePath(), true);
    }

    public static RootPaths getRootPaths() {
        return new RootPaths(getRootFiles());
    }

    public static RootPaths getFixedRootPaths() {
        return new RootPaths(getFixedRootFiles());
    }

    public static List<Volume> getFixedRootFiles() {
        List<Volume> rootFiles = getRootFiles();
        // The filter applies only on Windows; elsewhere the list returns unchanged.
        for (Iterator<Volume> iterator = rootFiles.iterator(); iterator.hasNext();) {
            Volume root = iterator.next();
            if (SystemProperties.isOs(Os.Windows)) {
                FileSystem.DriveType type = FileSystem.getDriveType(root.getRootDir().getAbsoluteFile());
                if (!type.equals(FileSystem.DriveType.FIXED)) {
                    iterator.remove();
                }
            }
        }
        return rootFiles;
    }
    
    public static List<Volume> getRootFiles() {
        List<Volume> roots;
        if (SystemProperties.isOs(Os.Macintosh)) {
            roots = FileManager.getInstance().getVolumes();
        } else {
            roots = new ArrayList<Volume>();
        }
        // On Mac the File.listRoots fallback runs only if FileManager reported no volumes; on
        // other systems it always runs.
        if (roots.isEmpty()) {
            File[] fileRoots = File.listRoots();
            if (log.isLoggable(Level.FINER)) {
                log.finer("File.listRoots() = " + Arrays.asList(fileRoots).toString());                
            }
            for (File f : fileRoots) {
                if (isValidRoot(f)) {
                    Volume v = new Volume(f.getName(), f);
                    roots.add(v);
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("Include: " + v);
                    }
                } else {
                    if (log.isLoggable(Level.FINER)) {
                        if (SystemProperties.isOs(Os.Windows)) {
                            FileSystem.DriveType type = FileSystem.getDriveType(f.getAbsoluteFile());
                            log.finer("Exclude: " + f+ "; driveType=" + type.getValue());                            
                        } else {
                            log.finer("Exclude: " + f);
                        }
                    }
                }
            }
        }
        // Sorting uses Volume.compareTo: by name, then by root directory.
        Collections.sort(roots);
        if (log.isLoggable(Level.FINER)) {
            log.finer("RootFiles = " + roots);            
        }
        return roots;
    }

    private static boolean isValidRoot(File file) {
        if (!SystemProperties.isOs(Os.Windows)) {
            return true;
        } else {
            // Accept fixed, RAM disk and network drives
            FileSystem.DriveType type = FileSystem.getDriveType(file.getAbsoluteFile());
            // Example: a network drive passes here; "E:\" removable passes the next check; "A:\"
            // removable and any other drive type return false.
            if (type.isOneOf(new EnumItem[]{FileSystem.DriveType.FIXED, FileSystem.DriveType.RAMDISK, FileSystem.DriveType.REMOTE})) {
                return true;
            }

            // We'll allow removable if not the floppy drives: A:\ || B:\
            String name = file.getPath().toUpperCase();
            if (type.equals(FileSystem.DriveType.REMOVABLE) && !name.startsWith("A") && !name.startsWith("B")) {
                return true;
            }
        }
        return false;
    }

    // ============================================================================================= OBJECT OVERRIDES

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RootPaths[");
        b.append("roots = ").append(getPaths());
        b.append("]");
        return b.toString();
    }

    public static void main(String[] args) {
        try {
            Format42.start(Level.FINE);

            // Demo: registers a RootPaths with a VolumeWatcher, then stops and restarts the
            // watcher on each Enter key so the volume-change log lines can be observed.
            RootPaths roots = new RootPaths();
            VolumeWatcher watcher = new VolumeWatcher();
            watcher.addHandler(roots);

            watcher.start();

            waitForInput();

            log.info("Restarting watcher!");

            watcher.stop();
            watcher.start();

            waitForInput();

            log.info("Stopping watcher");

            watcher.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void waitForInput() throws IOException {
        // Blocks until one line is read from standard input.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
    }
}
