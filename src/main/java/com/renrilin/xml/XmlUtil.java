/*
 * Copies an XML element tree into nested LinkedHashMaps keyed by element name, leaves as their
 * text; buildMap goes down one level per call and fills a map already under a name, so several
 * documents merge.
 */
package com.renrilin.xml;

import electric.xml.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads an XML tree into nested maps.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Puts each child of the root into the map under the child's name: an element with attributes
     * or children becomes a map of its attributes and children, any other element its text. Maps
     * already in the given map are filled further, so a second document lays its entries over the
     * first.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void buildMap(Map map, Element root) {
        for (Element child : root.getElements()) {
            String name = child.getName();
            if (child.getElements().isEmpty() && child.getAttributes().isEmpty()) {
                map.put(name, child.getTextString());
            } else {
                Object existing = map.get(name);
                // A string left under the name by an earlier leaf gives way to a new map;
                // attributes go in before the children, so a child with an attribute's name
                // overwrites it.
                Map childMap = (existing instanceof Map) ? (Map) existing : new LinkedHashMap();
                childMap.putAll(child.getAttributes());
                buildMap(childMap, child);
                map.put(name, childMap);
            }
        }
    }
}
