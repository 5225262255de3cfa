/*
 * An abstract binding between one Text widget and a String value of a model of type M, with
 * ModelFormField handling the model side. Each constructor wraps the single Text in a one-element
 * array for the base class. Read text is trimmed but kept as is, so an empty string is not mapped
 * to null.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public abstract class ModelFormFieldText<M> extends ModelFormField<Text, String, M> {

    public ModelFormFieldText(final M model, final IConverter<String> converter, final Text controls) {
        // The converter, when given, maps between model and control strings.
        super(model, converter, new Text[] { controls });
    }

    public ModelFormFieldText(final M model, final Text controls) {
        super(model, new Text[] { controls });
    }

    public ModelFormFieldText(final Text control) {
        // This constructor passes no model.
        super(new Text[] { control });
    }

    @Override
    public String getValueFromControl() {
        // Unlike FormFieldText, an empty result stays an empty string instead of becoming null.
        String value = this.getControl().getText();
        if (LangUtils.hasValue(value)) {
            value = value.trim();
        }
        return value;
    }

    public boolean isEmpty() {
        return !LangUtils.hasValue(this.getValue());
    }

    @Override
    protected void setValueInControl(String value) {
        Text text = this.getControl();
        // Null or rejected values are written as the empty string.
        if (LangUtils.hasValue(value)) {
            text.setText(value);
        } else {
            text.setText("");
        }
    }
}
