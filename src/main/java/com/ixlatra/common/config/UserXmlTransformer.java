/*
 * Converts a User to and from a "user" XML element. fromXml accepts either the user element itself
 * or a parent containing it, and returns a fresh User that is left unfilled when no element is
 * found. toXml appends a new user element under the given parent. Both directions use the names in
 * Xml, with org ids and offered bytes optional on read, and the user's Properties handled by
 * PropertiesXmlTransformer.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.PropertiesXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.Properties;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserXmlTransformer implements IXmlTransformer {

    private static final Logger log = Logger.getLogger(UserXmlTransformer.class.getName());

    public UserXmlTransformer() {
    }

    public Object fromXml(Object target, Node parent) throws Exception {
        final User user = new User();
        // The passed target is ignored; the result is always a new User.
        target = user;
        Element userElem = null;
        // Assumes parent is an Element; any other Node kind throws ClassCastException.
        final Element pe = (Element) parent;
        if (Xml.USER.equals(pe.getNodeName())) {
            // Element user is directly pointed at
            userElem = pe;
        } else {
            // Element should exist under parent
            userElem = XmlTool.getElement((Element) parent, Xml.USER);
        }
        if (userElem != null) {
            userFromXml(user, userElem);
        } else {
            // A missing element is only logged, so callers get back an unfilled User rather than
            // an exception.
            log.warning("fromXml: INVALID parent node, no matching element. parent=" + parent);
        }
        return target;
    }

    public void toXml(Object source, Document doc, Node parent) throws Exception {
        // A source that is not a User writes nothing and only logs a warning.
        if (source instanceof User) {
            final User user = (User) source;
            userToXml(user, doc, (Element) parent);
        } else {
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }

    /**
     * Required fields are read first; the optional getters return null when absent, in which case
     * the setter is skipped and the User keeps its existing value.
     */
    private void userFromXml(User user, Element e) throws Exception {
        user.setUserId(XmlTool.getInt(e, Xml.USER_ID));
        user.setFirstName(XmlTool.get(e, Xml.FIRST_NAME));
        user.setLastName(XmlTool.get(e, Xml.LAST_NAME));
        user.setUsername(XmlTool.get(e, Xml.USERNAME));
        user.setEmail(XmlTool.get(e, Xml.EMAIL));
        user.setOrgName(XmlTool.get(e, Xml.ORG_NAME));
        final Integer orgId = XmlTool.getIntOptional(e, Xml.ORG_ID);
        if (orgId != null) {
            user.setOrgId(orgId);
        }
        final Integer parentOrgId = XmlTool.getIntOptional(e, Xml.PARENT_ORG_ID);
        if (parentOrgId != null) {
            user.setParentOrgId(parentOrgId);
        }
        user.setFriendshipStatus(XmlTool.get(e, Xml.FRIENDSHIP_STATUS));
        user.setOffered(XmlTool.getBoolean(e, Xml.OFFERED));
        final Long oBytes = XmlTool.getLongOptional(e, Xml.OFFERED_BYTES);
        if (oBytes != null) {
            user.setOfferedBytes(oBytes);
        }
        // Properties are read from the same user element into the User's own Properties object.
        new PropertiesXmlTransformer().fromXml(user.getProperties(), e);
    }

    private void userToXml(User user, Document doc, Element parent) throws Exception {
        final Element e = XmlTool.add(doc, parent, Xml.USER);

        XmlTool.setInt(e, Xml.USER_ID, user.getUserId());
        XmlTool.set(e, Xml.FIRST_NAME, user.getFirstName());
        XmlTool.set(e, Xml.LAST_NAME, user.getLastName());
        XmlTool.set(e, Xml.USERNAME, user.getUsername());
        XmlTool.set(e, Xml.EMAIL, user.getEmail());
        XmlTool.set(e, Xml.ORG_NAME, user.getOrgName());
        // Written unconditionally, although reading treats them as optional.
        XmlTool.setInt(e, Xml.ORG_ID, user.getOrgId());
        XmlTool.setInt(e, Xml.PARENT_ORG_ID, user.getParentOrgId());
        XmlTool.set(e, Xml.FRIENDSHIP_STATUS, user.getFriendshipStatus());
        XmlTool.setBoolean(e, Xml.OFFERED, user.isOffered());
        XmlTool.setLong(e, Xml.OFFERED_BYTES, user.getOfferedBytes());

        // properties
        final Properties props = user.getProperties();
        // Skips the properties step when they are null or empty, so an empty Properties adds
        // nothing under the user element.
        if ((props != null) && (props.size() > 0)) {
            new PropertiesXmlTransformer().toXml(props, doc, e);
        }
    }

    /**
     * Element names shared by both directions; USERS is not used by this class.
     */
    protected interface Xml {
        String USERS = "users";
        String USER = "user";
        String USER_ID = "userId";
        String FIRST_NAME = "firstName";
        String LAST_NAME = "lastName";
        String USERNAME = "username";
        String EMAIL = "email";
        String ORG_NAME = "orgName";
        String ORG_ID = "orgId";
        String PARENT_ORG_ID = "parentOrgId";
        String FRIENDSHIP_STATUS = "friendshipStatus";
        String OFFERED = "offered";
        String OFFERED_BYTES = "offeredBytes";
    }
}
