package com.ixlatra.desktop.utils;

import com.renrilin.io.FileUtility;
import com.renrilin.os.CommonFolders;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AppProperties extends Properties {

    private static final long serialVersionUID = -1258788449142776608L;

    private static final Logger log = Logger.getLogger(AppProperties.class.getName());

    private static final String LOG_PROPERTIES_FILE = "logPropertiesFile";
    private static final String DEFAULT_LOG_PROPERTIES_FILE = "conf/my.log.properties";
    private static final String LOG_FILE = "logFile";

    private static final String PARTNER_PROPERTIES_PREFIX = "partner.";
    private static final String MY_PROPERTIES_PREFIX = "my.";
    private static final String DEFAULT_CONF_PATH = "conf";

    protected final String name;
    protected final String appPath;
    protected String myPropertiesFilename;
    protected final Properties myProperties = new Properties();
    protected final Properties argProperties = new Properties();

    public AppProperties(Properties argProps) {
        // Runs before appPath and name are assigned and before any subclass field initializers, so
        // an override must not read those fields or rely on its own instance fields.
        loadDefaults();

        // we have our defaults, the first thing we'll do is try to determine our application path
        String path = argProps.getProperty("dir");
        if (LangUtils.hasValue(path)) {
            appPath = FileUtility.fixSeparators(path);
        } else {
            // no "--dir=" argument so lets default to the user's current working directory
            String userDir = SystemProperties.getOptional("user.dir");
            appPath = FileUtility.fixSeparators(userDir);
        }

        // now lets try to determine the my.<name>.properties to use.
        String argFilename = argProps.getProperty("config");
        String confPath;
        if (LangUtils.hasValue(argFilename)) {
            // "--config=<path>" found lets extract a "conf" path and a name.
            argFilename = getAbsolutePath(argFilename);
            File my = new File(argFilename);
            String fullname = my.getName();
            // lastIndexOf keeps a directory part containing the same text as the file name from
            // matching.
            int index = argFilename.lastIndexOf(fullname);
            // Drops the name and the separator before it, e.g. "/opt/app/conf/foo.properties"
            // gives confPath "/opt/app/conf", myPropertiesFilename
            // "/opt/app/conf/my.foo.properties" and name "foo".
            confPath = argFilename.substring(0, index-1);
            myPropertiesFilename = confPath + "/" + MY_PROPERTIES_PREFIX + fullname;
            int stripPropsIndex = fullname.indexOf(".properties");
            // Cuts at the first ".properties", so "a.properties.bak" gives "a"; a name that starts
            // with ".properties" is kept whole.
            if (stripPropsIndex > 0) {
                name = fullname.substring(0, stripPropsIndex);
            } else {
                name = fullname;
            }
        } else {
            // Without --config, myPropertiesFilename stays null until loadMyProperties picks a
            // location.
            confPath = DEFAULT_CONF_PATH;
            name = getDefaultName();
        }

        // we have the name and the path so we can load in an app.properties file... we'll look for 2 of them.
        // 1) conf/<name>.properties
        load(DEFAULT_CONF_PATH + "/" + getDefaultName() + ".properties");

        // 2) the file given via --config, if any
        load(argFilename);

        // optional partner.<name>.properties in the conf path
        String partnerPropsFilename = confPath + "/" + PARTNER_PROPERTIES_PREFIX + getDefaultName() + ".properties";
        // Optional, and named from getDefaultName rather than name, so --config changes only the
        // directory the partner file is read from.
        load(partnerPropsFilename, false);

        // now we have to apply any local run time changes on top of loaded properties
        PropertiesUtil.setFromAnother(argProperties, argProps); // apply any --argument to argProperties

    }

    public Properties getArgumentProperties() {
        return argProperties;
    }

    /**
     * Call after construction. A file named through --config is used as is; otherwise conf is used
     * only when its my file already exists and is writable, so a run without one goes to the user
     * library folder.
     */
    public void loadMyProperties() {
        // Location of "my.<name>.properties":
        //
        // isConfExistsAndWritable() == true
        // keep the file local to the application's conf directory.
        //
        // isConfExistsAndWritable() == false
        // use the user's library folder for the application.

        if (!LangUtils.hasValue(myPropertiesFilename)) {
            String confPath;
            if (isConfExistsAndWritable()) {
                confPath = getAbsolutePath(DEFAULT_CONF_PATH);
            } else {
                confPath = CommonFolders.getUserLibrary(getAppName());
            }
            myPropertiesFilename = confPath + "/" + MY_PROPERTIES_PREFIX + getDefaultName() + ".properties";
            FileUtility.mkdirs(new File(confPath));
        }

        // apply the "my" properties on top of the loaded ones
        load(myPropertiesFilename, false);
        // also keep them separately so they can be stored back
        PropertiesUtil.load(myPropertiesFilename, myProperties, false);
    }

    protected abstract String getAppName();

    protected abstract void loadDefaults();

    protected String getCustomProperties() {
        return null;
    }

    /**
     * Argument properties always win, so a key passed on the command line hides any value loaded
     * from a file or later given to setProperty. Properties.getProperty(key, def) dispatches here
     * too.
     */
    @Override
    public String getProperty(String key) {
        String result = argProperties.getProperty(key);
        if (result == null) {
            result = super.getProperty(key);
        }
        return result;
    }

    public String getAppPath() {
        return appPath;
    }

    protected abstract String getDefaultName();

    private boolean isConfExistsAndWritable() {
        String filename = DEFAULT_CONF_PATH + "/" + MY_PROPERTIES_PREFIX + getDefaultName() + ".properties";
        File myPropsFile = new File(getAbsolutePath(filename));
        boolean exists = myPropsFile.exists() && myPropsFile.canWrite();
        return exists;
    }

    /**
     * Null or empty input is returned unchanged; a relative path is joined to appPath with "/",
     * e.g. "conf/x" under "/opt/app" becomes "/opt/app/conf/x".
     */
    public String getAbsolutePath(String path) {
        String p = path;
        if (LangUtils.hasValue(p)) {
            p = FileUtility.fixSeparators(p);
            File file = new File(p);

            if (!file.isAbsolute()) {
                p = appPath + "/" + p;
            }
        }
        return p;
    }

    public void load(String filename) {
        load(filename, true);
    }

    public void load(String filename, boolean required) {
        PropertiesUtil.load(filename, this, required);
    }

    protected String getPathProperty(String key, String def) {
        String path = getProperty(key, def);
        return getAbsolutePath(path);
    }

    public void setFromAnother(Properties another) {
        PropertiesUtil.setFromAnother(this, another);
    }

    public Object setPropertyAndStore(String name, String value) {
        Object previous = setProperty(name, value);
        store();
        return previous;
    }

    /**
     * Sets the property w/o recording the property in the myProperties. If
     * the value is not present the property if removed from the properties
     * collection.
     */
    public synchronized Object setDefault(String key, String value) {
        if (!LangUtils.hasValue(value)) {
            return super.remove(key);
        } else {
            return super.setProperty(key, value);
        }
    }

    /**
     * Sets the property and also records the property into the myProperties.
     * This is done so that the property can be saved to the my.props file. If
     * the value is not present the property if removed from the properties
     * collection.
     */

    @Override
    public synchronized Object setProperty(String key, String value) {
        // A null or empty value removes the key from both this collection and myProperties instead
        // of storing a blank.
        if (!LangUtils.hasValue(value)) {
            return remove(key);
        } else {
            myProperties.setProperty(key, value);
            return super.setProperty(key, value);
        }
    }

    /**
     * Remove a property from this collection. Updates both this properties
     * collection as well as the underlying persisted properties collection.
     */
    @Override
    public synchronized Object remove(Object key) {
        // remove the property
        myProperties.remove(key);
        // also remove from the parent properties
        return super.remove(key);
    }

    /**
     * Writes only myProperties, never loaded or argument values, resolving a relative name against
     * appPath. Failures are logged, not thrown.
     */
    public void store() {
        try {
            OutputStream out = new FileOutputStream(getAbsolutePath(myPropertiesFilename));
            myProperties.store(out, null);
            out.close();
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save properties " + e.getMessage(), e);
        }
    }

    /**
     * Names are sorted for stable output; values come from getProperty, so argument overrides are
     * what get logged.
     */
    public void log() {
        log.config("**** APPLICATION PROPERTIES ****");
        log.config("AppProperties.name=" + name);
        log.config("AppProperties.appPath=" + appPath);
        log.config("AppProperties.myPropertiesFilename=" + myPropertiesFilename);

        List<String> names = new ArrayList<String>();
        Enumeration e = propertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            names.add(name);
        }
        Collections.sort(names);
        for (String name : names) {
            String value = getProperty(name);
            log.config(name + "=" + value);
        }
    }

    // ----------------------------------------------------
    // Utilities
    // ----------------------------------------------------

    public String getLogFilename() {
        // No default, so this returns null when logFile is unset.
        return getPathProperty(LOG_FILE, null);
    }

    public void setLogFilename(String logfile) {
        setProperty(LOG_FILE, logfile);
    }

    public String getLogPropertiesFile() {
        return getPathProperty(LOG_PROPERTIES_FILE, DEFAULT_LOG_PROPERTIES_FILE);
    }

}
