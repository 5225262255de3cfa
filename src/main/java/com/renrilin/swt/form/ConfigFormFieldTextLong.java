/*
 * Binds a Text widget to a Long config item, optionally through a converter; a null value is shown
 * as blank text, and text that cannot be parsed reads as 0.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldTextLong extends ConfigFormField<Text, Long> {

    public ConfigFormFieldTextLong(final ConfigItem<Long> model, final Text txt) {
        super(model, txt);
    }

    public ConfigFormFieldTextLong(final ConfigItem<Long> model, final IConverter<Long> lConverter, final Text txt) {
        super(model, lConverter, txt);
    }

    @Override
    protected Long getValueFromControl() {
        Text txt = this.getControl();
        try {
            // Trimming first lets " 42 " parse as 42; text such as "abc" or "" throws
            // NumberFormatException and falls into the 0 branch.
            return Long.valueOf(txt.getText().trim());
        } catch (NumberFormatException e) {
            // Unparseable text reads as 0, as it did when parsed as an int.
            return 0L;
        }
    }

    @Override
    protected void setValueInControl(Long value) {
        Text txt = this.getControl();
        if (value != null) {
            txt.setText(value.toString());
        } else {
            // Null is shown as blank text, which isEmpty reports as empty.
            txt.setText("");
        }
    }

    @Override
    public boolean isEmpty() {
        // Judged on the raw text. With a model set, a blank box makes getValue return the model
        // value. Without a model, blank text is parsed and reads as 0.
        boolean empty = !LangUtils.hasValue(this.getControl().getText());
        return empty;
    }
}
