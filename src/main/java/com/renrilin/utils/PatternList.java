package com.renrilin.utils;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of patterns that can be matched against.
 */
public class PatternList implements Serializable, Cloneable, IPatternList {

    /**
     * Kept fixed because clone() copies through serialization; changing it breaks reading
     * instances serialized under the current value.
     */
    static final long serialVersionUID = -4826794014954534742L;
    /**
     * escape(), isEscaped() and unescape() all rely on this exact text. Changing it stops
     * previously escaped patterns from being recognised or unescaped.
     */
    private static final String ESCAPE_PREFIX = "(?i).*";
    private static final String ESCAPE_SUFFIX = "($|/.*)";

    // key = String regex; value = Pattern
    private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();

    /**
     * This is a regex passed to String.split, so by default every comma, semicolon or space
     * separates two patterns.
     */
    private String delimiter = "[,; ]";
    private DeltaList<String> deltas;

    // Note: Matchers aren't thread-safe:
    private transient Matcher[] matchers; // when null, recompile the patterns

    /**
     * Constructor.
     */
    public PatternList() {
        // intentionally empty
    }

    /**
     * Constructor.
     */
    public PatternList(final String patternList) {
        setPatterns(patternList);
    }

    /**
     * Constructor.
     */
    public PatternList(final String patternList, final String delimiter) {
        this.delimiter = delimiter;
        setPatterns(patternList);
    }

    /**
     * @see Object#clone()
     */
    @Override
    public Object clone() {
        try {
            // This is a deep copy through serialization. matchers is transient, so the copy starts
            // with null matchers and rebuilds them on its first match().
            return Serializer.copy(this);
        }
        catch (Throwable e) {
            throw new RuntimeException("Unable to clone PatternList.", e);
        }
    }

    /**
     * Clears the patterns.
     */
    public synchronized void clear() {
        patterns.clear();
        matchers = null; // this will force a re-compile next match()
    }

    /**
     * Formatting:
     * 
     * 1) Split based on configured delimiter (defaults to [,; ])<br>
     * 2) Each part is trimmed and added as a pattern<br>
     */
    public synchronized void setPatterns(final String patternList) {
        // Adds to the existing patterns and never clears them. A null patternList throws
        // NullPointerException. An invalid element throws from Pattern.compile, and any elements
        // before it stay added. Splitting "a, b" on the default delimiter gives "a", "" and "b",
        // so an empty regex is added, and it matches only the empty string.
        String[] patterns = patternList.split(this.delimiter);
        for (String element : patterns) {
            String pattern = element.trim();
            addPattern(pattern);
        }
    }

    /**
     * Gets a list of all the <code>String</code> patterns.
     */
    public synchronized List<String> getPatternStrings() {
        // Returns a copy in insertion order, so callers may change it without touching this list.
        return new ArrayList<String>(this.patterns.keySet());
    }

    /**
     * Gets a list of all the <code>Pattern</code>s.
     */
    public synchronized List<Pattern> getPatterns() {
        return new ArrayList<Pattern>(this.patterns.values());
    }

    /**
     * Adds a pattern that will be matched against.
     */
    public synchronized void addPattern(final String regex) {
        addPattern(Pattern.compile(regex));
    }

    private synchronized void addPattern(final Pattern pattern) {
        // Keyed by source text, so adding the same regex again replaces the Pattern but keeps its
        // original position in the LinkedHashMap.
        this.patterns.put(pattern.pattern(), pattern);
        matchers = null; // this will force a re-compile next match()
    }

    /**
     * Adds a set of <code>Pattern</code>s to this list.
     */
    public synchronized void addPatterns(final IPatternList another) {
        // Reuses the other list's compiled Patterns as they are, flags included, so nothing is
        // recompiled here.
        for (Pattern pattern : another.getPatterns()) {
            addPattern(pattern);
        }
    }

    /**
     * Removes a specific pattern from the list, if it exists.
     */
    public synchronized void removePattern(final String regex) {
        // Removal is by exact source string. If the regex is absent, nothing is removed, but the
        // matchers are still rebuilt on the next match.
        patterns.remove(regex);
        matchers = null; // this will force a re-compile next match()
    }

    /**
     * Determines if the given pattern is found in this list.
     */
    public synchronized boolean contains(final String pattern) {
        return this.patterns.containsKey(pattern);
    }

    /**
     * Gets the number of patterns.
     */
    public synchronized int size() {
        return this.patterns.size();
    }

