/*
 * An IExclusions that delegates every decision to an IPatternList's match on the file.
 */
package com.renrilin.io.exclusions;

import com.renrilin.io.IExclusions;
import com.renrilin.utils.IPatternList;

import java.io.File;

/**
 * Excludes the files that match a pattern list.
 */
public class PatternListExclusions implements IExclusions {

    private final IPatternList patternList;

    public PatternListExclusions(IPatternList patternList) {
        this.patternList = patternList;
    }

    public boolean isExcluded(File file) {
        // A null list or a null file excludes nothing, so a missing list leaves every file
        // included.
        return patternList != null && file != null && patternList.match(file);
    }

    @Override
    public String toString() {
        return "PatternListExclusions[" + patternList + "]";
    }
}
