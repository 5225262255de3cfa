/*
 * Binds a Boolean setting to a check box. The value read back is the box's selection state, so
 * reading never yields null.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Button;

/**
 * A yes/no setting shown as a check box.
 */
public class ConfigFormFieldCheckbox extends ConfigFormField<Button, Boolean> {

	public ConfigFormFieldCheckbox(final ConfigItem<Boolean> model, final Button button) {
		super(model, button);
	}

	@Override
	protected Boolean getValueFromControl() {
		return this.getControl().getSelection();
	}

	@Override
	protected void setValueInControl(Boolean value) {
		// Null is shown unchecked.
		this.getControl().setSelection(value != null && value.booleanValue());
	}

	@Override
	public boolean isEmpty() {
		// A check box always has a value.
		return false;
	}
}
