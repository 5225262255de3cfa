/*
 * Binds a Text widget to a String config item: text is trimmed when read, and values for which
 * LangUtils.hasValue is false are shown as an empty string.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldText extends ConfigFormField<Text, String> {

    public ConfigFormFieldText(final ConfigItem<String> model, final Text control) {
        super(model, control);
    }

    @Override
    protected void setValueInControl(String value) {
        Text text = getControl();
        // Writes the empty string for null and for any other value that hasValue rejects.
        if (LangUtils.hasValue(value)) {
            text.setText(value);
        } else {
            text.setText("");
        }
    }

    public boolean isEmpty() {
        // Emptiness is judged on the converted value from getValue rather than on the raw text.
        return !LangUtils.hasValue(this.getValue());
    }

    @Override
    protected String getValueFromControl() {
        String value = this.getControl().getText();
        if (LangUtils.hasValue(value)) {
            // Trimmed so that surrounding spaces are not part of the value compared by isModified.
            value = value.trim();
        }
        return value;
    }
}
