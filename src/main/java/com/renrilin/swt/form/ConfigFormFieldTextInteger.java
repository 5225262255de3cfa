/*
 * Binds a Text widget to an Integer config item, optionally through a converter such as
 * DisplayKilobytesNotBytes. Parsing of the text is left to SWTUtil.getInt, and a null value is
 * shown as blank text.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldTextInteger extends ConfigFormField<Text, Integer> {

    public ConfigFormFieldTextInteger(final ConfigItem<Integer> model, final Text txt) {
        super(model, txt);
    }

    public ConfigFormFieldTextInteger(final ConfigItem<Integer> model, final IConverter<Integer> lConverter,
        final Text txt) {
        super(model, lConverter, txt);
    }

    @Override
    protected Integer getValueFromControl() {
        Text txt = this.getControl();
        // With a converter, this raw control number is passed through fromControl before it
        // reaches the model side.
        return SWTUtil.getInt(txt);
    }

    @Override
    protected void setValueInControl(Integer value) {
        Text txt = this.getControl();
        if (value != null) {
            txt.setText(value.toString());
        } else {
            // Null is shown as blank text, which isEmpty then reports as empty.
            txt.setText("");
        }
    }

    @Override
    public boolean isEmpty() {
        // Judged on the raw text, so a blank box makes the base getValue return the model value
        // instead of parsing.
        boolean empty = !LangUtils.hasValue(this.getControl().getText());
        return empty;
    }
}
