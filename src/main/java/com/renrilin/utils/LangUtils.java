package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;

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
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Static helpers for strings, collections, arrays, number parsing and looking up implementation
 * classes through system properties. The private constructor keeps the class from being
 * instantiated.
 */
public class LangUtils {
    private static final Pattern WHITESPACE = Pattern.compile(".*\\s.*");
    private static final Pattern SLASHES = Pattern.compile(".*[\\/\\\\].*");

    private LangUtils() {}

    /**
     * Only a positive id counts as set, so null, 0 and negative ids all count as missing.
     */
    public static boolean hasKey(Integer id) {
        return id != null && id.intValue() > 0;
    }

    public static boolean hasValue(String str) {
        return length(str) > 0;
    }

    /**
     * Length after trimming, so a whitespace-only string counts as having no value and null gives
     * 0.
     */
    public static int length(String str) {
        return str != null ? str.trim().length() : 0;
    }

    /**
     * Drops everything up to the last '.'. A nested class keeps its outer name because '$' is not
     * a separator, e.g. "java.util.Map$Entry" gives "Map$Entry".
     */
    public static String getClassShortName(Class<?> cls) {
        String shortName = cls.getName();
        int index = shortName.lastIndexOf('.');
        if (index >= 0) {
            shortName = shortName.substring(index + 1);
        }

        return shortName;
    }

