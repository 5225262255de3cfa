/*
 * Decides whether a path is selected by combining a PathSet with three exclude pattern lists.
 * getSelectedCode checks system excludes, then user excludes, then the path set, so an exclude
 * always wins over selection. The host exclude list is only consulted by isExcluded when hosted is
 * true and by the host-specific queries. All inputs are turned into the compare form of Path, with
 * a trailing '/' for directories, before matching, and the collection queries forward to the
 * PathSet.
 */
package com.renrilin.io.path;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.regex.Pattern;

public class PathSelectionRules implements Serializable {
    private static final long serialVersionUID = 8184049932442599159L;
    private static final Logger log = LoggerFactory.getLogger(PathSelectionRules.class);

    /**
     * SELECTED and NOT_SELECTED come from the path set; EXCLUDED means a system or user pattern
     * matched first.
     */
    public static enum SelectedCode {
        SELECTED, NOT_SELECTED, EXCLUDED;
    }

    private final PathSet pathSet;
    private final PatternList userExcludes;
    private final PatternList systemExcludes;
    private final PatternList hostSystemExcludes;

    public PathSelectionRules(PathSet pathSet, PatternList userExcludes, PatternList systemExcludes, PatternList hostSystemExcludes) {
        this.pathSet = pathSet;
        this.userExcludes = userExcludes;
        this.systemExcludes = systemExcludes;
        this.hostSystemExcludes = hostSystemExcludes;
    }

    /**
     * Asks only the path set and ignores every exclude list.
     */
    public boolean isWithinPathSet(Path path) {
        boolean selected = pathSet.isSelected(path.getComparePath());
        return selected;
    }

    /**
     * Host excludes apply only when hosted is true and neither system nor user patterns matched.
     */
    public boolean isExcluded(Path path, boolean hosted) {
        String comparePath = path.getComparePath();
        if (systemExcludes.match(comparePath)) {
            return true;
        }
        if (userExcludes.match(comparePath)){
            return true;
        }
        if (hosted) {
            if (hostSystemExcludes.match(comparePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes no path: true whenever any host pattern is configured.
     */
    public boolean isExcludedForHost() {
        return hostSystemExcludes.size() > 0;
    }

    public boolean isExcludedForUser(Path path) {
        String comparePath = path.getComparePath();
        return userExcludes.match(comparePath);
    }

    public boolean isExcludedForSystem(Path path) {
        String comparePath = path.getComparePath();
        return systemExcludes.match(comparePath);
    }

    public boolean isExcludedForHost(Path path) {
        String comparePath = path.getComparePath();
        boolean isExcluded = hostSystemExcludes.match(comparePath);
        return isExcluded;
    }

    public boolean isSelected(File file) {
        return SelectedCode.SELECTED == this.getSelectedCode(file);
    }

    public boolean isSelected(Path path) {
        return SelectedCode.SELECTED == this.getSelectedCode(path);
    }

    public boolean isSelected(String path, boolean directory) {
        // Converts the platform separator to '/' and appends '/' for directories, so on Windows
        // "C:\a" as a directory is matched as "C:/a/".
        return SelectedCode.SELECTED == this.getSelectedCode(Path.getComparePath(path.replace(File.separatorChar, '/'), directory));
    }

    public boolean isSelectedOrParent(Path path) {
        SelectedCode selectedCode = getSelectedCodeCheckParents(path);

        if (selectedCode == SelectedCode.SELECTED) {
            return true;
        }

        return false;
    }

    public SelectedCode getSelectedCodeCheckParents(Path path) {
        SelectedCode selectedCode = this.getSelectedCode(path);

        // Upgrades NOT_SELECTED and also EXCLUDED to SELECTED when the path set reports the path
        // as a parent of a selected item, so an excluded ancestor of a selected path still reads
        // as selected.
        if (SelectedCode.SELECTED != selectedCode) {
            if (pathSet.isParentOfSelectedItem(path)) {
                selectedCode = SelectedCode.SELECTED;
            }
        }

        return selectedCode;
    }

    public SelectedCode getSelectedCode(File file) {
        // Goes through new Path(file), whose directory flag comes from FileUtility.isDirectory.
        return this.getSelectedCode(new Path(file));
    }

    public SelectedCode getSelectedCode(Path path) {
        return this.getSelectedCode(path.getComparePath());
    }

    private SelectedCode getSelectedCode(String comparePath) {
        // NOTE: The order in which these conditions are checked is their order of precedence.
        if (systemExcludes.match(comparePath)) {
            return SelectedCode.EXCLUDED;
        }
        if (userExcludes.match(comparePath)) {
            return SelectedCode.EXCLUDED;
        }
        // Host excludes play no part here; a path that no pattern matches is SELECTED or
        // NOT_SELECTED by the path set alone.
        boolean selected = pathSet.isSelected(comparePath);
        return selected ? SelectedCode.SELECTED : SelectedCode.NOT_SELECTED;
    }

    public Collection<Path> getAllPaths() {
        return pathSet.getAllPaths();
    }

    public Collection<Path> getTopLevelSelectedPaths() {
        return pathSet.getTopLevelSelectedPaths();
    }

    public Collection<Path> getAllSelectedPaths() {
        return pathSet.getAllSelectedPaths();
    }

    public boolean isEmpty() {
        return pathSet.isEmpty();
    }

    public IPatternList getAllExcludes() {
        // Combines user and system patterns into a new list; host patterns are left out.
        IPatternList p = new PatternList();
        p.addPatterns(userExcludes);
        p.addPatterns(systemExcludes);
        return p;
    }

    public IPatternList getUserExcludes() {
        // Each getter wraps the list in a new PatternList rather than returning the field itself.
        return new PatternList(userExcludes);
    }

    public IPatternList getSystemExcludes() {
        return new PatternList(systemExcludes);
    }

    public IPatternList getHostSystemExcludes() {
        return new PatternList(hostSystemExcludes);
    }


    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("PathSelectionRules[");
        buffer.append("pathSet = ").append(pathSet);
        buffer.append(", userExcludes = ").append(userExcludes);
        // System and host lists appear only when trace logging is on.
        if (log.isTraceEnabled()) {
            buffer.append(", systemExcludes = ").append(systemExcludes);
            buffer.append(", hostSystemExcludes = ").append(hostSystemExcludes);
        }
        buffer.append("]");
        return buffer.toString();
    }

    /*
     * Test Method
     */
    public static void main(String[] args) {
        // Case-insensitive pattern matching any path containing ".exe" that either ends there or
        // continues with '/', so "file.exe" and "file.exe/x" both match; this run prints
        // matches=true.
        Pattern p = Pattern.compile("(?i).*\\Q.exe\\E($|/.*)");
        String test = "file.exe";
        boolean matches = p.matcher(test).matches();
        System.out.println("matches=" + matches);
    }
}
