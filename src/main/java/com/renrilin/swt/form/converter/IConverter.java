package com.renrilin.swt.form.converter;

/**
 * Converts between the value a model stores and the value a control shows.
 */
public interface IConverter<T> {

	/**
	 * The model value of a control value.
	 */
	T fromControl(T controlValue);

	/**
	 * The control value of a model value.
	 */
	T toControl(T modelValue);
}
