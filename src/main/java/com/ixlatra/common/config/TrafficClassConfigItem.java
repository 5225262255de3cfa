/*
 * Stores a TrafficClass as its constant name in a string config item. The constructor and set
 * write value.name(), and get turns the stored text back into a constant with valueOf. A null
 * TrafficClass passed to the constructor or to set throws before anything is stored.
 */
package com.ixlatra.common.config;

import com.renrilin.net.TrafficClass;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the TCP traffic class (quality of service) as its enum constant name, so the config stores a plain string.
 */
public class TrafficClassConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 4792086459392617808L;
    private static final Logger log = Logger.getLogger(TrafficClassConfigItem.class.getName());

    public TrafficClassConfigItem() {
    }

    public TrafficClassConfigItem(TrafficClass value) {
        super(value.name());
    }

    /**
     * Stored text that is not a constant name, including null, logs a warning and returns NORMAL
     * instead of throwing.
     */
    public TrafficClass get() {
        try {
            // valueOf matches the exact, case-sensitive name. Stored "NORMAL" gives NORMAL, while
            // "normal" goes to the catch and also ends up as NORMAL.
            return TrafficClass.valueOf((String) super.getValue());
        } catch (final Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return TrafficClass.NORMAL;
        }
    }

    public void set(TrafficClass value) {
        super.setValue(value.name());
    }
}
