/*
 * Checked exception that carries the name of the first setting that differs; the message adds "
 * modified" to that name, while getName returns the bare name.
 */
package com.ixlatra.desktop.task.settings;

/**
 * Thrown while comparing a form with the settings, at the first field that differs; its name
 * tells which field.
 */
public class SettingModifiedException extends Exception {
    private static final long serialVersionUID = 3867208935512432185L;

    private final String name;

    public SettingModifiedException(final String name) {
        super(name + " modified");
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
