package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.collect.Range;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.RandomUtils;

public class LangUtils {

    private static final Pattern NUMERIC = Pattern.compile("\\d+");

    /**
     * If a proto message to be logged exceeds this number when serialized, then log just the message name, not its contents.
     */
    @PropertyContainer
    static class Config {
        /**
         * Read on every call, so a change takes effect without a restart.
         */
        @Property(name="c42.lang.max.proto.size.in.bytes.for.logging.string", defaultValue = "25000", requiresRestart = false)
        @PropertyDescription("The cutoff for logging the contents of proto messages. Messages whose " +
                "serialized size in bytes is larger than this will just have their class name logged.")
        static final IntProperty MAX_MSG_SIZE_FOR_LOGGING = IntProperty.create();
    }

    /**
     * If a proto message should end up truncated, then we abbreviate its length to use this number.
     */
    private static final int PROTO_ABBREVIATE_CHAR_LENGTH = 512;

    private LangUtils() {}

    /**
     * Returns true if the Integer is not null and greater than 0
     */
    public static boolean hasKey(Integer id) {
        // Zero and negative values count as no key.
        return id != null && id.intValue() > 0;
    }

    @Deprecated
    public static boolean hasValue(String str) {
        return org.apache.commons.lang.StringUtils.isNotBlank(str);
    }

    /**
     * Performs a trim on the argument before length is called. Null string length 0
     * @param str The string to get the length of
     * @return The length of the string after trimming
     */
    public static int length(String str) {
        // Null and whitespace-only strings both give 0.
        return str != null?str.trim().length():0;
    }

    public static boolean isGuid(String guid) {
        if (guid == null) {
            return false;
        }
        String testGuid = guid.trim();
        // After trimming, only ASCII digits pass; signs, inner spaces and empty strings fail.
        if (!NUMERIC.matcher(testGuid).matches()) {
            return false;
        }
        try {
            // A run of digits too long for a long throws here and yields false. Any value that
            // parses is non-negative.
            return Long.valueOf(testGuid) >= 0;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        return NUMERIC.matcher(str).matches();
    }

    /**
     * Registers an implementation for an interface.  getImpl will return these implementations.
     */
    public static void registerImpl(Class<?> interfacee, Class<?> impl) {
        // Stores under the key getImplClass checks second: a leading "com.renrilin" becomes "c42",
        // so "com.renrilin.Foo" is stored as "c42.Foo".
        String regex = "^com\\.code42";
        String replace = "c42";
        String formBuilderKey = interfacee.getName().replaceAll("^com\\.code42", "c42");
        SystemProperties.setProperty(formBuilderKey, impl.getName());
    }

    /**
     * Can only be used for classes with a default ctor.
     */
    public static Object getImpl(Class<?> interfacee) {
        return getImpl(interfacee, null);
    }

    /**
     * Can only be used for classes with a default ctor.
     *
     * @param defaultImplName as a string so it can handle if it is not on the classpath
     */
    public static Object getImpl(Class<?> interfacee, String defaultImplName) {
        Object implObject = null;
        // With a null default, an unset property makes this throw DebugRuntimeException.
        Class<?> implClass = LangUtils.getImplClass(interfacee.getName(), defaultImplName);
        try {
            implObject = implClass.newInstance();
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), "interface=" + interfacee,
                    "defaultImplName=" + defaultImplName, "implName=" + implClass.getName());
        }

