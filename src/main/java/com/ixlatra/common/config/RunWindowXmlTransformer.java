/*
 * Converts a RunWindow to and from its config XML element. fromXml builds a new window from the
 * target's values, or from the defaults, and overrides each value the element holds. toXml writes
 * all three values. A null parent or a source of the wrong type is logged rather than thrown.
 */
package com.ixlatra.common.config;

import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.logging.Logger;

/**
 * Maps a RunWindow to and from the values alwaysRun, startTimeOfDay and endTimeOfDay of the
 * config item's element.
 */
public class RunWindowXmlTransformer implements IXmlTransformer {
    private static final Logger log = Logger.getLogger(RunWindowXmlTransformer.class.getName());

    protected interface Xml {
        String ALWAYS_RUN = "alwaysRun";
        String START_TIME_OF_DAY = "startTimeOfDay";
        String END_TIME_OF_DAY = "endTimeOfDay";
    }

    public RunWindowXmlTransformer() {
    }

    /**
     * A missing time keeps the time of the target window (or of a new RunWindow).
     */
    public Object fromXml(Object target, Node parent) throws Exception {
        // A node that is not an Element throws ClassCastException here, before the null check.
        final Element e = (Element) parent;
        if (e == null) {
            log.warning("fromXml: INVALID parent node, no matching element. parent=" + parent);
            // The target is returned as passed, which may be null or not a RunWindow.
            return target;
        }
        final RunWindow defaults = (target instanceof RunWindow) ? (RunWindow) target : new RunWindow();
        // Works on a copy, so the target window itself is never modified.
        final RunWindow window = new RunWindow(defaults.isAlwaysRun(), defaults.getStartTimeOfDay(),
                defaults.getEndTimeOfDay());
        final String alwaysRun = XmlTool.get(e, Xml.ALWAYS_RUN);
        // A blank or missing value keeps the default; "yes", or any text other than "true", sets
        // false.
        if (alwaysRun != null && alwaysRun.trim().length() > 0) {
            window.setAlwaysRun(Boolean.parseBoolean(alwaysRun.trim()));
        }
        final String start = XmlTool.get(e, Xml.START_TIME_OF_DAY);
        // For example, target start "08:00", no start in the element and end " 17:00 " give start
        // "08:00" and end "17:00".
        if (start != null && start.trim().length() > 0) {
            window.setStartTimeOfDay(start.trim());
        }
        final String end = XmlTool.get(e, Xml.END_TIME_OF_DAY);
        if (end != null && end.trim().length() > 0) {
            window.setEndTimeOfDay(end.trim());
        }
        return window;
    }

    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof RunWindow) {
            final RunWindow window = (RunWindow) source;
            final Element e = (Element) parent;
            XmlTool.setBoolean(e, Xml.ALWAYS_RUN, window.isAlwaysRun());
            XmlTool.set(e, Xml.START_TIME_OF_DAY, window.getStartTimeOfDay());
            XmlTool.set(e, Xml.END_TIME_OF_DAY, window.getEndTimeOfDay());
        } else {
            // Nothing is written for another source type, so the element stays as it was.
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }
}
