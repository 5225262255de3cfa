/*
 * Converts a Computer to and from a DOM "computer" element, one child element per field. fromXml
 * always returns a fresh Computer. It accepts either the computer element itself or a parent that
 * holds one, and hands the element to computerFromXml to fill the fields. toXml appends a new
 * computer element under the given parent through computerToXml. Both directions take their
 * element names from the Xml constants and pass the Computer's Properties to
 * PropertiesXmlTransformer on the same element, so what one side writes the other side can read.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.PropertiesXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.Properties;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComputerXmlTransformer implements IXmlTransformer {

    /**
     * Element names shared by the reading and writing paths. Renaming one changes the stored
     * format, and elements written under the old name are no longer found when read.
     */
    protected interface Xml {
        String COMPUTER = "computer";
        String GUID = "guid";
        String PARENT_GUID = "parentGuid";
        String ADDRESS = "address";
        String PORT = "port";
        String NAME = "name";
        String USER_ID = "userId";
        String SOURCE = "source";
        String AVAILABLE_TARGET = "availableTarget";
        String TARGET = "target";
        String OFFERED_BYTES = "offeredBytes";
        String DELETED = "deleted";
        String BACKUP_CODE = "backupCode";
        String SECURITY_KEY_MD5 = "securityKeyMD5";
    }

    private static final Logger log = Logger.getLogger(ComputerXmlTransformer.class.getName());

    /**
     * @see com.renrilin.xml.IXmlTransformer#fromXml(java.lang.Object,
     *      org.w3c.dom.Node)
     */
    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        // Any target passed in is discarded and replaced by this new Computer, so the caller must
        // use the return value.
        Computer computer = new Computer();
        target = computer;
        Element computerElement = null;
        final Element pe = (Element) parent;
        // The cast throws ClassCastException when parent is not an Element. Otherwise a parent
        // named "computer" is used as is, and any other parent is searched for a "computer" child.
        if (Xml.COMPUTER.equals(pe.getNodeName())) {
            computerElement = pe;
        } else {
            computerElement = XmlTool.getElement((Element) parent, Xml.COMPUTER);
        }
        if (computerElement != null) {
            computerFromXml(computer, computerElement);
        } else {
            // With no matching element, the fresh Computer is still returned with none of its
            // fields read from XML, not null.
            log.warning("fromXml: INVALID parent node, no matching element. parent=" + parent);
        }
        return target;
    }

    /**
     * @see com.renrilin.xml.IXmlTransformer#toXml(java.lang.Object,
     *      org.w3c.dom.Document, org.w3c.dom.Node)
     */
    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        // Null or any non-Computer source fails instanceof, so only a warning is logged and
        // nothing is added to the document.
        if (source instanceof Computer) {
            Computer computer = (Computer) source;
            computerToXml(computer, doc, (Element) parent);
        } else {
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }

    private void computerFromXml(Computer computer, Element compElem) throws Exception {
        computer.setGuid(XmlTool.getLong(compElem, Xml.GUID));

        // The parent GUID is optional and only set when present, pairing with computerToXml, which
        // omits it when null.
        Long parentGuid = XmlTool.getLongOptional(compElem, Xml.PARENT_GUID);
        if (parentGuid != null) {
            computer.setParentGuid(parentGuid);
        }

        computer.setAddress(XmlTool.get(compElem, Xml.ADDRESS));
        computer.setPort(XmlTool.getInt(compElem, Xml.PORT));
        computer.setName(XmlTool.get(compElem, Xml.NAME));
        computer.setUserId(XmlTool.getInt(compElem, Xml.USER_ID));
        computer.setSource(XmlTool.getBoolean(compElem, Xml.SOURCE));
        computer.setAvailableTarget(XmlTool.getBoolean(compElem, Xml.AVAILABLE_TARGET));
        computer.setTarget(XmlTool.getBoolean(compElem, Xml.TARGET));
        Long offeredBytes = XmlTool.getLong(compElem, Xml.OFFERED_BYTES);
        if (offeredBytes != null) {
            computer.setOfferedBytesOnTarget(offeredBytes);
        }
        computer.setDeleted(XmlTool.getBoolean(compElem, Xml.DELETED));

        computer.setBackupCode(XmlTool.get(compElem, Xml.BACKUP_CODE));
        // The checksum is stored as hex text. It is decoded and set only when the element has a
        // value; otherwise the Computer's checksum stays as constructed.
        String md5Hex = XmlTool.get(compElem, Xml.SECURITY_KEY_MD5);
        if (LangUtils.hasValue(md5Hex)) {
            byte[] bytes = ByteArray.fromHex(md5Hex);
            MD5Value md5 = new MD5Value(bytes);
            computer.setPrivateKeyChecksum(md5);
        }

        // Properties are read from the same computer element into the Computer's own Properties
        // object, not into a new one.
        new PropertiesXmlTransformer().fromXml(computer.getProperties(), compElem);
    }

    private void computerToXml(Computer computer, Document doc, Element parent) throws Exception {
        // Every call adds another computer element under parent, so calling twice with the same
        // parent produces two siblings.
        Element e = XmlTool.add(doc, parent, Xml.COMPUTER);

        XmlTool.setLong(e, Xml.GUID, computer.getGuid());

        Long parentGuid = computer.getParentGuid();
        if (parentGuid != null) {
            XmlTool.setLong(e, Xml.PARENT_GUID, parentGuid);
        }

        XmlTool.set(e, Xml.ADDRESS, computer.getAddress());
        XmlTool.setInt(e, Xml.PORT, computer.getPort());
        XmlTool.set(e, Xml.NAME, computer.getName());
        XmlTool.setInt(e, Xml.USER_ID, computer.getUserId());
        XmlTool.setBoolean(e, Xml.SOURCE, computer.isSource());
        XmlTool.setBoolean(e, Xml.AVAILABLE_TARGET, computer.isAvailableTarget());
        XmlTool.setBoolean(e, Xml.TARGET, computer.isTarget());
        XmlTool.setLong(e, Xml.OFFERED_BYTES, computer.getOfferedBytesOnTarget());
        XmlTool.setBoolean(e, Xml.DELETED, computer.isDeleted());

        XmlTool.set(e, Xml.BACKUP_CODE, computer.getBackupCode());
        if (computer.getPrivateKeyChecksum() != null) {
            // Written only for a non-null checksum, which matches the read side treating an empty
            // or missing value as "not set".
            XmlTool.set(e, Xml.SECURITY_KEY_MD5, computer.getPrivateKeyChecksum().asHex());
        }

        final Properties props = computer.getProperties();
        // Properties are written only when non-empty, so an empty map leaves no properties content
        // in the element.
        if ((props != null) && (props.size() > 0)) {
            new PropertiesXmlTransformer().toXml(props, doc, e);
        }
    }

}
