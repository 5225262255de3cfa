/*
 * Keeps a control in step with one named property of a model. The constructor subscribes to that
 * property's changes, and each new value passes through the optional converter before the
 * subclass's setValueInControl writes it. Changes can arrive on any thread, so the write is queued
 * with asyncExec onto the control's display.
 */
package com.renrilin.swt.form;

import com.renrilin.mvc.IPropertyChangeSupport;
import com.renrilin.swt.form.converter.IConverter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.widgets.Control;

/**
 * A form field showing one property of a model that reports its property changes: each change
 * of the property is shown in the control, on the control's display thread.
 */
public abstract class FormField<CONTROL extends Control, TYPE> {

	private final CONTROL control;

	private final IConverter<TYPE> converter;

	public FormField(final CONTROL control, final IPropertyChangeSupport model, final Enum property) {
		this(control, model, property, null);
	}

	public FormField(final CONTROL control, final IPropertyChangeSupport model, final Enum property, final IConverter<TYPE> converter) {
		this.control = control;
		this.converter = converter;
		if (model != null) {
			// property must not be null when a model is given, since its name selects the changes
			// listened to.
			model.addPropertyChangeListener(property.name(), new PropertyChangeListener() {
				@SuppressWarnings("unchecked")
				public void propertyChange(final PropertyChangeEvent evt) {
					// The cast is unchecked, so the new value must really be of TYPE.
					showValue((TYPE) evt.getNewValue());
				}
			});
		}
	}

	private void showValue(final TYPE modelValue) {
		// getDisplay on a disposed widget throws, so disposal is checked before queueing and again
		// when the runnable runs, because the control may be disposed in between.
		if (control.isDisposed()) {
			return;
		}
		control.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!control.isDisposed()) {
					setValue(modelValue);
				}
			}
		});
	}

	protected abstract TYPE getValueFromControl(CONTROL control);

	protected abstract void setValueInControl(CONTROL control, TYPE value);

	public CONTROL getControl() {
		return control;
	}

	/**
	 * The value in the control, as the model stores it.
	 */
	public TYPE getValue() {
		final TYPE v = getValueFromControl(control);
		// The converter is skipped for null, so null passes through unchanged both ways.
		return converter != null && v != null ? converter.fromControl(v) : v;
	}

	/**
	 * Shows a model value in the control.
	 */
	public void setValue(final TYPE value) {
		setValueInControl(control, converter != null && value != null ? converter.toControl(value) : value);
	}
}