        return implObject;
    }

    /**
     * defaultClass must be non-null.
     */
    public static Class<?> getImplClass(Class<?> interfacee, Class<?> defaultClass) {
        String interfaceName = interfacee.getName();
        return getImplClass(interfaceName, defaultClass.getName());
    }

    // gets the implementation class specified in the system property
    public static Class<?> getImplClass(String propertyName, String defaultClassname) {
        Class<?> implClass = null;
        String implClassName = null;
        // Lookup order: the property under the full name, then under the shortened "c42" name,
        // then the given default. Any failure, including a class that cannot be loaded, is
        // rethrown as DebugRuntimeException.
        try {
            // check for a system property first
            implClassName = SystemProperties.getOptional(propertyName);
            if (implClassName == null) {
                String newPropertyName = propertyName.replaceAll("^com\\.code42", "c42");
                implClassName = SystemProperties.getOptional(newPropertyName, defaultClassname);
            }
            if (implClassName == null) {
                throw new Exception("No implementation class defined. Error- a default should have been provided.");
            }
            implClass = Class.forName(implClassName);
        } catch (Throwable t) {
            throw new DebugRuntimeException("Unable to find implementation class, " + t.getMessage(), "propertyName=" + propertyName,
                    "defaultClassname=" + defaultClassname, "implClassname=" + implClassName);
        }

        return implClass;
    }

    public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        // If either stream is null, nothing is read or closed.
        if (in == null || out == null) {
            return;
        }
        // read returns -1 only at end of stream; a zero-length read just loops again.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
        // Both streams are closed once the copy completes.
        in.close();
        out.close();
    }

    public static String toString(MatchResult mr) {
        StringBuilder str = new StringBuilder("MatchResult[");
        str.append("groupCount=").append(mr.groupCount());
        // Group 0 is the whole match, hence the inclusive bound. Unmatched groups print as null.
        for (int i = 0; i <= mr.groupCount(); i++) {
            str.append(", group(").append(i).append(")='").append(mr.group(i)).append("'");
        }
        return str.toString();
    }

// ================================================================================================
// METHODS for dealing with maps
    public static String toString(Map<?, ?> map) {
        return mapToString(map,"[ ","=",", "," ]");
    }

    public static String mapToString(Map<?, ?> map) {
        return mapToString(map,"[ ","=",", "," ]");
    }

    public static String toString(Map<?, ?> map, String prefix, String nameValueSeparator, String pairSeparator, String suffix) {
        return mapToString(map, prefix, nameValueSeparator, pairSeparator, suffix);
    }

    /**
     * Null keys and values print as "null". An empty map gives only prefix and suffix, e.g. "[  ]"
     * with the defaults.
     */
    public static String mapToString(Map<?, ?> map, String prefix, String nameValueSeparator, String pairSeparator, String suffix) {
        StringBuilder buf = new StringBuilder(prefix);
        for (Iterator<?> iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<?,?> entry = (Map.Entry<?,?>)iter.next();
            buf.append(String.valueOf(entry.getKey()));
            buf.append(nameValueSeparator);
            buf.append(String.valueOf(entry.getValue()));
            if (iter.hasNext()) {
                buf.append(pairSeparator);
            }
        }
        buf.append(suffix);
        return buf.toString();
    }

// ================================================================================================
// METHODS for converting between primitive types and object types

    public static int[] listOfIntegersToIntArray(Collection<Integer> integers) {
        if(integers == null) {
            return null;
        }
        // A null element throws on unboxing.
        int[] ints = new int[integers.size()];
        int i=0;
        for(Integer integer: integers) {
            ints[i] = integer.intValue();
            i++;
        }
        return ints;
    }

    public static long[] listOfLongsToLongArray(List<Long> longs) {
        if (longs == null) return null;
        long[] longArray = new long[longs.size()];
        int i = 0;
        for (Long l: longs) {
            longArray[i++] = l.longValue();
        }
        return longArray;
    }

