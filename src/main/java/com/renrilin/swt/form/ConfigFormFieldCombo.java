/*
 * Binds a String setting to a combo whose entries line up by index with the given values, compared
 * as strings. A model value with no matching entry clears the selection.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Combo;

/**
 * A setting chosen from a list: the combo's entry at an index stands for the value at the same
 * index (its string form).
 */
public class ConfigFormFieldCombo extends ConfigFormField<Combo, String> {

	private String[] values;

	public ConfigFormFieldCombo(final ConfigItem<String> model, final Combo combo, final Object[] values) {
		// the values are needed before the model is first shown
		super(null, combo);
		// For example, values 1, 2 and 5 become "1", "2" and "5", and the value "5" selects index
		// 2.
		this.values = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			this.values[i] = String.valueOf(values[i]);
		}
		setModel(model);
	}

	@Override
	protected String getValueFromControl() {
		int index = this.getControl().getSelectionIndex();
		// With no selection the index is -1, which reads as null.
		return (values != null && index >= 0 && index < values.length) ? values[index] : null;
	}

	@Override
	protected void setValueInControl(String value) {
		// values is null until the constructor fills it, so calls made before then leave the combo
		// alone.
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				this.getControl().select(i);
				return;
			}
		}
		this.getControl().deselectAll();
	}

	@Override
	public boolean isEmpty() {
		return this.getControl().getSelectionIndex() < 0;
	}
}
