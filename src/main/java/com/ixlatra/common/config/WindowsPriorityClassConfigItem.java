/*
 * Config item that stores a WindowsPriorityClass as its enum constant name and converts it back on
 * read.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.os.win.process.WindowsPriorityClass;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsPriorityClassConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 9046251290253718983L;
    private static final Logger log = Logger.getLogger(WindowsPriorityClassConfigItem.class.getName());

    public WindowsPriorityClassConfigItem() {
        super();
    }

    public WindowsPriorityClassConfigItem(WindowsPriorityClass priorityClass) {
        super(priorityClass.name());
    }

    /**
     * Any failure to convert, such as a null or unknown name, is logged as a warning and NORMAL is
     * returned instead, so callers always get a value.
     */
    public WindowsPriorityClass get() {
        try {
            return WindowsPriorityClass.valueOf((String) super.getValue());
        } catch (Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return WindowsPriorityClass.NORMAL;
        }
    }

    /**
     * Stores name(); a null priorityClass throws NullPointerException.
     */
    public void set(WindowsPriorityClass priorityClass) {
        super.setValue(priorityClass.name());
    }

}
