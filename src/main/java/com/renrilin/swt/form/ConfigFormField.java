/*
 * Binds one or more SWT controls to a ConfigItem model, converting between model and control
 * values through an optional IConverter. setModel and update push model values into the control
 * through setValueFromModel, which records the pushed model value in value and fires the
 * registered selection listeners when the control is rewritten. getValue reads the model directly
 * when the field is locked, or when a model is set and the field is empty; otherwise it reads the
 * control and converts back. isModified compares that result with the recorded value, and update
 * uses it to decide whether a model change may overwrite the user's edit. Subclasses supply
 * setValueInControl, getValueFromControl and isEmpty.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public abstract class ConfigFormField<CONTROL extends Control, TYPE extends Serializable> {

    /**
     * getControl returns element 0, so at least one control is needed; update enables or disables
     * every element.
     */
    private final CONTROL[] controls;

    /**
     * Last model value pushed into the field, before conversion; it is the baseline that
     * isModified compares against.
     */
    private TYPE value;

    private ConfigItem<TYPE> model;

    /**
     * Null means model and control values are used unchanged; toControl maps model to control,
     * fromControl maps back.
     */
    private IConverter<TYPE> converter;

    /**
     * Notified only by programmatic rewrites in setValueFromModel, not by setValue.
     */
    private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

    /*********************************************
     ************ CONSTRUCTORS *******************
     ********************************************/

    public ConfigFormField(final ConfigItem<TYPE> lModel, final CONTROL... lControl) {
        // Controls are assigned before setModel because setValueFromModel reads and writes the
        // control.
        this.controls = lControl;
        if (lModel != null) {
            // makes sure controls are initialized
            this.setModel(lModel);
        }
    }

    public ConfigFormField(final ConfigItem<TYPE> lModel, final IConverter<TYPE> lConverter,
        final CONTROL... lControl) {
        this.controls = lControl;
        this.converter = lConverter;
        if (lModel != null) {
            // makes sure controls are initialized
            this.setModel(lModel);
        }
    }

    /*********************************************
     ************ PRIVATE METHODS ****************
     ********************************************/

    private void setValueFromModel(TYPE v) {
        // for comparisons later
        this.value = v;
        // convert model value to control value
        TYPE convertedValue = this.converter != null ? this.converter.toControl(v) : v;
        // The control is rewritten only when its current value differs from the converted model
        // value, or always when the model is locked, so the control shows the model value.
        TYPE controlValue = this.getValueFromControl();
        if ((this.model != null && this.model.isLocked()) || !equals(convertedValue, controlValue)) {
            // set the value~!
            this.setValueInControl(convertedValue);

            // If a change has happened programatically, we need to let 
            // any selection listeners know
            if (controls != null) {
                // Each listener gets a synthetic SelectionEvent whose widget is the first control;
                // the event is built here and handed to the listener directly.
                for (SelectionListener listener : this.selectionListeners) {
                    Event ev = new Event();
                    ev.widget = this.getControl();
                    SelectionEvent se = new SelectionEvent(ev);
                    listener.widgetSelected(se);
                }
            }
        }
        // else do nothing; no change occured
    }

    /*********************************************
     ************ CONTROL INTEROPERABILITY *******
     ********************************************/

    protected abstract void setValueInControl(final TYPE newValue);

    public final CONTROL getControl() {
        return controls[0];
    }

    public final CONTROL[] getControls() {
        return controls;
    }

    public final TYPE getValue() {
        TYPE result;
        // A locked model always wins over the control; with a model and an empty field, the model
        // value is returned, so a blank control does not read as a change.
        if (this.isLocked() || (this.model != null && this.isEmpty())) {
            result = this.getModel().getValue();
        } else {
            // get the value
            final TYPE valueFromControl = this.getValueFromControl();
            // convert the control value to the model value
            result = this.converter != null ? this.converter.fromControl(valueFromControl) : valueFromControl;
        }
        return result;
    }

    /**
     * Writes only to the control; value and the model stay untouched and no listener fires, so
     * isModified turns true if the new value differs from the last model value.
     */
    public final void setValue(TYPE value) {
        // convert the value into the control value
        TYPE convertedValue = this.converter != null ? this.converter.toControl(value) : value;
        // set it into the control
        this.setValueInControl(convertedValue);
    }

    protected abstract TYPE getValueFromControl();

    /*********************************************
     ************ MODEL INTEROPERABILITY *********
     ********************************************/

    public abstract boolean isEmpty();

    /**
     * A locked field never counts as modified, whatever the control shows.
     */
    public final boolean isModified() {
        TYPE t = this.getValue();
        TYPE v = this.value;
        return !equals(t, v) && !this.isLocked();
    }

    public final boolean isLocked() {
        return this.model != null && this.model.isLocked();
    }

    /**
     * Returns true only on a conflict: the field holds an edit, the model changed to a different
     * value, and neither force nor a lock applies. Example: recorded 5, user typed 7, model now 9,
     * force false; 7 is not 9, so the control is kept and the result is true. With force true, 9
     * is written and the result is false.
     */
    public final boolean update(final boolean force) {
        if (this.model != null) {
            // Non-short-circuit | on booleans gives the same result as || here.
            boolean ignoreChange = force | this.model.isLocked();
            final TYPE modelValue = this.model.getValue();
            if (this.isModified()) {
                // An edit that already equals the model is synced so the baseline catches up.
                if (ignoreChange || equals(this.getValue(), modelValue)) {
                    this.setValueFromModel(modelValue);
                }
                return !ignoreChange && !equals(this.value, modelValue) && !equals(this.getValue(), modelValue);
            } else {
                this.setValueFromModel(modelValue);
                // Enabled state is refreshed only in the unmodified branch; controls are disabled
                // while the model is locked.
                for (final CONTROL c : this.controls) {
                    c.setEnabled(!this.model.isLocked());
                }
                return false;
            }
        }
        return false;
    }

    public final ConfigItem<TYPE> getModel() {
        return this.model;
    }

    /**
     * A null model records null as the baseline and pushes null, through the converter if any,
     * into the control.
     */
    public final void setModel(ConfigItem<TYPE> model) {
        this.model = model;
        if (this.model != null) {
            TYPE modelValue = this.model.getValue();
            this.setValueFromModel(modelValue);
        } else {
            TYPE nullValue = null;
            this.setValueFromModel(nullValue);
        }
    }

    /*********************************************
     ************ UTILITY FUNCTIONS **************
     ********************************************/

    public static boolean equals(final Object c1, final Object c2) {
        // Null-safe comparison: two nulls are equal, and null never equals a non-null value.
        if (c1 == null) {
            return c2 == null;
        } else {
            if (c2 == null) {
                return false;
            }
            return c1.equals(c2);
        }
    }

    /**
     * When the form model is updated programatically and not from within the form, the model changes without notifying
     * any observers. For some form fields, this is necessary functionality. Adding a listener will ensure the field
     * updates during programatic changes.
     * 
     * @param listener
     */
    public void addSelectionListener(SelectionListener listener) {
        // An ArrayList allows duplicates, so adding a listener twice calls it twice per change;
        // remove drops one occurrence.
        this.selectionListeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        this.selectionListeners.remove(listener);
    }
}
