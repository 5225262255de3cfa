/*
 * Keeps a CPConstant.NotifyDeliveryTime in the config as its constant name, written by set and
 * parsed back by get.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.CPConstant;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotifyDeliveryTimeConfigItem<T extends String> extends ConfigItem<String> {
    private static final long serialVersionUID = 3071968868970120034L;
    private final static Logger log = Logger.getLogger(NotifyDeliveryTimeConfigItem.class.getName());

    public NotifyDeliveryTimeConfigItem() {
    }

    public NotifyDeliveryTimeConfigItem(CPConstant.NotifyDeliveryTime value) {
        super(value.name());
    }

    /**
     * A value that is not the name of a NotifyDeliveryTime constant, or is null, is logged with a
     * DebugException and read as ANY. Callers therefore always get a constant back.
     */
    public CPConstant.NotifyDeliveryTime get() {
        try {
            return CPConstant.NotifyDeliveryTime.valueOf((String) super.getValue());
        } catch (final Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return CPConstant.NotifyDeliveryTime.ANY;
        }
    }

    public void set(CPConstant.NotifyDeliveryTime status) {
        super.setValue(status.name());
    }

}
