/*
 * Wraps JAXP parsing and serialising around an IXmlTransformer and offers the element helpers that
 * transformers use. fromXml parses a file or stream into a Document and passes the Document itself
 * to the transformer as the parent node; toXml makes an empty Document, lets the transformer
 * append under it, then serialises it as indented UTF-8. Values are always written as attributes
 * but are read from an attribute or from a child element's text, and the typed getters and setters
 * sit on get and set. The only shared state is the internalFactory switch, which picks the JAXP
 * factories for every later call.
 */
package com.renrilin.xml;

import com.renrilin.utils.Os;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes XML documents through an IXmlTransformer, and gets and sets the values of
 * elements. Values are written as attributes of their element; a value is read from the attribute
 * of that name or, failing that, from the text of a child element of that name.
 */
public final class XmlTool {

    /**
     * A java.util.logging logger; log() writes at CONFIG level, so its line shows only when that
     * level is enabled.
     */
    private static final Logger log = Logger.getLogger(XmlTool.class.getName());

    /** The date form of dates written to XML. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** The attribute that marks an element whose value is null. */
    private static final String NULL_ATTR = "null";

    /** The attribute that names the Os of an element. */
    private static final String OS_ATTR = "os";

    /**
     * Volatile so a switch made on one thread is seen by factory calls on others; it is read each
     * time a factory is made and is never reset.
     */
    private static volatile boolean internalFactory = false;

    private XmlTool() {
    }

    /**
     * Uses the JDK's own parser and transformer from now on, whatever other XML libraries are on
     * the classpath.
     */
    public static void useInternalDocumentBuilderFactory() {
        internalFactory = true;
    }

