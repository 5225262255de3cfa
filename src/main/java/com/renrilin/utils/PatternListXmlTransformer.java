/*
 * Converts pattern lists, including the OS-aware variant, to and from a DOM tree. Reading first
 * parses an optional deltas element. Outside publish mode, or when there are no deltas, it builds
 * a fresh list from the pattern elements and attaches the deltas. In publish mode with deltas, it
 * merges them into the list passed in and returns that same list. Writing emits the base patterns,
 * per-OS groups and a sibling deltas element with additions and removals laid out the same way.
 */
package com.renrilin.utils;

import com.renrilin.config.ConfigProperties;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PatternListXmlTransformer implements IXmlTransformerWithProperties {

    /** Class logger */
    private static final Logger log = Logger.getLogger(PatternListXmlTransformer.class.getName());

    /**
     * @inheritDoc
     */
    public Object fromXml(Object object, Node parent) throws Exception {
        // With null properties isPublishMode returns false, so this overload always builds a new
        // list from the XML and never merges.
        return fromXml(object, parent, null);
    }

    /**
     * @inheritDoc
     */
    public Object fromXml(Object object, Node parent, IXmlProperties properties) throws Exception {

        // The same flag picks both the concrete list type and the delta type; an object that is
        // not an IPatternList fails the cast with a ClassCastException.
        boolean osList = (object instanceof OsPatternList) ? true : false;
        IPatternList patternList = (IPatternList) object;
        // Deltas are parsed before branching because both branches use them; the result is null
        // when the parent has no deltas element.
        DeltaList<String> deltas = getDeltas((Element) parent, osList);
        boolean publishMode = isPublishMode(properties);

        // For example, a ConfigProperties in publish mode plus a deltas element takes the else
        // branch and mutates the caller's list; every other combination returns a new object.
        if (!publishMode || deltas == null) {
            // Non-publish scenario means apply all patterns from the returned XML.
            // Deltas do NOT apply for non-publish mode.

            // Create a new one to prevent the old sets from getting messed up
            patternList = (osList) ? new OsPatternList() : new PatternList();

            // Without a patternList element, the result is an empty list that still carries any
            // deltas.
            Element e = XmlTool.getElement((Element) parent, Xml.PATTERN_LIST);
            if (e != null) {
                Element[] patterns = XmlTool.getElements(e, Xml.PATTERN);
                for (Element patternElem : patterns) {

                    PatternFromXml p = patternFromXml(patternElem);
                    // Pattern elements with no regex are skipped.
                    if (p.regex == null) {
                        continue;
                    }

                    // PatternList.addPattern compiles the regex, so a bad one throws; it is logged
                    // and skipped, and the remaining patterns still load.
                    try {

                        // An OS tag only routes the pattern into an OS sublist for OsPatternList;
                        // for a plain list the OS is ignored and the pattern joins the base list.
                        if (osList && p.os != null) {
                            ((OsPatternList) patternList).addPattern(p.regex, p.os);
                        }
                        else {
                            patternList.addPattern(p.regex);
                        }
                    }
                    catch (Exception ex) {
                        log.log(Level.WARNING, "Exception adding pattern - regex=" + p.regex + ", " + ex, e);
                    }
                }
            }

            // Keeping the deltas on the list lets toXml write them back out.
            patternList.setDeltas(deltas);
        }
        else {
            // For publish, merge the returned deltas with the current list

            // using "patternList.merge" will trigger a re-compile
            patternList.merge(deltas);
        }

        return patternList;
    }

    /**
     * This method returns how the system was configured.
     */
    private boolean isPublishMode(IXmlProperties p) {
        // Any properties that are not ConfigProperties, including null, count as non-publish.
        boolean publishMode = (p != null && p instanceof ConfigProperties) ? ((ConfigProperties) p).isPublishMode() : false;
        return publishMode;
    }

    private PatternFromXml patternFromXml(Element patternElem) {

        // The OS attribute can be null if for all OSes, so check that only if the regex isn't null
        PatternFromXml p = new PatternFromXml();
        // The OS is read only when a regex exists; a null OS means the pattern applies to every
        // OS.
        p.regex = XmlTool.get(patternElem, Xml.REGEX);
        if (p.regex != null) {
            p.os = XmlTool.getOs(patternElem);
        }

        return p;
    }

    /**
     * Returns null when there is no deltas element, which the caller treats as non-publish
     * behaviour.
     */
    private DeltaList<String> getDeltas(Element elem, boolean osList) {
        DeltaList<String> deltas = null;
        Element deltasElem = XmlTool.getElement(elem, Xml.DELTAS);
        if (deltasElem != null) {
            // Both the additions and removals sections are optional, so an empty deltas element
            // yields an empty but non-null list; in publish mode that makes merge a no-op.
            deltas = (osList) ? new OsDeltaList<String>() : new DeltaList<String>();

            // additions
            Element additionsElem = XmlTool.getElement(deltasElem, Xml.DELTA_ADDITIONS);
            if (additionsElem != null) {
                Element patternDeltas[] = XmlTool.getElements(additionsElem, Xml.PATTERN);
                for (Element patternElem : patternDeltas) {

                    PatternFromXml p = patternFromXml(patternElem);
                    if (p.regex == null) {
                        continue;
                    }

                    // OS-tagged additions go to the per-OS delta list that getDeltaList returns;
                    // in a plain list the OS is dropped.
                    if (osList && p.os != null) {
                        ((OsDeltaList) deltas).getDeltaList(p.os).getAdditions().add(p.regex);
                    }
                    else {
                        deltas.getAdditions().add(p.regex);
                    }
                }
            }

            // removals
            Element removalsElem = XmlTool.getElement(deltasElem, Xml.DELTA_REMOVALS);
            // Removals use the same skipping and OS routing as additions.
            if (removalsElem != null) {
                Element patternDeltas[] = XmlTool.getElements(removalsElem, Xml.PATTERN);
                for (Element patternElem : patternDeltas) {

                    PatternFromXml p = patternFromXml(patternElem);
                    if (p.regex == null) {
                        continue;
                    }

                    if (osList && p.os != null) {
                        ((OsDeltaList) deltas).getDeltaList(p.os).getRemovals().add(p.regex);
                    }
                    else {
                        deltas.getRemovals().add(p.regex);
                    }
                }
            }
        }

        return deltas;
    }

    /**
     * @inheritDoc
     */
    public void toXml(Object object, Document doc, Node parent) throws Exception {
        // Null properties are passed through, the same as for fromXml.
        toXml(object, doc, parent, null);
    }

    /**
     * @inheritDoc
     */
    public void toXml(Object object, Document doc, Node parent, IXmlProperties properties) throws Exception {

        // Base patterns are written first, in the order getPatternStrings returns; for PatternList
        // that is insertion order.
        IPatternList patternList = (IPatternList) object;
        Element e = XmlTool.add(doc, parent, Xml.PATTERN_LIST);
        for (String pattern : patternList.getPatternStrings()) {
            addPatternToXml(doc, e, pattern);
        }

        // Each OS gets a group element named by getOsString under the patternList element; an OS
        // with no string form is silently left out.
        if (patternList instanceof OsPatternList) {
            OsPatternList ospl = (OsPatternList) patternList;
            Map<Os, PatternList> osPatternLists = ospl.getOsPatternLists();
            for (Os os : osPatternLists.keySet()) {
                String osString = XmlTool.getOsString(os);
                if (osString == null) {
                    continue;
                }

                PatternList osPatternList = osPatternLists.get(os);
                addPatternsToXml(doc, e, osString, osPatternList.getPatternStrings());
            }
        }

        // add the deltas
        DeltaList<String> deltas = patternList.getDeltas();
        // The deltas element is a sibling of patternList under the same parent, which is where
        // getDeltas looks for it; the additions and removals elements are written even when they
        // are empty.
        if (deltas != null) {
            Element deltasElem = XmlTool.add(doc, parent, Xml.DELTAS);

            // additions
            Element additionsElem = XmlTool.add(doc, deltasElem, Xml.DELTA_ADDITIONS);
            for (String pattern : deltas.getAdditions()) {
                addPatternToXml(doc, additionsElem, pattern);
            }

            // Per-OS additions are nested in OS group elements inside additions.
            if (deltas instanceof OsDeltaList) {
                OsDeltaList<String> osdl = (OsDeltaList) deltas;
                Map<Os, DeltaList<String>> osDeltaLists = osdl.getOsDeltaLists();
                for (Os os : osDeltaLists.keySet()) {
                    String osString = XmlTool.getOsString(os);
                    if (osString == null) {
                        continue;
                    }

                    DeltaList<String> osDL = osDeltaLists.get(os);
                    addPatternsToXml(doc, additionsElem, osString, osDL.getAdditions());
                }
            }

            // removals
            Element removalsElem = XmlTool.add(doc, deltasElem, Xml.DELTA_REMOVALS);
            List<String> removals = deltas.getRemovals();
            for (String pattern : removals) {
                addPatternToXml(doc, removalsElem, pattern);
            }

            // Per-OS removals follow the same layout inside removals.
            if (deltas instanceof OsDeltaList) {
                OsDeltaList<String> osdl = (OsDeltaList) deltas;
                Map<Os, DeltaList<String>> osDeltaLists = osdl.getOsDeltaLists();
                for (Os os : osDeltaLists.keySet()) {
                    String osString = XmlTool.getOsString(os);
                    if (osString == null) {
                        continue;
                    }

                    DeltaList<String> osDL = osDeltaLists.get(os);
                    addPatternsToXml(doc, removalsElem, osString, osDL.getRemovals());
                }
            }
        }
    }

    /**
     * The OS group element is created even when the pattern list is empty.
     */
    private void addPatternsToXml(Document doc, Element parent, String osString, List<String> patterns) {
        Element osGroup = XmlTool.add(doc, parent, osString);
        for (String pattern : patterns) {
            addPatternToXml(doc, osGroup, pattern);
        }
    }

    /**
     * Each regex is stored on its own pattern element under the REGEX name, which is the name
     * patternFromXml reads back.
     */
    private void addPatternToXml(Document doc, Element parent, String pattern) {
        Element e = XmlTool.add(doc, parent, Xml.PATTERN);
        XmlTool.set(e, Xml.REGEX, pattern);
    }

    /**
     *
     * <!-- Pattern List Format -->
     */
    private interface Xml {

        /** String {@value} */
        String PATTERN_LIST = "patternList";
        /** String {@value} */
        String PATTERN = "pattern";
        /** String {@value} */
        String REGEX = "regex";
        /** String {@value} */
        String DELTAS = "deltas";
        /** String {@value} */
        String DELTA_ADDITIONS = "additions";
        /** String {@value} */
        String DELTA_REMOVALS = "removals";
    }

    /**
     * Internal helper class
     */
    private static class PatternFromXml {
        /**
         * Null when the element has no regex; such entries are skipped by every reader.
         */
        String regex;
        /**
         * Null means the pattern is not tied to any single OS.
         */
        Os os;
    }
}
