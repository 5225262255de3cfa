/*
 * toXml writes the keys in sorted order, each as key and value attributes through XmlTool; fromXml
 * finds the properties element under the given parent and copies every complete entry into the
 * target.
 */
package com.renrilin.xml;

import java.util.Properties;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a Properties object as a "properties" element holding one "property" element per key,
 * and reads it back into the given Properties.
 */
public class PropertiesXmlTransformer implements IXmlTransformer {

    private interface Xml {
        String PROPERTIES = "properties";
        String PROPERTY = "property";
        String KEY = "key";
        String VALUE = "value";
    }

    public Object fromXml(Object target, Node parent) throws Exception {
        // A given target is filled in place, so its existing entries stay unless the XML overrides
        // them.
        Properties props = (target != null) ? (Properties) target : new Properties();
        Element e = XmlTool.getElement((Element) parent, Xml.PROPERTIES);
        if (e != null) {
            // getElements searches at any depth below the properties element.
            for (Element p : XmlTool.getElements(e, Xml.PROPERTY)) {
                String key = XmlTool.get(p, Xml.KEY);
                String value = XmlTool.get(p, Xml.VALUE);
                // An entry missing its key or its value is skipped, because Properties does not
                // accept null keys or values.
                if (key != null && value != null) {
                    props.setProperty(key, value);
                }
            }
        }
        return props;
    }

    public void toXml(Object source, Document doc, Node parent) throws Exception {
        // stringPropertyNames also includes keys from the Properties' defaults, so those are
        // written too.
        Properties props = (Properties) source;
        Element e = XmlTool.add(doc, parent, Xml.PROPERTIES);
        // Sorted keys keep the written file stable between saves.
        for (String key : new TreeSet<String>(props.stringPropertyNames())) {
            Element p = XmlTool.add(doc, e, Xml.PROPERTY);
            XmlTool.set(p, Xml.KEY, key);
            XmlTool.set(p, Xml.VALUE, props.getProperty(key));
        }
    }
}
