/*
 * Stores a DataDeDuplication setting as a config item that holds the enum constant's name, and
 * converts between that name and the enum in get and set.
 */
package com.renrilin.backup;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DataDeDuplicationConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 8931373416479096259L;

    private static final Logger log = Logger.getLogger(DataDeDuplicationConfigItem.class.getName());

    public DataDeDuplicationConfigItem() {
    }

    public DataDeDuplicationConfigItem(DataDeDuplication d) {
        super(d.name());
    }

    public DataDeDuplication get() {
        try {
            // Enum.valueOf throws on a null or unknown name, and the cast throws on a non-String
            // value; any such failure is logged as a warning with a DebugException and AUTOMATIC
            // is returned instead.
            return DataDeDuplication.valueOf((String) super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read DataDeDuplicationConfigItem! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return DataDeDuplication.AUTOMATIC;
        }
    }

    public void set(DataDeDuplication d) {
        super.setValue(d.name());
    }

}
