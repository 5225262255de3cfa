/*
 * Binds a String config item to a Location widget, mapping between the widget's file path and the
 * stored value in both directions.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.desktop.components.Location;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.utils.LangUtils;

/**
 * A folder setting chosen with a Location field.
 */
public class ConfigFormFieldLocation extends ConfigFormField<Location, String> {

    public ConfigFormFieldLocation(final ConfigItem<String> model, final Location location) {
        super(model, location);
    }

    @Override
    protected String getValueFromControl() {
        final String file = getControl().getFile();
        // An empty or missing path reads back as null, so a blank field yields null instead of an
        // empty string.
        return LangUtils.hasValue(file) ? file : null;
    }

    @Override
    protected void setValueInControl(final String value) {
        getControl().setFile(value);
    }

    @Override
    public boolean isEmpty() {
        // Uses the same hasValue test as getValueFromControl, so isEmpty is true exactly when that
        // method would return null.
        return !LangUtils.hasValue(getControl().getFile());
    }
}
