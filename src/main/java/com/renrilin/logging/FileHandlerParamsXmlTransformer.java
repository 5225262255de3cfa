/*
 * Converts FileHandlerParams to and from a "fileHandler" element under a given parent node.
 * fromXml reads pattern, limit, count, append and level through XmlTool, and toXml writes the same
 * five names. The shared Xml constants keep the two directions in step.
 */
package com.renrilin.logging;

import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileHandlerParamsXmlTransformer implements IXmlTransformer {

    /**
     * Element names used by both directions; renaming one changes the stored format for reading
     * and writing alike.
     */
    private interface Xml {
        String FILE_HANDLER = "fileHandler";
        String PATTERN = "pattern";
        String LIMIT = "limit";
        String COUNT = "count";
        String APPEND = "append";
        String LEVEL = "level";
    }

  /* (non-Javadoc)
  * @see com.renrilin.xml.IXmlTransformer#fromXml(java.lang.Object, org.w3c.dom.Node)
  */
    public Object fromXml(Object target, Node parent) throws Exception {
        // The target argument is ignored. A new params object is always returned, left as
        // constructed when no fileHandler element exists.
        FileHandlerParams params = new FileHandlerParams();

        Element e = XmlTool.getElement((Element) parent, Xml.FILE_HANDLER);
        if (e != null) {
            params.setPattern(XmlTool.get(e, Xml.PATTERN));
            params.setLimit(XmlTool.getInt(e, Xml.LIMIT));
            params.setCount(XmlTool.getInt(e, Xml.COUNT));
            params.setAppend(XmlTool.getBoolean(e, Xml.APPEND));
            String levelValue = XmlTool.get(e, Xml.LEVEL);
            // The level is set only when present. Level.parse takes a name such as "FINE" or a
            // number such as "500" and throws IllegalArgumentException for other text, which
            // escapes fromXml.
            if (LangUtils.hasValue(levelValue)) {
                params.setLevel(Level.parse(levelValue));
            }
        }
        return (params);
    }

  /* (non-Javadoc)
  * @see com.renrilin.xml.IXmlTransformer#toXml(java.lang.Object, org.w3c.dom.Document, org.w3c.dom.Node)
  */
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        // The source must be a FileHandlerParams; anything else throws ClassCastException.
        FileHandlerParams params = (FileHandlerParams) source;

        Element e = XmlTool.add(doc, parent, Xml.FILE_HANDLER);
        XmlTool.set(e, Xml.PATTERN, params.getPattern());
        XmlTool.setInt(e, Xml.LIMIT, params.getLimit());
        XmlTool.setInt(e, Xml.COUNT, params.getCount());
        XmlTool.setBoolean(e, Xml.APPEND, params.isAppend());
        // Needs a non-null level. The stored text is the level's name, which fromXml parses back.
        XmlTool.set(e, Xml.LEVEL, params.getLevel().toString());
    }

}
