/*
 * Binds a Text widget to a String property of an IPropertyChangeSupport model, with the property
 * named by an enum constant and handled through FormField. The text is read trimmed, and a blank
 * result reads as null rather than as an empty string.
 */
package com.renrilin.swt.form;

import com.renrilin.mvc.IPropertyChangeSupport;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class FormFieldText extends FormField<Text, String> {

    public FormFieldText(Text control, IPropertyChangeSupport model, Enum property) {
        super(control, model, property);
    }

    /**
     * Unchecked and raw-type warnings are suppressed for the raw Enum parameter passed to
     * FormField.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public FormFieldText(Text txt, IPropertyChangeSupport model, Enum property, IConverter<String> converter) {
        super(txt, model, property, converter);
    }

    @Override
    protected String getValueFromControl(Text control) {
        // Reads the text of getControl().
        String value = this.getControl().getText();
        if (LangUtils.hasValue(value)) {
            value = value.trim();
        }
        // Text that hasValue rejects after trimming becomes null, so the field reports no value
        // rather than an empty string.
        return (LangUtils.hasValue(value)) ? value : null;
    }

    public boolean isEmpty() {
        // Judged on the value from getValue rather than on the raw text.
        return !LangUtils.hasValue(this.getValue());
    }

    @Override
    protected void setValueInControl(Text control, String value) {
        // Null or rejected values are written as the empty string.
        if (LangUtils.hasValue(value)) {
            control.setText(value);
        } else {
            control.setText("");
        }
    }
}
