/*
 * Holds a file system path in a compare form with forward slashes and a trailing slash exactly
 * when it names a directory, so containment is a plain startsWith test. The safe form drops that
 * trailing slash, except for "/" and Windows drive roots such as "C:/". Each path also carries a
 * selected flag and a watch type ("w" or "n"); clearing the selection also clears watch. Ordering
 * is case-insensitive on the path, with selected paths first.
 */
package com.renrilin.io.path;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.Serializable;

public class Path implements Serializable, Comparable<Path> {
    private static final long serialVersionUID = -6684947321471190618L;

    /**
     * The only two accepted values of type; setType ignores anything else.
     */
    private static final String TYPE_WATCH = "w";
    private static final String TYPE_NOWATCH = "n";
    
    private final String path;
    /**
     * Derived from the trailing slash of the stored path, so a path given as a file but already
     * ending in "/" still counts as a directory.
     */
    private final Boolean directory;
    private String type = TYPE_WATCH;
    private boolean selected = true;

    /**
     * Return a path from a file on the system.
     * 
     * @param file
     */
    public Path(File file) {
        // Takes File.getPath as given; separator fixing and the directory slash happen in the
        // other constructor.
        this(file.getPath(), FileUtility.isDirectory(file));
    }

    /**
     * Create a path.  
     * 
     * @param safePath
     * @param directory
     */
    public Path(String safePath, boolean directory) {
        // After separator fixing, a directory "/Users/x" is stored as "/Users/x/".
        this.path = getComparePath(FileUtility.fixSeparators(safePath), directory);
        this.directory = path.endsWith("/");
    }

    public static String getComparePath(String path, boolean directory) {
        // An existing trailing slash is not doubled, and a file path is returned unchanged.
        if (directory && !path.endsWith("/"))
            path += "/";
        return path;
    }
    
    public String getComparePath() {
        return path;
    }

    public String getSafePath() {
        return getSafePath(path);
    }
    
    public boolean isDirectory() {
        // Falls back to the trailing slash when the flag is null.
        return directory != null ? directory.booleanValue() : path.endsWith("/");
    }
    
    /**
     * Get the short name for this path. /path/to/file would return file
     * 
     * @return name
     */
    public String getName() {
        // A drive root such as "C:/" is its own name, since nothing follows its slash.
        if (isWindowsRoot(path))
            return path;
        
        String safePath = getSafePath();
        int lastSlash = safePath.lastIndexOf('/');
        if (lastSlash > -1) {
            return safePath.substring(lastSlash + 1);
        } else {
            return safePath;
        }
    }
    
    public static String getParentPath(String path) {
        String parent = null;
        
        int len = path.length();
        // Paths of length 0 or 1, such as "/", have no parent and return null.
        if (len > 1) {
            String safePath = getSafePath(path);
            int lastSlash = safePath.lastIndexOf('/');
            if (lastSlash > -1) {
                // Drive roots have no parent. Otherwise "/Users/x/" becomes "/Users/x" and gives
                // "/Users/"; "C:/foo" gives "C:/".
                if (!isWindowsRoot(safePath))
                    parent = safePath.substring(0, lastSlash + 1);
            }
        }
    
        return parent;
    }
    
    public static String getSafePath(String comparePath) {
        int len = comparePath.length();
        
        // "/Users/x/" becomes "/Users/x", while "/" and "C:/" are returned unchanged.
        if (len > 1 && !isWindowsRoot(comparePath)) {
            return comparePath.endsWith("/") ? comparePath.substring(0, len - 1) : comparePath;
        } else {
            return comparePath;
        }
    }
    
    public String getParentPath() {
        return getParentPath(path);
    }
    
    public FileId getFileId() {
        String safePath = getSafePath();
        return FileId.getFileId(safePath);
    }
    
    public String getType() {
        return type;
    }
    
    public boolean isSelected() {
        return selected;
    }

    public Path setSelected(boolean selected) {
        this.selected = selected;
        // Deselecting also switches the type to no-watch; selecting again does not restore watch.
        if (!this.selected)
            setWatch(false);
        return this;
    }
    
    public Path setType(String type) {
        if (TYPE_WATCH.equals(type) || TYPE_NOWATCH.equals(type))
            this.type = type;
        return this;
    }

    public boolean isWatch() {
        return TYPE_WATCH.equals(type);
    }

    public Path setWatch(boolean watch) {
        this.type = watch ? TYPE_WATCH : TYPE_NOWATCH;
        return this;
    }

    public boolean contains(Path child) {
        return contains(child.path);
    }

    boolean contains(String childPath) {
        // Directory paths end in "/", so "/a/" contains "/a/b" but not "/ab". A child under
        // "/Volumes/" is contained only by a parent that is itself under "/Volumes/"; for example,
        // "/" does not contain "/Volumes/iDisk".
        if (path.length() <= childPath.length()) {
            // check if child is inside /Volumes but parent is not.  Ie child is /Volumes/iDisk and parent is /
            if (childPath.startsWith("/Volumes/") && !path.startsWith("/Volumes/"))
                return false;
            
            return childPath.startsWith(path);
        }
        return false;
    }

    public int compareTo(Path another) {
        int compare = path.compareToIgnoreCase(another.path);
        if (compare == 0)
            compare = selected == another.selected ? 0 : selected ? -1 : 1;
        return compare;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Path) {
            // Equality follows compareTo, so it needs the same path ignoring case and the same
            // selected flag.
            return compareTo((Path) obj) == 0;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return path.hashCode();
    }

    public String getChecksumString() {
        // Same format as toString, for example "+/Users/x/;w" for a selected, watched directory.
        return (selected ? "+" : "-") + path + ";" + type;
    }
    
    @Override
    public String toString() {
        return (selected ? "+" : "-") + path + ";" + type;
    }
    
    public static boolean isWindowsRoot(String path) {
        // The whole string must match: "C:/" and "d:/" match, but "C:" and "C:/x" do not.
        return path.matches(".:/");
    }
    
}
