/*
 * Ties one value of a model object to one or more controls and tracks the user's edits. setModel
 * reads the model value, shows it converted and remembers it. getValue reads the controls back
 * into model form. update reconciles a newer model value with any edit the user made.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.form.converter.IConverter;

import org.eclipse.swt.widgets.Control;

/**
 * A form field showing one value of a model object; subclasses say how the value is read from
 * the model (getValueFromModel) and how it is shown in and read from the controls. The value read
 * when the model was last taken is kept, so the field knows whether the user changed it.
 */
public abstract class ModelFormField<CONTROL extends Control, TYPE, M> {

	/**
	 * getControl returns the first of these, so an empty array makes it throw.
	 */
	private final CONTROL[] controls;

	private final IConverter<TYPE> converter;

	private M model;

	/**
	 * The model value, in model form, as it was when the model was last taken; isModified compares
	 * the controls' value with it.
	 */
	private TYPE value;

	public ModelFormField(final CONTROL[] controls) {
		this(null, null, controls);
	}

	public ModelFormField(final M model, final CONTROL[] controls) {
		this(model, null, controls);
	}

	public ModelFormField(final M model, final IConverter<TYPE> converter, final CONTROL[] controls) {
		this.controls = controls;
		this.converter = converter;
		if (model != null) {
			// setModel runs from the constructor, so subclass overrides of the abstract methods
			// run before the subclass's own fields are set.
			setModel(model);
		}
	}

	/**
	 * The model's value, as the model stores it.
	 */
	protected abstract TYPE getValueFromModel(M model);

	protected abstract TYPE getValueFromControl();

	protected abstract void setValueInControl(TYPE newValue);

	/**
	 * True when the controls hold no value.
	 */
	public boolean isEmpty() {
		return getValueFromControl() == null;
	}

	public final CONTROL getControl() {
		return controls[0];
	}

	/**
	 * Shows the value of the model, which may be null for none.
	 */
	public final void setModel(final M model) {
		this.model = model;
		setValueFromModel(model != null ? getValueFromModel(model) : null);
	}

	private void setValueFromModel(final TYPE v) {
		this.value = v;
		final TYPE controlValue = converter != null && v != null ? converter.toControl(v) : v;
		// The control is written only when it shows something else, so an unchanged value is not
		// written again.
		if (!ConfigFormField.equals(controlValue, getValueFromControl())) {
			setValueInControl(controlValue);
		}
	}

	/**
	 * The value in the controls, as the model stores it.
	 */
	public final TYPE getValue() {
		final TYPE controlValue = getValueFromControl();
		return converter != null && controlValue != null ? converter.fromControl(controlValue) : controlValue;
	}

	/**
	 * Whether the controls hold another value than the model had when last taken.
	 */
	public final boolean isModified() {
		// With no model there is nothing to compare, so the field never counts as modified.
		return model != null && !ConfigFormField.equals(getValue(), value);
	}

	/**
	 * Takes the model's current value. A field the user changed keeps the change unless force is
	 * set or the model now holds the same value; returns true when a change was kept against a
	 * different model value.
	 */
	public final boolean update(final boolean force) {
		if (model == null) {
			return false;
		}
		final TYPE modelValue = getValueFromModel(model);
		if (isModified()) {
			if (force || ConfigFormField.equals(getValue(), modelValue)) {
				setValueFromModel(modelValue);
			}
			// For example, take a value of 5 that the user changed to 7. If the model now holds 9,
			// the 7 is kept and true is returned. If the model still holds 5, the 7 is kept and
			// false is returned. If the model now holds 7, it is taken, the field is no longer
			// modified, and false is returned. With force the model value always wins and false is
			// returned.
			return !force && !ConfigFormField.equals(value, modelValue) && !ConfigFormField.equals(getValue(), modelValue);
		}
		setValueFromModel(modelValue);
		return false;
	}
}
