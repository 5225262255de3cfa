/*
 * Stores an operating system choice as the name of an Os constant and converts it back to Os on
 * read. If the stored name is missing or doesn't parse, a warning is logged and the operating
 * system reported by SystemProperties is returned instead.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OsConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = -1559426154614719330L;

    private static final Logger log = Logger.getLogger(OsConfigItem.class.getName());

    public OsConfigItem() {
        super();
    }

    public OsConfigItem(Os os) {
        super(os.name());
    }

    public Os get() {
        Os os;
        try {
            // Os.valueOf throws for a null or unknown name, so any such failure falls through to
            // the fallback below.
            os = Os.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read Os config item! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            os = SystemProperties.getOs();
        }
        return os;
    }

    public void set(Os os) {
        super.setValue(os.name());
    }

}
