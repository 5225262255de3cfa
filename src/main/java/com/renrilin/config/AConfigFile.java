/*
 * Ties an AConfig to one XML file on disk: fromXml loads from it, save writes to it, and delete
 * removes it. When no file is set, each of these only logs a warning. save also catches any
 * exception and logs it as SEVERE, so callers never see a save failure.
 */
package com.renrilin.config;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AConfigFile extends AConfig {

    private static final Logger log = Logger.getLogger(AConfigFile.class.getName());

    private File configXmlFile;
    private File configXmlPath;

    public AConfigFile() {
    }

    public AConfigFile(File configXmlFile, File configXmlPath) {
        this.configXmlFile = configXmlFile;
        this.configXmlPath = configXmlPath;
    }

    public File getConfigXmlFile() {
        return configXmlFile;
    }

    protected void setConfigXmlFile(File configXmlFile) {
        this.configXmlFile = configXmlFile;
    }

    public void fromXml(ConfigProperties properties) throws Exception {
        if (configXmlFile != null) {
            fromXml(configXmlFile, properties);
        }
        else {
            log.warning("fromXml(): NO configXmlFile! " + this);
        }
    }

    /**
     * overwrittenOnly becomes the overwrittenMode property, which limits the written XML to values
     * that were explicitly set.
     */
    public void save(boolean overwrittenOnly) {
        try {
            if (configXmlFile != null) {
                toXml(configXmlFile, new ConfigProperties().setOverwrittenMode(overwrittenOnly));
            }
            else {
                log.warning("save(): NO configXmlFile! " + this);
            }
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "Exception saving Config! " + e, e);
        }
    }

    public void save() {
        save(false);
    }

    public void delete() {
        if (configXmlFile != null) {
            configXmlFile.delete();
        }
        else {
            log.warning("delete(): NO configXmlFile! " + this);
        }
    }

    /**
     * An explicit directory set at construction wins; otherwise the config file's parent directory
     * is used, and null comes back when neither is known.
     */
    public String getConfPath() {
        if (configXmlPath != null) {
            return configXmlPath.getPath();
        }
        else if (configXmlFile != null) {
            return configXmlFile.getParent();
        }
        else {
            log.info("getConfPath(): NO configXmlFile. " + this);
            return null;
        }
    }
}
