/*
 * Stores a MacIOPriority as the name of its enum constant, a String. set writes the name, and get
 * parses it back with valueOf.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.os.mac.io.MacIOPriority;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MacIOPriorityConfigItem<T extends String> extends ConfigItem<String> {
    private static final long serialVersionUID = 8714953515880860367L;
    private final static Logger log = Logger.getLogger(MacIOPriorityConfigItem.class.getName());

    public MacIOPriorityConfigItem() {
    }

    public MacIOPriorityConfigItem(MacIOPriority value) {
        super(value.name());
    }

    /**
     * Any failure in parsing, such as a null value (valueOf throws NullPointerException) or a name
     * with no matching constant, is logged as a warning and turns into IOPOL_THROTTLE instead of
     * an exception.
     */
    public MacIOPriority get() {
        try {
            return MacIOPriority.valueOf((String) super.getValue());
        } catch (final Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return MacIOPriority.IOPOL_THROTTLE;
        }
    }

    public void set(MacIOPriority status) {
        super.setValue(status.name());
    }

}
