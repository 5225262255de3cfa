/*
 * Contract for one settings tab, through which the panel drives every tab alike. The panel can ask
 * whether the tab's fields differ from the stored settings or would lose backup data, gather its
 * validation errors into one shared set, have it add its values to a submit event, or revert it.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.interfaces.IModelObserver;

import java.util.Set;

/**
 * A tab of the settings panel: it checks, saves and reverts its own fields, and observes the
 * models it shows.
 */
public interface ISettingsTab extends IModelObserver {

    /**
     * Whether saving the tab's changes would lose backup data the user already has.
     */
    boolean isBackupDataLost();

    boolean isModified();

    /**
     * Puts the fields back to the current settings.
     */
    void revert();

    /**
     * Adds the tab's changes to the submit event.
     */
    void save(SettingsPanel.Event.SettingsSubmitEvent event);

    /**
     * Adds an error for each field holding a bad value.
     */
    void validate(Set<CPErrors.Error> errors);
}