    /**
     * Matches up to all patterns for an existence of a match.
     */
    public synchronized boolean match(final String str) {
        boolean match = false;

        // An empty list never matches anything, and no matchers are built for it.
        if (!this.patterns.isEmpty()) {
            // check for recompile
            if (matchers == null) {
                loadMatchers();
            }

            // check for matches
            Matcher[] m = matchers;
            for (Matcher element : m) {
                // matches() must cover the whole input, so a pattern needs leading and trailing .*
                // to match part of a name. For example, ".*\\.tmp" matches "a.tmp" but not
                // "a.TMP".
                if (element.reset(str).matches()) {
                    match = true;
                    break;
                }
            }
        }

        return match;
    }

    /**
     * Matches up to all patterns for an existence of a match. This match will be performed against the path
     * as well as the filename.
     */
    public synchronized boolean match(final File file) {
        boolean match = false;

        if (!this.patterns.isEmpty()) {
            // check for recompile
            if (matchers == null) {
                loadMatchers();
            }

            // The bare file name is tried first, then the full path. A pattern counts as a hit if
            // it matches either one completely.
            String path = FileUtility.fixSeparators(file.getPath());
            String name = file.getName();
            Matcher[] m = matchers;
            for (Matcher matcher : m) {
                if (matcher.reset(name).matches() || matcher.reset(path).matches()) {
                    match = true;
                    break;
                }
            }
        }

        return match;
    }

    /**
     * Callers must hold the object lock, because these Matchers are shared and reset on every
     * match. The empty input is a placeholder; match() resets each Matcher to the real string.
     */
    private void loadMatchers() {
        // parse all the patterns
        String dummy = "";
        this.matchers = new Matcher[this.patterns.size()];
        int i = 0;
        for (Pattern pattern : this.patterns.values()) {
            this.matchers[i] = pattern.matcher(dummy);
            ++i;
        }
    }

    /**
     * Gets the <code>DeltaList</code> for this set, if any.
     */
    public DeltaList<String> getDeltas() {
        return deltas;
    }

    /**
     * Sets the <code>DeltaList</code> for this set.
     */
    public void setDeltas(final DeltaList<String> deltas) {
        this.deltas = deltas;
    }

    /**
     * Additions hold every pattern of this list, not only the new ones. Removals hold the patterns
     * in other that this list lacks. For this {a,b} and other {b,c}: additions [a,b], removals
     * [c]. Merging that into other leaves exactly {a,b}.
     */
    public synchronized DeltaList<String> buildDeltaList(IPatternList other) {

        DeltaList<String> ud = new DeltaList<String>();
        ud.getAdditions().addAll(getPatternStrings());
        for (String pattern : other.getPatternStrings()) {
            if (!contains(pattern)) {
                ud.getRemovals().add(pattern);
            }
        }

        return ud;
    }

    /**
     * Additions are applied before removals, so a regex listed in both ends up removed. An invalid
     * regex among the additions throws and leaves the merge half applied.
     */
    public synchronized void merge(DeltaList<String> deltas) {
        List<String> additions = deltas.getAdditions();
        List<String> removals = deltas.getRemovals();

        for (String addition : additions) {
            addPattern(addition);
        }
        for (String removal : removals) {
            removePattern(removal);
        }
    }

    /**
     * Escape function.
     */
    public static String escape(final String unescaped) {
        // When LangUtils.hasValue is false, the input is returned unchanged. Otherwise, for
        // example, ".mp3" becomes "(?i).*\Q.mp3\E($|/.*)". That matches "A.MP3" and also
        // "x.mp3/sub/f" with any case and any subpath.
        if (!LangUtils.hasValue(unescaped)) {
            return unescaped;
        }

        // note: the \\Q <of pattern> \\E will protect all pattern characters; the prefix makes it case-insensitive
        // note: we always anchor to the end and add an optional match for subdirectories
        return ESCAPE_PREFIX + "\\Q" + unescaped + "\\E" + ESCAPE_SUFFIX;
    }

    /**
     * Determines if a value is escaped. Must match exactly what we do in the {@link #escape(String)}.
     */
    public static boolean isEscaped(final String exclude) {
        if (!LangUtils.hasValue(exclude)) {
            return false;
        }
        // Only the prefix and suffix are checked; the \Q...\E part is not.
        boolean escaped = exclude.startsWith(ESCAPE_PREFIX) && exclude.endsWith(ESCAPE_SUFFIX);
        return escaped;
    }