    public static Object getFactory(Class<?> factoryInterface, String defaultFactory) {
        Object factory = null;

        // Declared outside the try so the failure report can include the name that was looked up.
        String factoryName = null;

        try {
            String packageName = factoryInterface.getPackage().getName();
            // Only a leading "com.renrilin" is shortened, e.g. package com.renrilin.foo reads the
            // property "c42.foo.factory".
            String key = packageName.replaceAll("^com\\.code42", "c42") + ".factory";
            factoryName = SystemProperties.getOptional(key, defaultFactory);

            if (factoryName == null) {
                throw new Exception("No factory defined.");
            }

            Class<?> cls = Class.forName(factoryName);
            // The class needs a public no-arg constructor. Any failure, including a missing name,
            // is rethrown as DebugRuntimeException.
            factory = cls.newInstance();
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), new String[] {
                    "factoryInterface=" + getClassShortName(factoryInterface),
                    "factoryName=" + factoryName
            });
        }

        return factory;
    }

    /**
     * Stores the mapping under the "c42"-prefixed interface name for the whole JVM. getImplClass
     * checks the full interface name first, so a property under that name wins over this
     * registration.
     */
    public static void registerImpl(Class<?> interfacee, Class<?> impl) {
        String formBuilderKey = interfacee.getName().replaceAll("^com\\.code42", "c42");
        System.setProperty(formBuilderKey, impl.getName());
    }

    public static Object getImpl(Class<?> interfacee) {
        return getImpl(interfacee, null);
    }

    /**
     * Every call creates a new instance. Lookup and construction failures both surface as
     * DebugRuntimeException.
     */
    public static Object getImpl(Class<?> interfacee, String defaultImplName) {
        Object implObject = null;
        Class<?> implClass = getImplClass(interfacee.getName(), defaultImplName);

        try {
            implObject = implClass.newInstance();
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), new String[] {
                    "interface=" + interfacee,
                    "defaultImplName=" + defaultImplName,
                    "implName=" + implClass.getName()
            });
        }

        return implObject;
    }

    /**
     * defaultClass must be non-null because its name is read straight away.
     */
    public static Class<?> getImplClass(Class<?> interfacee, Class<?> defaultClass) {
        String interfaceName = interfacee.getName();
        return getImplClass(interfaceName, defaultClass.getName());
    }

    /**
     * Get an implementation class name.
     * 
     * This method takes a jvm system property name and a default class name.
     * If a system property is defined for propertyName then the class named
     * by that system property is returned.
     * If a system property is not defined for propertyName, then we check to
     * see if a system property name with the same name is defined in the c42 package.
     * If found, then that is used to find a class.  If this is also not found,
     * then the default class is returned.
     * 
     * @param propertyName a fully qualified package name, e.g., com.acme.MyInterface
     * @param defaultClassname the name of a class that implements the interface.
     * @return implementation class object
     */
    public static Class<?> getImplClass(String propertyName, String defaultClassname) {
        Class implClass = null;

        String implClassName = null;

        try {
            implClassName = SystemProperties.getOptional(propertyName);

            if (implClassName == null) {
                // Only names starting with "com.renrilin" change here. For any other name the same
                // key is read again, and the default applies only if it is still unset.
                String newPropertyName = propertyName.replaceAll("^com\\.code42", "c42");
                implClassName = SystemProperties.getOptional(newPropertyName, defaultClassname);
            }

            if (implClassName == null) {
                throw new Exception("No implementation class defined. Error- a default should have been provided.");
            }

            // Throwable is caught below so that linkage errors raised while loading or
            // initializing the class are reported the same way as a missing name.
            implClass = Class.forName(implClassName);
        } catch (Throwable t) {
            throw new DebugRuntimeException("Unable to find implementation class, " + t.getMessage(), new String[] {
                    "propertyName=" + propertyName,
                    "defaultClassname=" + defaultClassname,
                    "implClassname=" + implClassName
            });
        }

        return implClass;
    }

    /**
     * Nothing happens, and nothing is closed, if either stream is null. Both streams are closed
     * only after the copy completes; if a read or write throws, the exception passes through and
     * neither stream is closed here.
     */
    public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) { return; }

        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    public static String mapToString(Map map) {
        // Default layout, e.g. {a=1, b=2} gives "[ a=1, b=2 ]".
        return mapToString(map, "[ ", "=", ", ", " ]");
    }

    public static String mapToString(Map map, String prefix, String nameValueSeparator, String pairSeparator, String suffix) {
        StringBuilder buf = new StringBuilder(prefix);

        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            buf.append(String.valueOf(entry.getKey()));
            buf.append(nameValueSeparator);
            buf.append(String.valueOf(entry.getValue()));

            // The separator goes only between pairs, never after the last one.
            if (iter.hasNext()) {
                buf.append(pairSeparator);
            }
        }

        buf.append(suffix);

        return buf.toString();
    }

    /**
     * Returns null for a null input. A null element fails on unboxing, so elements must be
     * non-null.
     */
    public static int[] listOfIntegersToIntArray(Collection<Integer> integers) {
        if (integers == null) return null;

        int[] ints = new int[integers.size()];
        int i = 0;
        for (Integer integer : integers) {
            ints[i] = integer;
            i++;
        }

        return ints;
    }

    public static long[] listOfLongsToLongArray(List<Long> longs) {
        if (longs == null) return null;

        long[] longArray = new long[longs.size()];
        for (int i = 0; i < longArray.length; i++) {
            longArray[i] = longs.get(i);
        }

        return longArray;
    }

    public static boolean hasElements(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean hasElements(Map<?, ?> c) {
        return c != null && !c.isEmpty();
    }

    public static String toString(Collection<?> c) {
        return toString(c, ",");
    }

    public static String toString(Collection<?> c, String separator) {

        return toString(c, "", separator, "");
    }

    /**
     * Returns a string representation of the contents of a collection.
     * 
     * @param prefix ignored if null or empty, appended to the beginning of the string.
     * @param separator
     * @param suffix ignored if null or empty, appended to the end of the string.
     * @return null if c is null;
     */
    public static String toString(Collection<?> c, String prefix, String separator, String suffix) {
        // Null elements print as "null". A prefix or suffix that is blank after trimming is left
        // out, but the separator is used as given, e.g. ([1,2,3], "(", "; ", ")") gives "(1; 2;
        // 3)".
        if (c == null) return null;

        StringBuilder str = new StringBuilder();
        if (hasValue(prefix)) {
            str.append(prefix);
        }
        for (Iterator<?> iter = c.iterator(); iter.hasNext();) {
            Object o = iter.next();
            str.append(String.valueOf(o));

            if (iter.hasNext()) {
                str.append(separator);
            }
        }
        if (hasValue(suffix)) {
            str.append(suffix);
        }
        return str.toString();
    }

    /**
     * Splits on commas and skips blank pieces. Kept pieces are not trimmed, e.g. " a, ,b " adds "
     * a" and "b ". For blank input c is returned untouched; otherwise c must be non-null.
     */
    public static Collection<String> toCollection(String str, Collection<String> c) {
        if (!hasValue(str)) { return c; }

        String[] split = str.split("[,]");
        for (String s : split) {
            if (hasValue(s)) {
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

    public static boolean isUrl(String str) {
        return str != null && (str.startsWith("http://") || str.startsWith("https://") || str.startsWith("ftp://"));
    }

    public static int findLongestWord(String text) {
        return findLongestWord(text, "\\s");
    }

    /**
     * Returns the size of the longest word in a string.
     * 
     * @param text
     * @param regex
     * @return
     */
    public static int findLongestWord(String text, String regex) {
        int l = 0;

        if (text != null) {
            String[] s = text.split(regex);
            for (String element : s) {
                if (element.length() > l) {
                    l = element.length();
                }
            }
        }

        return l;
    }

    /**
     * Checks the 'value' against 'null' and returns 'defaultValue' if it is
     * 'null'.
     * If 'defaultValue' is 'null' then an empty 'String' object is returned.
     * If 'value' is not 'null' then it is itself returned.
     * 
     * @param value
     * @param defaultValue
     * @return value, defaultValue, or the empty string.
     */

    public static String nullCheck(String value, String defaultValue) {
        return value != null ? value : defaultValue != null ? defaultValue : "";
    }

    /**
     * Returns a String with the contents of the array enclosed in brackets [ ];
     * 
     * @param a integer array to print
     * @return String representation of the array
     */
    public static String toString(int[] a) {
        if (a == null) return null;
        StringBuilder buf = new StringBuilder("[");
        for (int element : a) {
            buf.append(element).append(", ");
        }
        // For an empty array the buffer is just "[" (length 1), so nothing is stripped and the
        // result is "[]". Otherwise the trailing ", " is removed, e.g. {1, 2} gives "[1, 2]".
        stripLast(buf, 2);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Returns a String with the contents of the array enclosed in brackets [ ];
     * 
     * @param a long array to print
     * @return String representation of the array
     */
    public static String toString(long[] a) {
        if (a == null) return null;
        StringBuilder buf = new StringBuilder("[");
        for (long element : a) {
            buf.append(element).append(", ");
        }
        stripLast(buf, 2);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Returns a String with the contents of the array enclosed in brackets [ ];
     * 
     * @param strArray string array to print
     * @return String representation of the array
     */
    public static String toString(String[] strArray) {

        if (strArray == null) return null;

        List<String> strList = Arrays.asList(strArray);

        // Gives the same shape as the primitive-array versions, e.g. {"a","b"} gives "[a, b]".
        return LangUtils.toString(strList, "[", ", ", "]");
    }

    /**
     * Returns a String with the contents of the array enclosed in brackets [ ]
     * and separated by a comma and a space
     * 
     * @param a double array to print
     * @return String representation of the array
     */
    public static String toString(double[] a) {
        if (a == null) { return null; }
        StringBuilder buf = new StringBuilder("[");
        for (double element : a) {
            buf.append(element).append(", ");
        }
        stripLast(buf, 2);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Does nothing when the buffer is shorter than numToStrip.
     */
    private static void stripLast(StringBuilder buf, int numToStrip) {
        int len = buf.length();
        if (len >= numToStrip) {
            buf.replace(len - numToStrip, len, "");
        }
    }

    /**
     * Dump the stack trace of a throwable to a string.
     *
     * @param t the thowable to dump
     * @return a String with the stack trace
     */
    public static String dumpStack(Throwable t) {
        // The trace is written and read back with the platform default charset.
        ByteArrayOutputStream baOut = new ByteArrayOutputStream(1024);
        PrintStream ps = new PrintStream(baOut);
        t.printStackTrace(ps);
        ps.flush();
        ps.close();

        return baOut.toString();
    }

    /**
     * Splits a line into parts delimited by DELIM. Anything within quotes is not
     * broken up and the quotes are stripped.
     * 
     * @param line string to split up
     * @return string array of broken up parts
     */
    public static String[] split(String line, char DELIM) {
        ArrayList<String> cmds = new ArrayList<String>();
        // StringTokenizer merges runs of delimiters, so empty fields never appear and spacing
        // inside a quoted run collapses to one DELIM. With ' ', `a "b c" d` gives ["a", "b c",
        // "d"].
        StringTokenizer st = new StringTokenizer(line, "" + DELIM);
        String combine = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();

            //If the token starts with a quote, then we start combining
            if (combine == null) {
                if (token.startsWith("\"")) {
                    combine = token.substring(1);
                }
            } else { //otherwise if we are in combine mode, then add the delimeter and the token to combine
                combine += DELIM + token;
            }

            //If combine is in effect and the token ends with a quote then it's time to
            //bundle the full token and turn off combine mode
            if (combine != null && combine.endsWith("\"")) {
                token = combine.substring(0, combine.length() - 1);
                combine = null;
            }

            //If combine mode is not in effect, then add the token to the cmds collection
            if (combine == null) {
                cmds.add(token);
            }
        }

        return (String[]) cmds.toArray(new String[cmds.size()]);
    }

    /**
     * Splits a String into delimited parts.  If the input is 
     * null, an empty list is returned.
     * 
     * @param src line to split up
     * @return a List of Strings
     */
    public static List<String> split(String src) {
        // Null input returns the shared immutable empty list; any other input returns a new
        // mutable ArrayList.
        if (src == null) { return Collections.EMPTY_LIST; }

        String delims = "[\\,\\;\\:]";
        // Splits on ',', ';' or ':'. String.split drops trailing empty parts but keeps inner ones,
        // so "a; b,,c:" gives ["a", "b", "", "c"].
        String[] components = src.split(delims);

        // Remove whitespace.
        for (int i = 0; i < components.length; i++) {
            components[i] = components[i].trim();
        }

        return new ArrayList<String>(Arrays.asList(components));
    }

    public static boolean hasElements(Object[] array) {
        return array != null && array.length > 0;
    }

    /**
     * Compares two comparable objects.  If both are non-null then the natural ordering is used for ranking.
     * If either is null then the comparison is as follows:
     * <ul>
     * <li>if both are null then they are equal
     * <li>if nullsHigh is true then any null comparable will be ranked 'higher' 
     * else any non-null comparable is ranked higher.
     * </ul>
     * @param c1
     * @param c2
     * @param nullsHigh if true null has a 'higher' value
     * 
     */
    public static int compare(Comparable c1, Comparable c2, boolean nullsHigh) {
        if (c1 == null) {
            return c2 == null ? 0 : nullsHigh ? 1 : -1;
        }
        if (c2 == null) { return nullsHigh ? -1 : 1; }
        return c1.compareTo(c2);
    }

    /**
     * Compares instead of subtracting, since v1 - v2 can overflow, e.g. Integer.MIN_VALUE - 1
     * wraps to a positive number.
     */
    public static int compare(int v1, int v2) {
        return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
    }

    public static int compare(long v1, long v2) {
        return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
    }

    public static boolean equals(Object o1, Object o2) {
        if (o1 == null) return o2 == null;
        if (o2 == null) return false;
        return o1.equals(o2);
    }

    /**
     * ints must be non-null, unlike in(String, String[]), which returns false for a null array.
     */
    public static boolean in(int searchTerm, int[] ints) {
        boolean result = false;
        for (int element : ints) {
            if (searchTerm == element) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removes all trailing digits from a string, afterwards
     * the string will not end in any digits (if it ended in digits prior
     * to calling this method).
     * 
     * @param src
     * @return
     */
    public static String removeTrailingDigits(String src) {
        // "abc123" gives "abc" and "123" gives "". src must be non-null.
        if (src.matches(".*\\d+")) {
            src = src.replaceAll("\\d+$", "");
        }
        return src;
    }

    /**
     * Case-insensitive match. A null searchTerm matches only a null element, and a null array
     * gives false.
     */
    public static boolean in(String searchTerm, String[] strings) {
        boolean result = false;
        if (strings == null) { return result; }
        for (String element : strings) {
            //Cover corner case if the searching for null and null in a member of the array:
            if (element == null && searchTerm == null) {
                result = true;
                break;
            } else if (element != null && element.equalsIgnoreCase(searchTerm)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Checks if the provided string has any whitespace.
     * 
     * @param src
     * @return
     */
    public static boolean hasWhitespace(String src) {
        boolean result = false;
        if (src != null && WHITESPACE.matcher(src).matches()) {
            result = true;
        }
        return result;
    }

    /**
     * Checks if the provided string has any slashes ('/' or '\') in it.
     * 
     * @param src
     * @return
     */
    public static boolean hasSlashes(String src) {
        boolean result = false;
        if (src != null && SLASHES.matcher(src).matches()) {
            result = true;
        }
        return result;
    }

    /**
     * Replace all instances of from 'original' with 'replacement' that match 'regex'.
     * The match is done with case insensitivity.
     * 
     * @param original
     * @param regex
     * @param replacement
     * @return
     */
    public static String replaceAllIgnoreCase(String original, String regex, String replacement) {
        // The regex is compiled on every call. In the replacement, '$' and '\' have special
        // meaning (group references and escapes), so literal ones must be escaped.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(original).replaceAll(replacement);
    }

    /**
     * Blank input gives null. Otherwise only "true" in any case gives TRUE; anything else,
     * including " true" with spaces, gives FALSE.
     */
    public static Boolean booleanValueOf(String s) {
        if (!hasValue(s)) return null;

        return Boolean.valueOf(s);
    }

    /**
     * Null, surrounding spaces or out-of-range input all give null, e.g. "9223372036854775808"
     * gives null.
     */
    public static Long longValueOf(String s) {
        Long l = null;

        try {
            l = Long.valueOf(s);
        } catch (NumberFormatException e) {
            // Don't panic.
        }

        return l;
    }

    /**
     * Gives null instead of throwing, e.g. "2147483648" gives null.
     */
    public static Integer integerValueOf(String s) {
        Integer i = null;

        try {
            i = Integer.valueOf(s);
        } catch (NumberFormatException e) {
            // Don't panic.
        }

        return i;
    }

    /**
     * Returns the first non-null argument, or null when all are null or none are passed.
     */
    public static Object coalesce(Object... values) {
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    public static String coalesceStrings(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    public static Integer coalesceIntegers(Integer... values) {
        for (Integer value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    public static Long coalesceLongs(Long... values) {
        for (Long value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Tests whether a string is a valid IP Address
     * @param ipAddress IP Address to validate
     * @return true if valid false if invalid
     */
    public static boolean isValidIPAddress(String ipAddress) {
        if (ipAddress == null) { return false; }

        String[] octets = ipAddress.split("\\.");
        // Needs exactly four dot-separated parts. An empty inner part, as in "1..2.3", fails to
        // parse.
        if (octets.length != 4) { return false; }

        for (String s : octets) {
            int i = 0;

            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return false;
            }
            if ((i < 0) || (i > 255)) { return false; }
        }

        return true;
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

    /**
     * Bounds the value to be with in the bounds of min & max
     * @return the value is it falls in range, min if value < min, or max if value > max
     */
    public static int boundValue(int value, int min, int max){
        return boundMax(boundMin(value, min), max);
    }
}
