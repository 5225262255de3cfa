/*
 * Binds an SWT Spinner's selection to an Integer config item, with no converter.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Spinner;

public class ConfigFormFieldSpinnerInteger extends ConfigFormField<Spinner, Integer> {

    public ConfigFormFieldSpinnerInteger(ConfigItem<Integer> model, Spinner control) {
        super(model, control);
    }

    @Override
    protected Integer getValueFromControl() {
        return this.getControl().getSelection();
    }

    @Override
    protected void setValueInControl(Integer value) {
        if (value != null) {
            this.getControl().setSelection(value);
        } else {
            // A null model value is shown as 1.
            this.getControl().setSelection(1);
        }
    }

    @Override
    public boolean isEmpty() {
        // Empty only for a negative selection, so a spinner whose minimum is zero or more never
        // reads as empty.
        boolean empty = this.getControl().getSelection() < 0;
        return empty;
    }
}