    /**
     * Unescape function.
     */
    public static String unescape(final String escaped) {
        // The prefix is 6 characters, and \Q plus \E add 4 more. Input of 10 characters or fewer
        // cannot hold a non-empty body, so it is returned as is.
        if (!LangUtils.hasValue(escaped) || escaped.length() <= ESCAPE_PREFIX.length() + 4) {
            return escaped; // nothing to do; return as is; also helps to lessen null checks
        }

        // The prefix is not verified, so check isEscaped() first. For "(?i).*\Qmp3\E($|/.*)"
        // (length 20), the body is substring(8, 20 - 9) = "mp3". Without the suffix, only the
        // 2-character \E is cut from the end.
        boolean hasSuffix = escaped.endsWith(ESCAPE_SUFFIX);

        // we should get: (?i).*\Q
        // -and-
        // ($|/.*)
        String unescaped = escaped.substring(ESCAPE_PREFIX.length() + 2, escaped.length()
            - (hasSuffix ? ESCAPE_SUFFIX.length() + 2 : 2));
        return unescaped;
    }

    /**
     * Strips invalid filename characters from a path or pattern.
     */
    public static String stripInvalidFilenameCharacters(final String path, final Os os) {
        if (!LangUtils.hasValue(path)) {
            return path;
        }

        String cleanPath = path;
        // On any other OS the path is returned unchanged.
        if (Os.Windows.equals(os)) {
            // only bother cleaning it if we're on windows, where there are more invalid characters
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < path.length(); ++i) {
                char c = path.charAt(i);
                if (FileUtility.isValidFilenameCharacter(c, os)) {
                    buf.append(c);
                }
            }
            cleanPath = buf.toString();
        }

        return cleanPath;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "" + this.patterns.values();
    }

    /**
     * Gets the checksum for this set.
     */
    public synchronized MD5Value getChecksum() {
        // Important to get a sorted set so we get the same checksum every time.
        Set<String> sorted = new TreeSet<String>(this.patterns.keySet());
        StringBuffer buffer = new StringBuffer();
        for (String s : sorted) {
            buffer.append(s);
        }
        // Sorting makes the same set of patterns give the same checksum, whatever order they were
        // added in.
        return new MD5Value(MD5.generateChecksum(buffer.toString()));
    }

    @Override
    public boolean equals(Object obj) {
        // Any IPatternList with the same pattern-string checksum is equal to this one. Order,
        // delimiter and deltas are ignored.
        if (obj instanceof IPatternList) {
            return this.getChecksum().equals(((IPatternList) obj).getChecksum());
        }
        return super.equals(obj);
    }

    @Override
    public synchronized int hashCode() {
        // Built from the same sorted text as getChecksum(), so equal lists give equal hash codes.
        Set<String> sorted = new TreeSet<String>(this.patterns.keySet());
        StringBuffer buffer = new StringBuffer();
        for (String s : sorted) {
            buffer.append(s);
        }
        return buffer.toString().hashCode();
    }

    /**
     * Manual check that prints match results and throws on the first escape/unescape mismatch.
     */
    public static void main(final String[] args) {
        IPatternList il = new PatternList();
        try {
            il.setPatterns(".*\\.tmp,.*\\.lnk,.*Country.*Archive.*");

            String name;
            name = "a.tmp";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "a.TMP";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/Archive/blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/blah/blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country\\Archive\\blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/Archive";
            System.out.println("Pattern " + name + " -> " + il.match(name));

            il.clear();
            il.addPattern(escape(".exe"));

            name = "something.exe";
            System.out.println("Pattern " + name + " -> " + il.match(name));

            testEscape(".mp3");
            testEscape("mp3");
            testEscape("mp3/");

            confirm(unescape(ESCAPE_PREFIX + "\\Q.hdd\\E"), ".hdd");
            confirm(unescape(ESCAPE_PREFIX + "\\Qmp3\\E"), "mp3");
            confirm(unescape(ESCAPE_PREFIX + "\\Qmp3/\\E"), "mp3/");

            confirm(unescape(ESCAPE_PREFIX + "\\Q.hdd\\E.*"), ".hdd");
            confirm(unescape(ESCAPE_PREFIX + "\\Qmp3\\E.*"), "mp3");
            confirm(unescape(ESCAPE_PREFIX + "\\Qmp3/\\E.*"), "mp3/");

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void testEscape(final String test) {
        String escaped = escape(test);
        String unescaped = unescape(escaped);
        confirm(unescaped, test);
    }

    private static void confirm(final String actual, final String expected) {
        if (!actual.equals(expected)) {
            throw new RuntimeException("Escape test FAILED for expected=" + expected + ",actual=" + actual);
        }
        System.out.println("Confirmed " + actual);
    }
}
