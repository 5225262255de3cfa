// Stands in for electric.xml.Document of the Electric XML library: parses a file with the JDK's
// XML parser and gives its root element.
package electric.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class Document {

    private final Element root;

    public Document(File file) throws Exception {
        org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        root = new Element(doc.getDocumentElement());
    }

    public Element getRoot() {
        return root;
    }
}
