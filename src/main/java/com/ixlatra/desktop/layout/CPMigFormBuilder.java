/*
 * Builds MigLayout forms with CP defaults. The top form uses CPMigLayout.createForm, while child
 * forms made by createForm and createNoteLabel use createFreeForm. Every builder made here keeps
 * the default font. Submit rows default to the UNDO cancel mode.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.layout.MigLayout;

import org.eclipse.swt.widgets.Label;

/**
 * MigLayout form builder with the CP form layout and default font.
 */
public class CPMigFormBuilder extends MigFormBuilder {

    public CPMigFormBuilder(final AppComposite composite) {
        this(composite, CPMigLayout.createForm());
    }

    public CPMigFormBuilder(final AppComposite composite, final MigLayout layout) {
        super(composite, layout, CPFont.DEFAULT);
    }

    /**
     * A child with a free CP form layout, so nested forms keep the CP look.
     */
    @Override
    public CPMigFormBuilder createForm() {
        final AppComposite c = createChild();
        // The child gets its own builder, so rows added through it lay out inside the child and
        // not in this form.
        return new CPMigFormBuilder(c, CPMigLayout.createFreeForm());
    }

    public SubmitForm createSubmitRow(final String submitButton) {
        return createSubmitRow(submitButton, SubmitForm.CancelMode.UNDO);
    }

    public SubmitForm createSubmitRow(final String submitButton, final SubmitForm.CancelMode cancelMode) {
        return new SubmitForm(getComposite(), submitButton, cancelMode);
    }

    /**
     * Two labels in one child: the name, and under it the name with "Note" appended, small and
     * faded.
     */
    public AppComposite createNoteLabel(final String labelName) {
        final AppComposite composite = createChild();
        // wrap("1") wraps after every component, which stacks the note label under the name label.
        final CPMigFormBuilder form = new CPMigFormBuilder(composite, CPMigLayout.createFreeForm().wrap("1").compact());
        form.createLabel(labelName);
        // Example: labelName "backupFolder" makes the second label from "backupFolderNote".
        final Label lbl = form.createLabel(labelName + "Note");
        lbl.setFont(CPFont.SMALL);
        lbl.setForeground(CPColor.FADED_TEXT);
        return composite;
    }
}
