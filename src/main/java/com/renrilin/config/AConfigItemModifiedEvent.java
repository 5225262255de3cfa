package com.renrilin.config;

import com.renrilin.event.IEvent;

import java.io.Serializable;

/**
 * One instance per concrete event class is attached to a ConfigItem and re-sent on every change.
 */
public abstract class AConfigItemModifiedEvent implements IEvent {

    private ConfigItem<? extends Serializable> configItem;

    /**
     * Sets the ConfigItem that was modified.
     */
    public void setConfigItem(ConfigItem<? extends Serializable> config) {
        this.configItem = config;
    }

    /**
     * Return the ConfigItem that was modified.
     */
    public Object getSource() {
        return configItem;
    }

    /**
     * Return the ConfigItem that was modified.
     */
    public ConfigItem<? extends Serializable> getConfigItem() {
        return configItem;
    }

    /**
     * Concrete class name, so each subclass names a distinct event.
     */
    public String getName() {
        return getClass().getName();
    }
}
