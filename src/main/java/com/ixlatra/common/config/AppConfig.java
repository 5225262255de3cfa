/*
 * Loads an application's settings by reading up to four XML files in a fixed order into one
 * ConfigProperties: the required default file, then the optional partner, custom and 'my' files.
 * The default and partner paths are built from conf/<configId>.xml. The custom file is the given
 * config file, or that same path when none was given. Before any reading, load points the config
 * file at the 'my' file, and save later checks that path. A failure while reading a file is logged
 * along with the file's contents, and loading goes on; only a failure on the 'my' file shows in
 * the return value.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigFile;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.SystemOut;
import com.renrilin.utils.LangUtils;

import java.io.File;

public abstract class AppConfig extends AConfigFile {

    private static final String DEFAULT_CONF_DIR = "conf";

    private static final String DEFAULT_PREFIX = "default.";

    private static final String PARTNER_PREFIX = "partner.";

    private static final String MY_PREFIX = "my.";

    private static final String XML = ".xml";

    protected String name;

    @ConfigId("disableModelPersistence")
    @ConfigDev
    public ConfigItem<Boolean> disableModelPersistence = new ConfigItem<Boolean>(false);

    public AppConfig() {
        super();
    }

    public AppConfig(File configXmlFile, File configXmlPath) {
        super(configXmlFile, configXmlPath);
    }

    /**
     * @return true if there was an error loading a 'my' config file.
     */
    public boolean load(String appBaseName) throws Exception {

        // Only the catch for the 'my' file sets this flag, so failures in the default, partner or
        // custom files always leave it false.
        boolean errorLoadingMyConfig = false;

        File configXmlFile = getConfigXmlFile();
        if (configXmlFile != null) {
            configXmlFile = configXmlFile.getAbsoluteFile();
            String filename = configXmlFile.getName();
            // The name is cut at the first ".xml", so "app.xml" gives "app" and "a.xml.bak" gives
            // "a". Because ind must be above 0, a name that begins with ".xml" keeps its full
            // text.
            int ind = filename.indexOf(XML);
            name = ind > 0 ? filename.substring(0, ind) : filename;
        } else {
            // With no file given, the base becomes the absolute path conf/<configId>.xml. name
            // stays null, so getName falls back to the config id.
            configXmlFile = getAppConfig();
        }

        // a 'my' prefix denotes the user's modifications
        String filename = MY_PREFIX + configXmlFile.getName();
        // The 'my' file sits in the conf path, not beside the base file. For example, base app.xml
        // with conf path "conf" gives conf/my.app.xml.
        File myConfigFile = new File(getConfPath() + "/" + filename);

        // This must come before the 'my' read below. That read uses the fromXml overload that
        // takes no file, and from here on getConfigXmlFile returns the 'my' file instead of the
        // base file.
        setConfigXmlFile(myConfigFile);

        // all files are optional except the default file.
        ConfigProperties props = new ConfigProperties().setSystemProperties(true);
        File defaultConfigFile = getDefaultConfig();
        // The missing-default check runs before any read, so load throws without having loaded
        // anything.
        if (!defaultConfigFile.exists()) {
            throw new Exception("DEFAULT CONFIG FILE MISSING! defaultConfigFile=" + defaultConfigFile);
        }
        SystemOut.info(getClass(), "load", "  Loading from default: " + defaultConfigFile);
        try {
            fromXml(defaultConfigFile, props);
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception reading default config xml! - defaultConfigFile="
                    + defaultConfigFile + ", " + e, e);
            SystemOut.warning(getClass(), "load", d.getMessage(), d);
            d.printStackTrace();
            dumpConfig(defaultConfigFile);
        }

        File partnerConfigFile = getPartnerConfig();
        if (partnerConfigFile.exists()) {
            SystemOut.info(getClass(), "load", "  Loading from partner: " + partnerConfigFile);
            try {
                fromXml(partnerConfigFile, props);
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception reading partner config xml! - partnerConfigFile="
                        + partnerConfigFile + ", " + e, e);
                SystemOut.warning(getClass(), "load", d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(partnerConfigFile);
            }
        }

        // This reads the base file chosen above. When no file was given, that is
        // conf/<configId>.xml, read only if it exists.
        if (configXmlFile.exists()) {
            SystemOut.info(getClass(), "load", "  Loading from custom: " + configXmlFile);
            try {
                fromXml(configXmlFile, props);
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception reading custom config xml! - configXmlFile="
                        + configXmlFile + ", " + e, e);
                SystemOut.warning(getClass(), "load", d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(configXmlFile);
            }
        }

        // we basically want to load this LAST
        if (myConfigFile.exists()) {
            SystemOut.info(getClass(), "load", "  Loading from my xml file=" + myConfigFile);
            try {
                // entries from the 'my' configuration file overwrite the values loaded before
                fromXml(props.setOverwrittenMode(true));
            } catch (Throwable e) {
                errorLoadingMyConfig = true;
                DebugException d = new DebugException("Exception reading my config xml! - myConfigFile=" + myConfigFile
                        + ", " + e, e);
                SystemOut.warning(getClass(), "load", d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(myConfigFile);
            }
        }
        return errorLoadingMyConfig;
    }

    private void dumpConfig(File file) {
        try {
            byte[] bytes = FileUtility.readBytes(file.getPath());
            // The bytes are decoded with the platform default charset. Any read error is printed
            // and not thrown, so dumping never stops load.
            System.out.println("XML FILE CONTENTS: " + file + " -----------\n" + new String(bytes) + "\n-----------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        // we prefer the name we were originally constructed with, if present, otherwise the config id
        return name != null ? name : getConfigId();
    }

    @Override
    public String getConfPath() {
        String path = super.getConfPath();
        // If the parent returns no value, the relative directory "conf" is used.
        if (!LangUtils.hasValue(path)) {
            path = DEFAULT_CONF_DIR;
        }
        return path;
    }

    /**
     * @return the absolute path of the application's config file in the conf directory
     */
    private final File getAppConfig() {
        // This always uses the fixed "conf" directory, even when getConfPath returns a different
        // path, and it is resolved against the working directory.
        return new File(DEFAULT_CONF_DIR + "/" + getConfigId() + XML).getAbsoluteFile();
    }

    public final File getDefaultConfig() {
        // This is the required file that load checks first, built by FileUtility.prepend with the
        // "default." prefix on the app config path.
        return new File(FileUtility.prepend(getAppConfig(), DEFAULT_PREFIX));
    }

    private final File getPartnerConfig() {
        return new File(FileUtility.prepend(getAppConfig(), PARTNER_PREFIX));
    }

    @Override
    public void save() {
        // we don't want to persist the model when we're running unit tests or when persistence is disabled.
        if (getConfigXmlFile().getPath().indexOf("junit") > 0 || disableModelPersistence.getValue()) {
            return;
        }

        super.save(false);
    }

}