// ================================================================================================
// METHODS for converting between collections and strings
    public static boolean hasElements(Collection<?> c) {
        return (c != null && ! c.isEmpty());
    }

    public static boolean hasNoElements(Collection<?> c) {
        return !hasElements(c);
    }

    public static boolean hasElements(Map<?, ?> c) {
        return (c != null && ! c.isEmpty());
    }

    public static String toString(Collection<?> c) {
        return toString(c, ",");
    }

    public static String toStringSingleQuoted(Collection<?> c) {
        return toString(c, "", ",", "", "'", "'");
    }

    public static String toString(Collection<?> c, String separator) {
        return toString(c, "", separator,"");
    }

    public static String toString(Collection<?> c, String separator, int maxValues) {
        return toString(c, "", separator,"", "", "", maxValues);
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix) {
        return toString(c, prefix, separator, suffix, "", "");
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix, String itemPrefix, String itemSuffix) {
        return toString(c, prefix, separator, suffix, itemPrefix, itemSuffix, -1);
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix, String itemPrefix, String itemSuffix, int maxValues) {
        // A null collection returns null. An empty one returns "" with no prefix or suffix.
        if(c == null) {
            return null;
        }

        if(c.isEmpty()) {
            return "";
        }

        StringBuilder str = new StringBuilder();
        // Blank prefix and suffix are skipped, but itemPrefix and itemSuffix are always added.
        if(hasValue(prefix)) {
            str.append(prefix);
        }
        int i=0;
        Object o;
        for(Iterator<?> iter = c.iterator(); iter.hasNext();) {
            // With five items and maxValues 2, i reaches 3 on the third pass, giving "a,b,...(3
            // more)". A maxValues of 0 or less shows every item.
            if(maxValues>0 && (i++ >= maxValues)) {
                str.append("...(").append(c.size()-i+1).append(" more)");
                break;
            }
            o = iter.next();
            str.append(itemPrefix).append(String.valueOf(o)).append(itemSuffix);
            if( iter.hasNext() ) {
                str.append(separator);
            }
        }

        if(hasValue(suffix)) {
            str.append(suffix);
        }

        return str.toString();
    }

    public static Collection<String> toCollection(String str, Collection<String> c) {
        if(!hasValue(str)) {
            return c;
        }
        // Pieces are not trimmed: " a, ,b" adds " a" and "b", dropping only blank pieces. Items go
        // into the caller's collection, which is also returned.
        String[] split = str.split("[,]");
        for(String s : split) {
            if(hasValue(s)) {
                c.add(s);
            }
        }
        return c;
    }

    public static List<String> toList(String str) {
        List<String> c = new ArrayList<String>();
        toCollection(str, c);
        return c;
    }

    public static Set<String> toStringSet(Set<? extends Enum<?>> enumSet) {
        Set<String> s = new LinkedHashSet<String>();
        for(Enum<?> e : enumSet) {
            s.add(e.name());
        }
        return s;
    }

// ================================================================================================
// METHODS for URL

    public static boolean isUrl(String str) {
        return (str != null
                && (str.startsWith("http://") || str.startsWith("https://") || str.startsWith("ftp://")));
    }

// ================================================================================================
// METHODS for converting between collections and strings
    public static String toString(String[] strArray, String prefix, String separator, String suffix) {
        if (strArray == null) return null;
        List<String> strList = Arrays.asList(strArray);
        return toString(strList, prefix, separator, suffix);
    }

// ================================================================================================
// METHODS for stack tracing
    public static String dumpStack(Throwable t) {
        ByteArrayOutputStream baOut = new ByteArrayOutputStream(1024);
        PrintStream ps = new PrintStream(baOut);
        t.printStackTrace(ps);
        ps.flush();
        ps.close();
        return baOut.toString();
    }
    
    public static String stackElementsToString(StackTraceElement[] elements) {
        return stackElementsToString(elements, "\t");
    }
    
    public static String stackElementsToString(StackTraceElement[] elements, String prepend) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : elements) {
            sb.append(prepend);
            sb.append(e).append("\n");
        }
        return sb.toString();
    }

// ================================================================================================
// METHODS for String Manipulation

    public static String[] split(String line, char DELIM) {
        return split(line, "" + DELIM);
    }

    /**
     * Every character of DELIM is a delimiter, and empty tokens vanish, so "a,,b" gives a and b.
     */
    public static String[] split(String line, String DELIM) {
        ArrayList<String> cmds=new ArrayList<String>();
        if(line==null) {
            return null;
        }
        // Tokens are trimmed. A token starting with a quote is joined to the following tokens by
        // the delimiter until one ends with a quote. Splitting a "b c" d on spaces gives a, b c
        // and d. Tokens after a quote that never closes are not returned.
        StringTokenizer tokenizer=new StringTokenizer(line, DELIM);
        String  token;
        String  combine=null;
        while(tokenizer.hasMoreTokens()) {
            token=tokenizer.nextToken().trim();
            if(combine==null) {
                if(token.startsWith("\"")) {
                    combine=token.substring(1);
                }
            } else {
                combine=combine + DELIM + token;
            }
            if( (combine!=null) && (combine.endsWith("\"")) ) {
                token=combine.substring(0, combine.length()-1);
                combine=null;
            }
            if( combine==null ) {
                cmds.add(token);
            }
        }
        return(cmds.toArray(new String[cmds.size()]));
    }

    /*
     * @param c
     * @param separator
     * @return c as a {@link String}
     *
     * Convenience method.
     */
    public static String join(Collection<String> c, String separator) {
        return toString(c, separator);
    }

    public static List<String> split(String src) {
        // Null gives an immutable empty list; otherwise a new mutable list is returned.
        if (src == null) {
            return Collections.emptyList();
        }
        // Splits on comma, semicolon or colon. Empty pieces in the middle stay and trailing ones
        // drop: "a,,b;" gives a, "", b.
        String components[] = src.split("[\\,\\;\\:]");
        for (int i=0; i<components.length; i++) {
            components[i] = components[i].trim();
        }
        return new ArrayList<String>(Arrays.asList(components));
    }

