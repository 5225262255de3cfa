// Stands in for electric.xml.Element of the Electric XML library: an element of a document parsed
// with the JDK's XML parser.
package electric.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Element {

    private final org.w3c.dom.Element element;

    Element(org.w3c.dom.Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getTagName();
    }

    /** The child elements, in document order. */
    public List<Element> getElements() {
        List<Element> list = new ArrayList<Element>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add(new Element((org.w3c.dom.Element) n));
            }
        }
        return list;
    }

    /** The attributes by name, in document order. */
    public Map<String, String> getAttributes() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            map.put(a.getNodeName(), a.getNodeValue());
        }
        return map;
    }

    /** The text of the element, trimmed. */
    public String getTextString() {
        return element.getTextContent().trim();
    }

    public String toString() {
        return "<" + getName() + ">";
    }
}
