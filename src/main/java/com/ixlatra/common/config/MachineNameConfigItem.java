/*
 * Config item that holds a computer name as a plain string, with no checks on the value.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;

/**
 * Name of a computer as the user set it.
 */
public class MachineNameConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = -5003492522298288301L;

    public MachineNameConfigItem() {
    }

    public MachineNameConfigItem(String name) {
        super(name);
    }
}
