/*
 * Adds variants of the read and write methods that also take the IXmlProperties of the current
 * operation, beside the plain IXmlTransformer ones.
 */
package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A transformer whose work depends on the options of the read or write in progress.
 */
public interface IXmlTransformerWithProperties extends IXmlTransformer {

    Object fromXml(Object target, Node parent, IXmlProperties properties) throws Exception;

    void toXml(Object source, Document doc, Node parent, IXmlProperties properties) throws Exception;
}
