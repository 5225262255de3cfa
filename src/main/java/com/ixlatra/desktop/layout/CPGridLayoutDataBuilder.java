/*
 * Adds nothing to GridLayoutDataBuilder; both constructors forward unchanged, one unbound and one
 * tied to a control, giving CP code its own type.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.widgets.Control;

/**
 * Grid layout data builder of the CP forms.
 */
public class CPGridLayoutDataBuilder extends GridLayoutDataBuilder {

    public CPGridLayoutDataBuilder() {
        super();
    }

    public CPGridLayoutDataBuilder(final Control control) {
        super(control);
    }
}