// ================================================================================================
// METHODS for object and String comparison
    
    public static boolean hasElements(Object[] array) {
        return (array != null && array.length > 0);
    }

    /**
     * It compares two objects. If exactly one is null then it returns either 1 or -1. This
     * allows nulls to be sorted in a specific location: either as the 'smallest' item
     * or the 'largest'.
     *
     * <p>If both objects are non-null then it uses compareTo().
     *
     * @param c1 first object to compare
     * @param c2 second object to compare
     * @param nullsHigh specifies whether null is sorted as 'smallest' or 'largest'
     *
     * @return {@link Comparable#compareTo(Object)}
     */
    public static <T extends Comparable<? super T>> int compare(T c1, T c2, boolean nullsHigh) {
        if( c1 == null ) {
            // With nullsHigh, a null sorts after every non-null value.
            return c2 == null ? 0 : (nullsHigh ? 1 : -1);
        }
        if( c2 == null ) {
            return nullsHigh ? -1 : 1;
        }
        return c1.compareTo(c2);
    }

    /**
     * comparison
     *
     * @param v1 first value
     * @param v2 second value
     * @return 0 if v1 == v2, -1 if v1&lt;v2 or 1 if v1&gt;v2
     */
    public static int compare(int v1, int v2) {
        return v1<v2?-1:(v1==v2?0:1);
    }

    /**
     * comparison
     *
     * @param v1 first value
     * @param v2 second value
     * @return 0 if v1 == v2, -1 if v1&lt;v2 or 1 if v1&gt;v2
     */
    public static int compare(long v1, long v2)
    {
        return v1<v2?-1:(v1==v2?0:1);
    }

    /**
     * comparison
     *
     * @param v1 first value
     * @param v2 second value
     * @return 0 if v1 == v2, -1 if v1==false or 1 if v1 == true
     */
    public static int compare(boolean v1, boolean v2)
    {
        return v1==v2?0:(v1?1:-1);
    }

    /**
     * Boolean compare, allows true to be placed first or last
     *
     * @param b1 first value
     * @param b2 second value
     * @param trueToEnd whether true should be considered highest
     */
    public static int compare(boolean b1, boolean b2, boolean trueToEnd)
    {
        if (b1==b2) {
            return 0;
        }

        // For b1 true and b2 false, this returns 1 when trueToEnd and -1 otherwise.
        int rvalue = -1;

        if (b1) {
            rvalue = 1;
        }

        if (!trueToEnd) {
            rvalue *= -1;
        }

        return rvalue;
    }

    /**
     * Null-safe equality check.
     * <p/>
     * Types should do the checking and handle nullity. IT SHOULD NOT BE DONE ALL THE TIME IN THE END APPS!
     *
     * @deprecated
     */
    @Deprecated
    public static boolean equals(Object o1, Object o2) {
        return (o1 == o2) ? true : (o1 == null ? false : o1.equals(o2));
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return (s1 == s2) ? true : (s1 == null ? false : s1.equalsIgnoreCase(s2));
    }

    /**
     * @param start starting at index
     * @return a list from the starting index to the end.
     */
    public static <T> List<T> slice(List<T> list, int start) {
        // start must not be negative. A new list is returned, so later changes to either list
        // don't reach the other.
        if (start >= list.size()) {
            return new ArrayList<T>(0);
        }
        return slice(list, start, list.size());
    }

    /**
     * @param start starting index
     * @param end ending index (non-inclusive).
     */
    public static <T> List<T> slice(List<T> list, int start, int end) {
        if (start >= list.size()) {
            return new ArrayList<T>(0);
        }
        // An end past the size is cut to the size. An end below start throws.
        end = Math.min(end, list.size());
        return new ArrayList<T>(list.subList(start, end));
    }


