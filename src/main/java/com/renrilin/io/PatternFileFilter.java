/*
 * A FileFilter that tests a file against one compiled regex. The setters return this for chaining,
 * and their flags are read on each accept call: directories can be refused outright, and the
 * absolute path is tried only when the name alone fails and nameOnly is off.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files matching a Java regex. By default either the file name or the absolute path may match;
 * {@link #nameOnly()} matches the name alone and {@link #filesOnly()} leaves out directories.
 */
public class PatternFileFilter implements FileFilter {

    private final Pattern pattern;
    private boolean nameOnly;
    private boolean filesOnly;

    public PatternFileFilter(String patternRegex) {
        this.pattern = Pattern.compile(patternRegex);
    }

    public PatternFileFilter nameOnly() {
        this.nameOnly = true;
        return this;
    }

    public PatternFileFilter filesOnly() {
        this.filesOnly = true;
        return this;
    }

    public boolean accept(File file) {
        // With filesOnly, a directory is refused before any match is tried, even if its name
        // matches.
        if (filesOnly && file.isDirectory()) {
            return false;
        }
        // matches requires the whole name to match, e.g. the pattern .*\.txt accepts notes.txt but
        // not notes.txt.bak.
        if (pattern.matcher(file.getName()).matches()) {
            return true;
        }
        // Matching the full absolute path lets a pattern select files by the folder that holds
        // them.
        return !nameOnly && pattern.matcher(file.getAbsolutePath()).matches();
    }

    @Override
    public String toString() {
        return "PatternFileFilter[" + pattern + ", nameOnly=" + nameOnly + ", filesOnly=" + filesOnly + "]";
    }
}
