package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Converts an object to and from XML nodes.
 */
public interface IXmlTransformer {

    /**
     * Reads the object from the given node and returns it; the target may be filled in place or a
     * new object may be returned.
     */
    Object fromXml(Object target, Node parent) throws Exception;

    /**
     * Writes the object as XML under the given parent node of the document.
     */
    void toXml(Object source, Document doc, Node parent) throws Exception;
}
