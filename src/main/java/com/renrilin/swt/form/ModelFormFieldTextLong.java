/*
 * An abstract binding between one Text widget and a Long value of a model of type MODEL. Text that
 * is blank or cannot be parsed reads as 0, and null is written as "0", so null, blank and bad
 * input all end up at 0.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public abstract class ModelFormFieldTextLong<MODEL> extends ModelFormField<Text, Long, MODEL> {

    public ModelFormFieldTextLong(final MODEL model, final IConverter<Long> converter, final Text controls) {
        super(model, converter, new Text[] { controls });
    }

    public ModelFormFieldTextLong(final MODEL model, final Text controls) {
        super(model, new Text[] { controls });
    }

    public ModelFormFieldTextLong(final Text control) {
        super(new Text[] { control });
    }

    @Override
    public Long getValueFromControl() {
        String text = this.getControl().getText();
        if (LangUtils.hasValue(text)) {
            try {
                // The text is not trimmed, so " 42" throws NumberFormatException and reads as 0.
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return 0l;
            }
        } else {
            // Blank text reads as 0, the same value that null writes into the control.
            return 0l;
        }
    }

    @Override
    protected void setValueInControl(Long value) {
        Text control = this.getControl();
        if (value != null) {
            control.setText(value.toString());
        } else {
            // Writing "0" for null means the value reads back as 0, not null.
            control.setText("0");
        }
    }
}