// ================================================================================================

    /**
     * Determines if the search term is "in" the array of ints listed after it
     */
    public static boolean in(int searchTerm, int... ints) {
        for(int i = 0; i < ints.length; i++ ) {
            if( searchTerm == ints[i] ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the search term is "in" the array of longs listed after it
     */
    public static boolean in(long searchTerm, long[] longs) {
        for(int i = 0; i < longs.length; i++ ) {
            if( searchTerm == longs[i] ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience method. Do not call if you're not up for the big conversion.
     */
    public static boolean in(String searchTerm, Enum<?>[] enums) {
        // Enum names are matched ignoring case.
        String[] strings = new String[enums.length];
        for(int i = 0; i < enums.length; i++ ) {
            strings[i] = enums[i].name();
        }
        return in(searchTerm, strings);
    }

    /**
     * Determines if the search term (first param) is "in" the array of strings listed after it
     * Use {@link #in(String[], String...)} if you want to search in an array of strings.
     */
    public static boolean in(String searchTerm, String... strings) {
        boolean result = false;

        if (strings == null || strings.length == 0) {
            // Nothing to look in
            return result;
        }

        // Matching ignores case, and a null term matches a null element.
        for(String element: strings) {
            if( element == null && searchTerm == null ) {
                result = true;
                break;
            }
            if((element != null) && element.equalsIgnoreCase(searchTerm)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @see #in(String, String...) where the array of items to match is a single string.
     */
    public static boolean in (String[] searchTerms, String... strings) {
        boolean in = false;
        // True as soon as any one term matches.
        for (String string: searchTerms) {
            if (in(string, strings)) {
                in = true;
                break;
            }
        }
        return in;
    }

// ================================================================================================
// REGEX METHODS

    public static String replaceAllIgnoreCase(String original, String regex, String replacement) {
        return Pattern.compile( regex, Pattern.CASE_INSENSITIVE ).matcher( original ).replaceAll(replacement);
    }

    public static Long longValueOf(String s) {
        Long tmp=null;
        try {
            // Null or malformed input yields null rather than throwing.
            tmp = Long.valueOf(s);
        } catch(NumberFormatException e) {
        }
        return tmp;
    }

    public static Integer integerValueOf(String s) {
        Integer tmp = null;
        try {
            // Null or malformed input, including values outside the int range, yields null.
            tmp = Integer.valueOf(s);
        } catch (NumberFormatException e) {
        }
        return tmp;
    }

    @SafeVarargs
    public static <T> T coalesce(final T... values) {
        // Returns the first non-null argument, or null if there is none.
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @SafeVarargs
    public static String coalesceNonBlank(final String... values) {
        for (final String value : values) {
            // Skips null, empty and whitespace-only strings.
            if (org.apache.commons.lang.StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    public static boolean isValidIPAddress(final String ipAddress) {
        if (ipAddress == null) {
            return false;
        }

        // Requires exactly four dot-separated parts, each an int from 0 to 255.
        String[] octets = ipAddress.split("\\.");
        if (octets.length != 4) {
            return false;
        }

        for (String s: octets) {
            int i;
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e ) {
                return false;
            }
            if (i < 0 || i > 255) {
                return false;
            }
        }
        return true;
    }

    public static void sleep(long millis) {
        try {
            // On interrupt, this returns early with the thread's interrupt status cleared.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // sleep interruptions are fine
        }
    }

    public static double boundMax(double value, double max){
        return value > max ? max : value;
    }

    public static double boundMin(double value, double min){
        return value < min ? min : value;
    }

    /**
     *
     * @param s a string that we will test for truthy-ness
     * @return true iff s is non-null: equals "on" or "yes" or matches any case of "true"
     */
    public static boolean truthy(String s){
        if(s == null){
            return false;
        }
        // "on", "yes" or "true" in any case is true. Everything else, including "1", is false.
        s = s.toLowerCase();
        if(s.equals("on") || s.equals("yes")){
            return true;
        }
        return Boolean.parseBoolean(s);
    }

    /**
     * Bounds the value to be with in the bounds of min & max
     * @param value value to test
     * @param min min of allowable range
     * @param max max of allowable range
     * @return the value is it falls in range, min if value < min, or max if value > max
     */
    public static double boundValue(double value, double min, double max){
        // min is applied before max, so when min exceeds max the result is max: boundValue(5, 10,
        // 3) gives 3.
        return boundMax(boundMin(value, min), max);
    }

    public static int boundMax(int value, int max){
        return value > max ? max : value;
    }

    public static int boundMin(int value, int min){
        return value < min ? min : value;
    }

    public static long boundMin(long value, long min) {
        return (value < min) ? min : value;
    }

    public static long boundMax(long value, long max) {
        return (value > max) ? max : value;
    }

    public static long boundValue(long value, long min, long max) {
        return boundMax(boundMin(value, min), max);
    }

    /**
     * Bounds the value to be with in the bounds of min & max
     * @param value value to test
     * @param min min of allowable range
     * @param max max of allowable range
     * @return the value is it falls in range, min if value < min, or max if value > max
     */
    public static int boundValue(int value, int min, int max){
        return boundMax(boundMin(value, min), max);
    }

    /**
     * Creates an inclusive range (i.e. lower <= range <= upper).
     *
     * If lower and upper been given in the wrong order, this produces a valid (but empty) range.
     */
    public static <E extends Comparable<? super E>> Range<E> toInclusiveRange(E lower, E upper) {
        // A null bound leaves that side unbounded.
        if (lower == null && upper == null) {
            return Range.all();
        }
        if (upper == null) {
            return Range.atLeast(lower);
        }
        if (lower == null) {
            return Range.atMost(upper);
        }
        if (lower.compareTo(upper) > 0) {
            // Range.closed() doesn't like when lower > upper, so we will construct an empty range instead.
            return Range.openClosed(lower, lower);
        }
        return Range.closed(lower, upper);
    }

    /**
     * Given a list, return one item in that list at random. If the list is null or empty,
     * this returns null
     *
     * @param src list of items, one of which returned by this method. Can be null.
     * @return one item from the list, or null.
     */
    public static <T> T selectFromList(List<T> src) {
        if(src==null || src.isEmpty()) {
            return null;
        }

        // Picks a uniform index from 0 to size - 1.
        return src.get(RandomUtils.nextInt(src.size()));
    }

    /**
     * Log a full message string unless it's longer than some reasonable max number of
     * characters. If it's too long, just snip off some trailing bits and put elipsis at end.
     */
    public static String getLoggableMessageString(String messageString) {
        // Strings over 1000 characters are cut to 1000, counting the trailing "...". Null returns
        // null.
        return org.apache.commons.lang.StringUtils.abbreviate(messageString, 1000);
    }

    /**
     * Log a full proto message (in String format) unless it's longer than some reasonable max number of
     * characters. If it's too long, just snip off some trailing bits and put elipsis at end. If its
     * serialized size is too large, only its class name is logged.
     */
    public static String getLoggableMessageString(Message message) {
        int serializedSize = message.getSerializedSize();
        // Size is checked before rendering, so an oversized message is never turned into text.
        if (serializedSize > Config.MAX_MSG_SIZE_FOR_LOGGING.getValue()) {
            return message.getClass().getName() + " [message too large to log; serializedSize=" + serializedSize + "]";
        }
        String msgStr = TextFormat.shortDebugString(message);
        // Cut to 512 characters, counting the trailing "...".
        msgStr = org.apache.commons.lang.StringUtils.abbreviate(msgStr, PROTO_ABBREVIATE_CHAR_LENGTH);
        return msgStr;
    }

    public static long nextNonNegativeRandomLong(Random random) {
        long r;
        do {
            r = random.nextLong();
        } while (r == Long.MIN_VALUE);
        return Math.abs(r);
    }
}
