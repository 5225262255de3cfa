/*
 * Combines a PathSet of chosen paths with user and system exclude pattern lists to classify a path
 * as selected, not selected, or excluded. Each query is reduced to the compare form from Path (a
 * trailing slash for directories) and passed to getSelectedCode. That method checks system
 * excludes first, then user excludes, then PathSet membership, so an exclusion always beats a
 * selection. The constructor holds the three collaborators by reference, and the rules only read
 * them.
 */
package com.renrilin.io.path;

import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This is the a class that manages user selected paths, default excluded paths, and user excluded paths. It doesn't
 * matter who sets either in this class, as well as getters, we just check what is set here.
 */
public class PathSelectionRules {
    
    private static final Logger log = Logger.getLogger(PathSelectionRules.class.getName());
    
    /**
     * Path selection constant for a path that is selected. 
     */
    public static final int SELECTED = 0;
    
    /**
     * Path not selected, and not excluded.
     */
    public static final int NOT_SELECTED = 1;
    
    /**
     * Not selected because it's on the user defind exclude list.
     */
    public static final int NOT_SELECTABLE_USER_EXCLUDE = 2;
    
    /**
     * Not selected because it's on the system exclude list.
     */
    public static final int NOT_SELECTABLE_SYSTEM_EXCLUDE = 3;
    
    /**
     * Answers membership and parent-of-path-set queries on compare-form paths.
     */
    private final PathSet pathSet;
    /**
     * Patterns tested after the system list; a match yields NOT_SELECTABLE_USER_EXCLUDE.
     */
    private final PatternList userExcludes;
    /**
     * Patterns tested first; a match yields NOT_SELECTABLE_SYSTEM_EXCLUDE.
     */
    private final PatternList systemExcludes;
    
    /**
     * The selection states as an enum, in the order of the int codes above (ordinal == code): a user exclusion is
     * shown to the user, a system exclusion is hidden.
     */
    public static enum SelectedCode {
        SELECTED, NOT_SELECTED, EXCLUDED_VISIBLE, EXCLUDED_HIDDEN;
    }

    public PathSelectionRules(PathSet pathSet, PatternList userExcludes, PatternList systemExcludes) {
        this.pathSet = pathSet;
        this.userExcludes = userExcludes;
        this.systemExcludes = systemExcludes;
    }

    /**
     * Is this path within the current path set.  Ie this could return true or false no matter if the path is selected.
     * @param path
     * @return
     */
    public boolean isWithinPathSet(Path path) {
        // Consults only pathSet, so an excluded path inside the set still returns true.
        boolean selected = pathSet.isSelected(path.getComparePath());
        return selected;
    }
    
    /**
     * Determine if this path is an excluded path - removed any concept of nesting.
     * @param path
     * @return whether path is an excluded path.
     */
    public boolean isExcluded(Path path) {
        String comparePath = path.getComparePath();
        if (systemExcludes.match(comparePath))
            return true;
        if (userExcludes.match(comparePath))
            return true;
        return false;
    }

    public boolean isSelected(File file) {
        // Building the Path takes the directory flag from FileUtility.isDirectory.
        return SELECTED == getSelectedCode(file);
    }
    
    public boolean isSelected(Path path) {
        return SELECTED == getSelectedCode(path);
    }
    
    public boolean isSelected(String path, boolean directory) {
        // The caller supplies the directory flag, so a directory "/a" is matched as "/a/".
        return SELECTED == getSelectedCode(Path.getComparePath(path, directory));
    }
    
    /**
     * Determine if this path is selected or is a parent of the path set.
     * @param path
     * @return
     */
    public boolean isSelectedOrParent(Path path) {
        return isSelectedOrParent(path.getComparePath(), path.isDirectory());
    }
    
    public boolean isSelectedOrParent(String path, boolean directory) {
        // The second clause consults only pathSet, so an excluded directory that pathSet reports
        // as a parent of the path set still returns true.
        return isSelected(path, directory) || pathSet.isParentOfPathSet(path, directory);
    }
    
    public int getSelectedCode(File file) {
        return getSelectedCode(new Path(file));
    }
    
    public int getSelectedCode(Path path) {
        return getSelectedCode(path.getComparePath());
    }
    
    /**
     * Determines if this path is selected, not selected, or not selectable.
     * @param comparePath
     * @return 
     */
    private int getSelectedCode(String comparePath) {
        // The order decides overlaps: a path matching both lists returns
        // NOT_SELECTABLE_SYSTEM_EXCLUDE, never the user code.
        if (systemExcludes.match(comparePath))
            return NOT_SELECTABLE_SYSTEM_EXCLUDE;

        if (userExcludes.match(comparePath))
            return NOT_SELECTABLE_USER_EXCLUDE;

        // Reached only when neither list matches, so SELECTED means inside the path set and not
        // excluded.
        boolean selected = pathSet.isSelected(comparePath);
        return selected ? SELECTED : NOT_SELECTED;
    }

    /**
     * Return the top level paths in the path set.
     * @return top level paths
     */
    public Collection<Path> getTopLevelPaths() {
        return pathSet.getTopLevelPaths();
    }
    
    /**
     * Returns all the selected paths in this pathset.
     * @return
     */
    public Collection<Path> getAllSelectedPaths() {
        return pathSet.getAllSelectedPaths();
    }
    
    /**
     * Is this path set empty.
     */
    public boolean isEmpty() {
        return pathSet.isEmpty();
    }
    
    /**
     * Returns all the excludes.
     */
    public IPatternList getAllExcludes() {
        // A new list on every call, holding the user patterns followed by the system patterns;
        // changes to it leave the rules' own lists alone.
        IPatternList all = new PatternList();
        all.addPatterns(userExcludes);
        all.addPatterns(systemExcludes);
        return all;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("PathSelectionRules[");
        buffer.append("pathSet = ").append(pathSet);
        buffer.append(", userExcludes = ").append(userExcludes);
        
        // System excludes are printed only when FINER logging is enabled.
        if (log.isLoggable(Level.FINER))
            buffer.append(", systemExcludes = ").append(systemExcludes);
        buffer.append("]");
        return buffer.toString();
    }
    
    public static void main(String[] args) {
        // Case-insensitive test for a name ending in ".exe" or a path below one; for "file.exe" it
        // prints matches=true.
        Pattern p = Pattern.compile("(?i).*\\Q.exe\\E($|/.*)");
        String test = "file.exe";
        boolean matches = p.matcher(test).matches();
        System.out.println("matches=" + matches);
    }
}
