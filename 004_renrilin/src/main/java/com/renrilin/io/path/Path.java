/*
 * Models a file-system path as a normalized string with '/' separators, where directory paths
 * always end in '/', plus selection, watch and undetermined flags. Static helpers convert between
 * this compare form and a safe form without trailing separators, and derive parent paths and names
 * from it. contains decides whether another path falls under this one, with special cases for
 * resource forks, alternate data streams and paths under /Volumes/. Ordering, equality and hashing
 * are delegated to PathComparator, and toString and getChecksumString render the same selection,
 * path and type summary.
 */
package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class Path implements Serializable, Comparable<Path> {
    private static final long serialVersionUID = -6684947321471190618L;

    @Deprecated
    protected static final String TYPE_WATCH = "w";
    @Deprecated
    protected static final String TYPE_NOWATCH = "n";

    public static final String TYPE_DEFAULT = TYPE_WATCH;


    /**
     * Compare form of the path: separators fixed and a trailing '/' for directories, so a
     * directory "/a" is stored as "/a/".
     */
    protected final String path;
    /**
     * Set from the stored path rather than from the constructor flag, so new Path("/a/", false)
     * still counts as a directory because the input already ends in '/'.
     */
    private final Boolean directory;

    /**
     * Watch marker, either TYPE_WATCH or TYPE_NOWATCH; isWatch compares against TYPE_WATCH.
     */
    protected String type = TYPE_WATCH;
    protected boolean selected = true;
    /**
     * When set, contains also accepts children that follow this non-directory path after a '/'
     * separator.
     */
    protected boolean undetermined;

    private static final Logger log = LoggerFactory.getLogger(Path.class);

    @Deprecated
    protected PlanUid planUid;


    public Path(File file) {
        this(file.getPath(), FileUtility.isDirectory(file));
    }

    public Path(String safePath, boolean directory) {
        path = getComparePath(FileUtility.fixSeparators(safePath), directory);
        this.directory = Boolean.valueOf(path.endsWith("/"));
    }

    public Path(String safePath, boolean directory, boolean selected) {
        this(safePath, directory);
        this.selected = selected;
    }

    /*
    * Return the path with a slash appended if it is a directory path.
    */
    public static String getComparePath(String path, boolean directory) {

        if (directory) {
            if (!path.endsWith("/")) {
                path = path + "/";
            }
        }

        return path;
    }

    public String getComparePath() {
        return path;
    }

    public String getSafePath() {
        return getSafePath(path);
    }

    public boolean isDirectory() {
        // Falls back to the trailing slash only when the field is null; the constructors always
        // set it.
        return directory != null ? directory : path.endsWith("/");
    }

    public String getName() {
        return getName(path);
    }

    public static String getParentPath(String path) {
        // Stays null for "/" (length 1), for a path with no '/' and for anything
        // FileUtility.isWindowsRoot accepts.
        String parent = null;
        String safePath = getSafePath(path);
        // Works on the safe form so a trailing '/' is not taken as the last separator; for "/a/b/"
        // the safe form is "/a/b", lastSlash is 2 and the parent is "/a/", which keeps its slash.
        int lastSlash = safePath.lastIndexOf('/');
        // This case is for things like '/' or 'C:\'
        if (safePath.length() > 1 && lastSlash > -1 && !FileUtility.isWindowsRoot(safePath)) {
            parent = safePath.substring(0, (lastSlash + 1));
        }
        return parent;
    }

    public static String getSafeParentPath(String path) {
        return getSafePath(getParentPath(path));
    }

    public static String getName(String path) {
        // A Windows root is returned whole as its own name.
        if (FileUtility.isWindowsRoot(path)) {
            return path;
        }
        String safePath = getSafePath(path);
        int lastSlash = safePath.lastIndexOf('/');
        // Takes the part after the last '/' of the safe form, so "/a/b/" gives "b".
        if (lastSlash > -1) {
            return safePath.substring(lastSlash + 1);
        } else {
            return safePath;
        }
    }

    /*
     * Returns the path with fixed separators and without trailing separators, except for a Windows root.
     * Returns null for a null path.
     */
    public static String getSafePath(final String comparePath) {
        if (null == comparePath) {
            return null;
        }
        String safePath = FileUtility.fixSeparators(comparePath);
        // Each pass drops one trailing '/', stopping at length 1 or at a Windows root; "/a/b//"
        // becomes "/a/b/" and then "/a/b", while "/" and "//" both end as "/".
        for (int len = safePath.length(); len > 1 && safePath.endsWith("/"); len--, safePath =
                safePath.substring(0, len)) {
            // strip away trailing separator
            if (FileUtility.isWindowsRoot(safePath)) {
                break;
            }
        }
        return safePath;
    }

    /*
    * Note that if parentPath has no value then the returned path will be name.
    */
    public static String join(String parentPath, String name) {
        if (!LangUtils.hasValue(parentPath)) {
            return name;
        }

        // The directory flag comes from FileUtility.isDirectory on the joined File, but
        // getSafePath strips any trailing '/' again, so the result is the joined path without a
        // trailing separator.
        Path path = new Path(new File(parentPath, name));
        return path.getSafePath();
    }

    public Path getParent() {
        String parentPath = getParentPath();
        // The parent is always built as a directory, so its compare path ends in '/'.
        return parentPath != null ? new Path(parentPath, true) : null;
    }

    public String getParentPath() {
        return getParentPath(path);
    }

    /**
    * @deprecated Use the {@link #getPlanUid()} and call {@link FileId#getFileId(com.renrilin.keys.PlanUid, String)} instead
    */
    @Deprecated
    public FileId getFileId() {
        String safePath = getSafePath();
        // A path with a planUid gets a plan-scoped FileId; otherwise the id depends on the safe
        // path alone.
        return planUid != null ? FileId.getFileId(planUid, safePath) : FileId.getFileId(safePath);
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public Path setSelected(boolean selected) {
        this.selected = selected;
        // Deselecting also turns watching off, while reselecting leaves the type as it was.
        if (!this.selected) {
            this.setWatch(false);
        }
        return this;
    }

    public boolean isWatch() {
        return TYPE_WATCH.equals(type);
    }

    public Path setWatch(boolean watch) {
        type = watch ? TYPE_WATCH : TYPE_NOWATCH;
        return this;
    }

    /*
     * Resets the type to the default watch type.
     */
    public void setWatchToDefault() {
        // Same value as TYPE_DEFAULT.
        type = TYPE_WATCH;
    }

    public boolean isUndetermined() {
        return undetermined;
    }

    public Path setUndetermined(boolean undetermined) {
        this.undetermined = undetermined;
        return this;
    }

    /**
    * return planUid of this path if set, otherwise null
    */
    @Deprecated
    public PlanUid getPlanUid() {
        return planUid;
    }

    /**
    * SET planUid of this path
    */
    @Deprecated
    public void setPlanUid(PlanUid planUid) {
        this.planUid = planUid;
    }

    public boolean contains(Path child) {
        return this.contains(child.path);
    }

    boolean contains(String childPath) {
        return contains(childPath, false);
    }

    boolean contains(String childPath, boolean isCaseSensitiveComparison) {
        // A child under /Volumes/ is only contained by a parent that also starts with /Volumes/,
        // so "/" does not contain "/Volumes/x".
        if (childPath.startsWith("/Volumes/")) {
            if (!path.startsWith("/Volumes/")) {
                log.trace("Returning false for child under {}, child={} is not considered to be under parent={}", new Object[] { "/Volumes/", childPath, path });
                return false;
            }
        }

        // A parent longer than the child can never be its prefix.
        if (path.length() <= childPath.length()) {
            boolean startsWith = false;
            // contains(String) passes false, so the one-argument forms always compare ignoring
            // case.
            if (isCaseSensitiveComparison) {
                startsWith = childPath.startsWith(path);
            } else {
                startsWith = StringUtils.startsWithIgnoreCase(childPath, path);
            }
            if (startsWith) {
                // A directory path ends in '/', so a matching prefix already puts the child at or
                // under it: "/a/" contains "/a/b".
                if (this.isDirectory()) {
                    return true;
                }
                // For a file, only the exact path or one of the suffixes checked below counts, so
                // "/a/f" does not contain "/a/fx" but does contain "/a/f/..namedfork/rsrc", whose
                // fork suffix starts right where the parent ends.
                if (path.length() == childPath.length()) {
                    return true;
                }
                // resource fork directly under this path
                if (childPath.indexOf("/..namedfork/rsrc") == path.length()) {
                    log.trace("Identified resource fork child={} of parent={}", new Object[] { childPath, path });
                    return true;
                }

                // Reached only when the child is longer, so charAt(path.length()) is in range;
                // "/a/f:s" counts as a stream of "/a/f".
                if (childPath.charAt(path.length()) == ':') {
                    log.trace("Identified alternate data stream child={} of parent={}", new Object[] { childPath, path });
                    return true;
                }

                // An undetermined "/a/f" also contains "/a/f/x".
                if (undetermined) {
                    startsWith = childPath.startsWith(path + "/");
                    if (startsWith) {
                        log.trace("Identified child={} of UNDETERMINED parent={}", new Object[] { childPath, path });
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isCaseSensitive() {
        return false; // there is no platform where this is true for a path object
    }


    @Override
    public final int compareTo(Path another) {
        return PathComparator.compare(this, another);
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof Path)) {
            return PathComparator.compareEquality(this, (Path) obj);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return PathComparator.getHashCode(this);
    }

    public String getChecksumString() {
        // Produces, for example, "+/a/;w" for a selected, watched directory, with ", und" appended
        // when undetermined; identical to toString.
        return (selected ? "+" : "-") + path + ";" + type
                + (undetermined ? ", und" : "");
    }

    @Override
    public String toString() {
        return (selected ? "+" : "-") + path + ";" + type
                + (undetermined ? ", und" : "");
    }

}
