package com.renrilin.config;

import com.renrilin.xml.XmlTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for configs that convert to and from XML through XmlTool with a ConfigXmlTransformer.
 */
public abstract class AConfig implements IConfigComponent {

    /**
     * Named after the concrete subclass, not AConfig.
     */
    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Return the Config's identifier.
     */
    protected abstract String getConfigId();

    /**
     * Return the config's version
     */
    protected abstract long getVersion();

    public Logger getLog() {
        return log;
    }

    public void fromXml(File xmlFile, ConfigProperties properties) throws Exception {
        // Add the Config-specific transformer starting with ourself as the config identity
        XmlTool.fromXml(xmlFile, this, new ConfigXmlTransformer(properties));
    }

    public void fromXml(InputStream in, ConfigProperties properties) throws Exception {
        // Add the Config-specific transformer starting with ourself as the config identity
        XmlTool.fromXml(in, this, new ConfigXmlTransformer(properties));
    }

    public void fromXml(String xml) throws Exception {
        fromXml(xml, new ConfigProperties());
    }

    public void fromXml(String xml, ConfigProperties properties) throws Exception {
        // Encoded as UTF-8, matching toXmlString.
        ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        fromXml(in, properties);
    }

    public void toXml(File configXmlFile, ConfigProperties properties) throws Exception {
        // Add the Config-specific transformer starting with ourself as the config identity
        XmlTool.toXml(configXmlFile, this, new ConfigXmlTransformer(properties));
    }

    public void toXml(OutputStream out, ConfigProperties properties) throws Exception {
        // Add the Config-specific transformer starting with ourself as the config identity
        XmlTool.toXml(out, this, new ConfigXmlTransformer(properties));
    }

    public String toXmlString() throws Exception {
        return toXmlString(new ConfigProperties());
    }

    public String toXmlString(ConfigProperties properties) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toXml(out, properties);
        return out.toString("UTF-8");
    }

    /**
     * Writes at CONFIG level and swallows failures, so logging never breaks the caller.
     */
    public void log(ConfigProperties properties) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            toXml(out, properties);
            log.config("CONFIG XML:\n" + out);
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Exception logging AConfig xml! " + e, e);
        }
    }

    public void log() {
        log(new ConfigProperties());
    }
}
