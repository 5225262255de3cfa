/*
 * Abstract dialog base that gives every subclass the default application font and a way to show a
 * collection of CPErrors.Error values in one message box.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.swt.component.Dialog;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Shell;

/**
 * CrashPlan wraps the SWT Dialog to provide the default font and error handling.
 */
public abstract class CPDialog extends Dialog {

    public CPDialog(Shell parent, String id, int style) {
        super(parent, id, style);
    }

    public CPDialog(Shell parent, String id) {
        super(parent, id);
    }

    public CPDialog(Shell parent) {
        super(parent);
    }

    @Override
    public Font getFont() {
        return CPFont.DEFAULT;
    }

    /**
     * Each error becomes text by looking up its id with its params in Errors. Nothing is shown
     * when the collection has no elements; otherwise the texts are joined with a space after each,
     * e.g. errors A and B give "A B ", in a box whose title is a single space.
     */
    public void showErrors(Collection<CPErrors.Error> errors) {
        List<String> errorStrings = new ArrayList<String>();
        for (CPErrors.Error e : errors) {
            errorStrings.add(Errors.get(e.getId(), (Object[]) e.getParams()));
        }

        boolean hasErrors = LangUtils.hasElements(errors);
        if (!hasErrors) {
            return;
        }

        StringBuilder b = new StringBuilder();
        for (String e : errorStrings) {
            b.append(e).append(" ");
        }
        CPMessageBox mb = new CPMessageBox(getShell());
        mb.setTitle(" ").setMessage(b.toString());
        mb.open();
    }
}