    /**
     * Logs the XML parser and transformer in use.
     */
    public static void log() {
        try {
            log.config("XML DocumentBuilderFactory=" + newDocumentBuilderFactory().getClass().getName()
                    + ", TransformerFactory=" + newTransformerFactory().getClass().getName());
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to log XML factories, " + e, e);
        }
    }

    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        // newDefaultInstance returns the JDK's built-in implementation, while newInstance follows
        // the standard JAXP lookup and may pick another library from the classpath.
        return internalFactory ? DocumentBuilderFactory.newDefaultInstance() : DocumentBuilderFactory.newInstance();
    }

    private static TransformerFactory newTransformerFactory() {
        return internalFactory ? TransformerFactory.newDefaultInstance() : TransformerFactory.newInstance();
    }

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        return newDocumentBuilderFactory().newDocumentBuilder();
    }

    // ============================================================
    // documents

    /**
     * Parses the file and hands the document to the transformer; returns what the transformer
     * returns.
     */
    public static Object fromXml(File file, Object target, IXmlTransformer transformer) throws Exception {
        // The stream is closed in finally, even when parsing or the transformer throws.
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return fromXml(in, target, transformer);
        } finally {
            in.close();
        }
    }

    public static Object fromXml(InputStream in, Object target, IXmlTransformer transformer) throws Exception {
        Document doc = newDocumentBuilder().parse(in);
        // The Document itself is passed as the parent node, so a transformer looks for its root
        // element among the document's children.
        return transformer.fromXml(target, doc);
    }

    /**
     * Writes the object through the transformer into the file, creating its folder if needed.
     */
    public static void toXml(File file, Object source, IXmlTransformer transformer) throws Exception {
        // getAbsoluteFile gives a relative name such as "a.xml" a real parent folder; if mkdirs
        // fails, opening the file below throws.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            toXml(out, source, transformer);
        } finally {
            out.close();
        }
    }

    public static void toXml(OutputStream out, Object source, IXmlTransformer transformer) throws Exception {
        Document doc = newDocumentBuilder().newDocument();
        // The Document is both target and parent, so whatever the transformer appends first
        // becomes the root element.
        transformer.toXml(source, doc, doc);
        Transformer t = newTransformerFactory().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets the indent width to 2 spaces for transformers that recognise this key; INDENT alone
        // does not fix a width.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        t.transform(new DOMSource(doc), new StreamResult(out));
        // The stream is flushed but left open; the caller owns it, and the File overload closes
        // its own.
        out.flush();
    }

    // ============================================================
    // elements

    /**
     * Creates an element that is not yet part of the tree.
     */
    public static Element create(Document doc, String name) {
        return doc.createElement(name);
    }

    /**
     * Creates an element and appends it to the parent.
     */
    public static Element add(Document doc, Node parent, String name) {
        Element e = doc.createElement(name);
        parent.appendChild(e);
        return e;
    }

    public static void append(Node parent, Node child) {
        parent.appendChild(child);
    }

    /**
     * Returns the first child element of the given name, or null.
     */
    public static Element getElement(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // Only direct children are searched; text, comments and deeper elements are passed
            // over, and names compare case-sensitively.
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns every element of the given name below the parent, at any depth, in document order.
     */
    public static Element[] getElements(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        if (parent != null) {
            // getElementsByTagName walks every descendant, so an element of the same name nested
            // inside a match is returned as well.
            NodeList nodes = parent.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                list.add((Element) nodes.item(i));
            }
        }
        // Returns an empty array, not null, when the parent is null or nothing matches.
        return list.toArray(new Element[list.size()]);
    }

    // ============================================================
    // values

    /**
     * Returns the value of the given name, or null if the element has none.
     */
    public static String get(Element e, String name) {
        if (e == null) {
            return null;
        }
        // The attribute takes precedence: for <p key="a"><key>b</key></p> the result is "a".
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        Element child = getElement(e, name);
        if (child != null) {
            // getTextContent joins the text of all descendants, and an empty child gives "" rather
            // than null.
            return child.getTextContent();
        }
        return null;
    }

    /**
     * Sets the value; a null value removes it.
     */
    public static void set(Element e, String name, String value) {
        if (value == null) {
            // Removing the attribute instead of writing an empty string keeps null apart from ""
            // when read back through get.
            e.removeAttribute(name);
        } else {
            e.setAttribute(name, value);
        }
    }

    public static boolean getBoolean(Element e, String name) {
        // parseBoolean is true only for "true" in any letter case; a missing value or any other
        // text gives false.
        return Boolean.parseBoolean(trim(get(e, name)));
    }

    public static void setBoolean(Element e, String name, boolean value) {
        set(e, name, Boolean.toString(value));
    }

    /**
     * Returns 0 when the value is missing.
     */
    public static int getInt(Element e, String name) {
        Integer value = getIntOptional(e, name);
        // A missing value and a written 0 both give 0; getIntOptional tells them apart.
        return value != null ? value.intValue() : 0;
    }

    public static Integer getIntOptional(Element e, String name) {
        String value = trim(get(e, name));
        // Blank counts as missing; text that isn't an integer makes Integer.valueOf throw
        // NumberFormatException.
        return (value == null || value.length() == 0) ? null : Integer.valueOf(value);
    }

    public static void setInt(Element e, String name, int value) {
        set(e, name, Integer.toString(value));
    }

    /**
     * Returns 0 when the value is missing.
     */
    public static long getLong(Element e, String name) {
        Long value = getLongOptional(e, name);
        return value != null ? value.longValue() : 0L;
    }

    public static Long getLongOptional(Element e, String name) {
        String value = trim(get(e, name));
        // Same rules as getIntOptional, using Long.valueOf.
        return (value == null || value.length() == 0) ? null : Long.valueOf(value);
    }

    public static void setLong(Element e, String name, long value) {
        set(e, name, Long.toString(value));
    }

    public static void setDate(Element e, String name, Date date) {
        set(e, name, date == null ? null : toDateXml(date));
    }

    public static String toDateXml(Date date) {
        // Makes a new SimpleDateFormat on each call because that class is not thread-safe; the Z
        // pattern writes the default time zone as an offset such as +0100.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static Date fromDateXml(String text) throws ParseException {
        // The text must not be null; text that does not start in DATE_FORMAT throws
        // ParseException.
        return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
    }

    /**
     * Marks the element as holding a null value.
     */
    public static void setNull(Element e) {
        // isNull reads this mark back; the element's other attributes are left as they are.
        e.setAttribute(NULL_ATTR, "true");
    }

    public static boolean isNull(Element e) {
        // getAttribute returns an empty string for a missing attribute, so an unmarked element is
        // not null.
        return "true".equals(e.getAttribute(NULL_ATTR));
    }

    // ============================================================
    // Os

    /**
     * The name under which the Os is written in XML, or null for none.
     */
    public static String getOsString(Os os) {
        // The enum constant's name, such as Linux, is what toOs matches when reading.
        return os == null ? null : os.name();
    }

    /**
     * Returns the Os of the element: its os value, else the Os its parent element is named after,
     * else null (for all operating systems).
     */
    public static Os getOs(Element e) {
        // An element without an os value inside <Linux> gets Os.Linux; only the direct parent is
        // checked, not further ancestors.
        Os os = toOs(get(e, OS_ATTR));
        // The instanceof check skips the Document node, whose name can never be an Os.
        if (os == null && e.getParentNode() instanceof Element) {
            os = toOs(e.getParentNode().getNodeName());
        }
        return os;
    }

    private static Os toOs(String name) {
        if (name != null) {
            for (Os os : Os.values()) {
                // Matching is exact in case after trimming, so "linux" gives null.
                if (os.name().equals(name.trim())) {
                    return os;
                }
            }
        }
        return null;
    }

    // ============================================================
    // fields with their own transformer

    public static boolean hasCustomTransformer(Field field) {
        return field.isAnnotationPresent(XmlTransformer.class);
    }

    private static IXmlTransformer getCustomTransformer(Field field) throws Exception {
        // A new transformer is built on every call through its no-argument constructor, so none
        // keeps state between fields; getAnnotation gives null on a field without the annotation,
        // so hasCustomTransformer is the check to run first.
        return field.getAnnotation(XmlTransformer.class).value().getDeclaredConstructor().newInstance();
    }

    /**
     * Writes the value under the element with the transformer named by the field's annotation.
     */
    public static void transformFieldToXml(Document doc, Field field, Element e, Object value) throws Exception {
        getCustomTransformer(field).toXml(value, doc, e);
    }

    /**
     * Reads the value from the element with the transformer named by the field's annotation.
     */
    public static Object transformFieldFromXml(Field field, Element e, Object currentValue) throws Exception {
        // The field's current value is passed as the target, so the transformer may fill it in
        // place.
        return getCustomTransformer(field).fromXml(currentValue, e);
    }

    private static String trim(String s) {
        // Trims while keeping null, so the getters can tell a missing value from a present one.
        return s == null ? null : s.trim();
    }
}
