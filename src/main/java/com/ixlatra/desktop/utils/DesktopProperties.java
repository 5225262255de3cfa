/*
 * Holds the desktop UI's settings in a Properties-backed store named "ui", read and written
 * through the AppProperties base. Typed getters parse the stored strings, fall back to
 * DesktopProperty defaults and log when a number is malformed. Setters change a property and call
 * store() straight away. The most recently constructed instance is published statically for
 * getInstance.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.CPDesktop;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Time;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class DesktopProperties extends AppProperties {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(DesktopProperties.class.getName());

    private static final String NAME = "ui";

    /**
     * Set by the constructor, so the last instance created wins.
     */
    private static DesktopProperties self;

    /**
     * The assertion is checked only when assertions are enabled. Without them, this returns null
     * before any instance exists.
     */
    public static DesktopProperties getInstance() {
        assert (self != null) : "Unable to get DesktopProperties, instance not created yet.";
        return self;
    }

    public DesktopProperties(Properties argProps) {
        super(argProps);
        self = this;
    }

    @Override
    protected String getDefaultName() {
        return NAME;
    }

    @Override
    protected String getAppName() {
        return CPDesktop.getAppBaseName();
    }

    public String getServiceHost() {
        return getProperty(DesktopProperty.SERVICE_HOST, DesktopProperty.Default.SERVICE_HOST);
    }

    /**
     * The result starts as the parsed default port. If the stored value is not an integer, the
     * method logs and returns the default instead. The default itself must parse, or
     * NumberFormatException escapes from the first line.
     */
    public int getServicePort() {
        int corePort = Integer.parseInt(DesktopProperty.Default.SERVICE_PORT);
        try {
            corePort = Integer.parseInt(getProperty(DesktopProperty.SERVICE_PORT, DesktopProperty.Default.SERVICE_PORT));
        } catch (NumberFormatException nfe) {
            log.warning("invalid core port specified! - " + getProperty(DesktopProperty.SERVICE_PORT) + " defaulting to " + DesktopProperty.Default.SERVICE_PORT);
        }
        return corePort;
    }

    /**
     * Returns 0, not the default, when the stored value is not a long.
     */
    public long getPollerPeriod(String pollerName) {
        long period = 0;
        try {
            period = Long.parseLong(getProperty(DesktopProperty.POLLER_PERIOD, DesktopProperty.Default.POLLER_PERIOD));
        } catch (NumberFormatException nfe) {
            log.warning("Bad pollerPeriod number format: " + getProperty(DesktopProperty.POLLER_PERIOD));
        }
        return period;
    }

    /**
     * Returns 0 when the stored value is not a long.
     */
    public long getConnectRetryDelay() {
        long delay = 0;
        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_DELAY, DesktopProperty.Default.CONNECT_RETRY_DELAY));
        } catch (NumberFormatException nfe) {
            log.warning("Bad connectRetryDelay number format: " + getProperty(DesktopProperty.CONNECT_RETRY_DELAY));
        }
        return delay;
    }

    /**
     * Parses the attempt count as a long and returns 0 when the value is malformed.
     */
    public long getConnectRetryAttempts() {
        long delay = 0;
        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS, DesktopProperty.Default.CONNECT_RETRY_ATTEMPTS));
        } catch (NumberFormatException nfe) {
            log.warning("Bad connectRetryAttempts number format: " + getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS));
        }
        return delay;
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case. Any other value gives false.
     */
    public boolean isLockSize() {
        String value = getProperty(DesktopProperty.LOCK_SIZE, DesktopProperty.Default.LOCK_SIZE);
        return Boolean.valueOf(value).booleanValue();
    }

    /**
     * Expects a list of at least four integers in x, y, width, height order, and ignores any extra
     * entries. The result is null when the size is locked, the property is empty, the list has
     * fewer than four entries, or any entry is not an integer.
     */
    public Rectangle getWindowRectangle() {
        Rectangle rect = null;
        String prop = getProperty(DesktopProperty.WINDOW);
        if (!isLockSize() && LangUtils.hasValue(prop)) {
            List list = LangUtils.toList(prop);
            if (list.size() >= 4) {
                try {
                    int x = Integer.parseInt((String) list.get(0));
                    int y = Integer.parseInt((String) list.get(1));
                    int w = Integer.parseInt((String) list.get(2));
                    int h = Integer.parseInt((String) list.get(3));
                    rect = new Rectangle(x, y, w, h);
                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Unable to read 'window' property, window=" + prop + ". " + e.getMessage(), e);
                }
            }
        }
        return rect;
    }

    /**
     * Does nothing while the size is locked, so a locked size is never saved. The values are
     * written in the order that getWindowRectangle reads them, and each call stores to disk.
     */
    public void setWindowRectangle(Point position, Point size) {
        if (isLockSize())
            return;
        Collection c = Arrays.asList(new Integer[] { position.x, position.y, size.x, size.y });
        String list = LangUtils.toString(c);
        setProperty(DesktopProperty.WINDOW, list);
        store();
    }

    public boolean isExpandedDestination(long guid) {
        Set<Long> destinations = getExpandedDestinations();
        boolean expanded = destinations.contains(guid);
        return expanded;
    }

    /**
     * Rebuilt from the property on every call. Blank entries are skipped, and entries that are not
     * numbers are logged and dropped.
     */
    @SuppressWarnings("unchecked")
    private Set<Long> getExpandedDestinations() {
        Set<Long> destinations = new HashSet<Long>();
        String prop = getProperty(DesktopProperty.EXPANDED_DESTINATIONS);
        if (LangUtils.hasValue(prop)) {
            List<String> list = LangUtils.toList(prop);
            for (String str : list) {
                if (LangUtils.hasValue(str)) {
                    try {
                        long guid = Long.parseLong(str);
                        destinations.add(guid);
                    } catch (NumberFormatException e) {
                        log.warning("Unable to parse expanded destination from properties. " + str);
                    }
                }
            }
        }
        return destinations;
    }

    /**
     * Read-modify-write: because the values form a Set, adding a guid twice keeps one copy and
     * removing an absent guid changes nothing. The saved order follows HashSet iteration.
     */
    public void setExpandedDestinations(long guid, boolean expanded) {
        Set<Long> destinations = getExpandedDestinations();
        if (expanded) {
            destinations.add(guid);
        } else {
            destinations.remove(guid);
        }
        String list = LangUtils.toString(destinations);
        setProperty(DesktopProperty.EXPANDED_DESTINATIONS, list);
        store();
    }

    public String getLocale() {
        String locale = getProperty(DesktopProperty.LOCALE);
        return locale;
    }

    /**
     * A null or empty locale removes the key rather than storing a blank value.
     */
    public void setLocale(String locale) {
        if (LangUtils.hasValue(locale)) {
            setProperty(DesktopProperty.LOCALE, locale);
        } else {
            remove(DesktopProperty.LOCALE);
        }
        store();
    }

    /**
     * Only these four keys get defaults here. Every other getter supplies its own default at the
     * call.
     */
    @Override
    protected void loadDefaults() {
        setDefault(DesktopProperty.COMPUTER_ID, DesktopProperty.Default.COMPUTER_ID);
        setDefault(DesktopProperty.POLLER_PERIOD, DesktopProperty.Default.POLLER_PERIOD);
        setDefault(DesktopProperty.CONNECT_RETRY_DELAY, DesktopProperty.Default.CONNECT_RETRY_DELAY);
        setDefault(DesktopProperty.CONNECT_RETRY_ATTEMPTS, DesktopProperty.Default.CONNECT_RETRY_ATTEMPTS);
    }

    public String getLibraryPath() {
        return getProperty("libraryPath", "lib");
    }

    /**
     * Returns true when the key holds a timestamp and either delay is null or fewer than delay
     * milliseconds have passed. Otherwise it records the current time and stores it, so the next
     * call within delay returns true. For example, with delay 86400000 and a timestamp 1000 ms
     * old, the result is true and nothing is written. An unset key gives false and writes the
     * current time.
     */
    public boolean recentDisplay(String suggestUpgrade, Long delay) {
        boolean recent = false;
        PropertiesUtil props = new PropertiesUtil(this);
        Long lastTimeInMillis = props.getOptionalLong(suggestUpgrade);
        if (lastTimeInMillis != null) {
            if (delay == null) {
                return true;
            } else {
                long duration = Time.getNowInMillis() - lastTimeInMillis.longValue();
                recent = duration < delay.longValue();
            }
        }
        if (!recent) {
            // The timestamp is saved as a decimal string of milliseconds, which
            // props.getOptionalLong reads back on the next call.
            setProperty(suggestUpgrade, new Long(Time.getNowInMillis()).toString());
            store();
        }
        return recent;
    }
}
