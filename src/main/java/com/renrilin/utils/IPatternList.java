/*
 * The contract for a serializable list of regex patterns. It is edited directly or through add and
 * remove deltas, compared with another list to build such deltas, matched against strings and
 * files, and summarized by an MD5 checksum.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of regular expressions that names and paths are matched against.
 */
public interface IPatternList extends Serializable {

    void clear();

    void setPatterns(String patternList);

    List<String> getPatternStrings();

    List<Pattern> getPatterns();

    void addPattern(String regex);

    void addPatterns(IPatternList another);

    void removePattern(String regex);

    boolean contains(String pattern);

    int size();

    boolean match(String str);

    boolean match(File file);

    DeltaList<String> getDeltas();

    void setDeltas(DeltaList<String> deltas);

    DeltaList<String> buildDeltaList(IPatternList other);

    void merge(DeltaList<String> deltas);

    MD5Value getChecksum();
}
