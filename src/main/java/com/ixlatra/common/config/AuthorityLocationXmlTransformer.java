/*
 * Maps an AuthorityLocation to and from named values on one XML element, using the key names in
 * Xml and reading or writing through XmlTool. fromXml builds a new AuthorityLocation and
 * normalises most of the values it reads; given a null node, it logs a warning and returns the
 * target unchanged. toXml writes the values back and only logs a warning when the source is of
 * another type.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthorityLocationXmlTransformer implements IXmlTransformer {
    private static final Logger log = Logger.getLogger(AuthorityLocationXmlTransformer.class.getName());

    protected interface Xml {
        String AUTHORITY = "authority";
        String ADDRESS = "address";
        String SECONDARY_ADDRESS = "secondaryAddress";
        String REGISTRATION_KEY = "registrationKey";
        String USERNAME_KEY = "username";
        String PASSWORD_KEY = "password";
        String HIDE_ADDRESS_KEY = "hideAddress";
    }

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        // A non-null node that is not an Element throws ClassCastException here; only a null node
        // reaches the warning branch.
        final Element e = (Element) parent;
        if (e != null) {
            final AuthorityLocation auth = new AuthorityLocation();
            String key = XmlTool.get(e, Xml.ADDRESS);
            if (LangUtils.hasValue(key)) {
                // The value is trimmed and every square bracket is removed; for example, "
                // [host]:4282 " becomes "host:4282". The secondary address is treated the same
                // way.
                auth.setAddress(key.trim().replaceAll("[\\[\\]]", ""));
            }
            key = XmlTool.get(e, Xml.SECONDARY_ADDRESS);
            if (LangUtils.hasValue(key)) {
                auth.setSecondaryAddress(key.trim().replaceAll("[\\[\\]]", ""));
            }
            key = XmlTool.get(e, Xml.USERNAME_KEY);
            if (LangUtils.hasValue(key)) {
                auth.setUsername(key.trim());
            }
            key = XmlTool.get(e, Xml.PASSWORD_KEY);
            if (LangUtils.hasValue(key)) {
                // the password is kept as is, unlike the other keys.
                auth.setPassword(key);
            }
            // Registration keys entered by hand may contain dashes
            key = XmlTool.get(e, Xml.REGISTRATION_KEY);
            if (LangUtils.hasValue(key)) {
                // The key is trimmed, lowercased and stripped of dashes, so " AB-CD-12 " becomes
                // "abcd12". A missing or empty key skips this step but is still passed to
                // setRegistrationKey as it was read.
                key = key.trim().toLowerCase().replaceAll("-", "");
            }
            auth.setRegistrationKey(key);
            boolean hide = XmlTool.getBoolean(e, Xml.HIDE_ADDRESS_KEY);
            auth.setHideAddress(hide);
            return auth;
        } else {
            log.warning("fromXml: INVALID parent node, no matching element. parent=" + parent);
        }
        return target;
    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof AuthorityLocation) {
            final AuthorityLocation auth = (AuthorityLocation) source;
            final Element e = (Element) parent;
            if (LangUtils.hasValue(auth.getAddress())) {
                // The check is on getAddress, but the value written is getFullAddress.
                XmlTool.set(e, Xml.ADDRESS, auth.getFullAddress());
            }
            if (LangUtils.hasValue(auth.getSecondaryAddress())) {
                XmlTool.set(e, Xml.SECONDARY_ADDRESS, auth.getSecondaryAddress());
            }
            // Username, password and registration key are written without the has-value check that
            // guards both addresses.
            XmlTool.set(e, Xml.USERNAME_KEY, auth.getUsername());
            XmlTool.set(e, Xml.PASSWORD_KEY, auth.getPassword());
            XmlTool.set(e, Xml.REGISTRATION_KEY, auth.getRegistrationKey());
            XmlTool.setBoolean(e, Xml.HIDE_ADDRESS_KEY, auth.isHideAddress());
        } else {
            log.warning("toXml: INVALID source object type. source=" + source);
        }
    }

}
