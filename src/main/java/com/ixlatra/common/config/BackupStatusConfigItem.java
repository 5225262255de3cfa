/*
 * Config item that stores a CPRule.BackupStatus as its constant name and converts it back on read,
 * so the stored value is a plain string.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the last backup status as its enum constant name, so the config stores a plain string.
 */
public class BackupStatusConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = -5299398563476066369L;
    private static final Logger log = Logger.getLogger(BackupStatusConfigItem.class.getName());

    public BackupStatusConfigItem() {
    }

    public BackupStatusConfigItem(CPRule.BackupStatus value) {
        // Passing null throws NullPointerException from name(); the same holds for set.
        super(value.name());
    }

    /**
     * Stored text that is not a constant name, including null, logs a warning and returns SAFE
     * instead of throwing.
     */
    public CPRule.BackupStatus get() {
        try {
            // valueOf matches only the exact constant name, so a name in a different case or an
            // unknown name falls to the catch.
            return CPRule.BackupStatus.valueOf((String) super.getValue());
        } catch (final Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return CPRule.BackupStatus.SAFE;
        }
    }

    public void set(CPRule.BackupStatus value) {
        super.setValue(value.name());
    }
}
