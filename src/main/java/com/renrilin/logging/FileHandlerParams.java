/*
 * A serializable bean of FileHandler settings with value equality. It defaults to one file,
 * appending, and level ALL.
 */
package com.renrilin.logging;

import java.io.Serializable;
import java.util.logging.Level;

/**
 * The settings of a java.util.logging.FileHandler: file pattern, size limit, file count, append
 * mode and the level it logs.
 */
public class FileHandlerParams implements Serializable {

    private static final long serialVersionUID = -3716502470434931264L;

    private String pattern;
    /**
     * Starts at 0, which FileHandler treats as no size limit.
     */
    private int limit;
    private int count = 1;
    private boolean append = true;
    private Level level = Level.ALL;

    public FileHandlerParams() {
    }

    /**
     * The level is left at its default ALL.
     */
    public FileHandlerParams(String pattern, int limit, int count, boolean append) {
        this.pattern = pattern;
        this.limit = limit;
        this.count = count;
        this.append = append;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileHandlerParams)) {
            return false;
        }
        FileHandlerParams p = (FileHandlerParams) o;
        // Compares all five fields, treating two null patterns or two null levels as equal.
        return (pattern == null ? p.pattern == null : pattern.equals(p.pattern)) && limit == p.limit
                && count == p.count && append == p.append
                && (level == null ? p.level == null : level.equals(p.level));
    }

    @Override
    public int hashCode() {
        // Leaves out append and level; equal objects still hash alike. Example: null pattern,
        // limit 2, count 3 gives 0*31 + 14 + 3 = 17.
        return (pattern == null ? 0 : pattern.hashCode()) * 31 + limit * 7 + count;
    }

    @Override
    public String toString() {
        return "FileHandlerParams[pattern=" + pattern + ", limit=" + limit + ", count=" + count + ", append="
                + append + ", level=" + level + "]";
    }
}
