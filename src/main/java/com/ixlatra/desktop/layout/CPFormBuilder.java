/*
 * Creates the CP widgets on one AppComposite and hands out layout data for them. Each
 * layout(control) call clones a template data builder for that control, so settings made on one
 * control's data never reach another's. setFormLayoutDataBuilder replaces that template both here
 * and in FormBuilder, keeping the two in step.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.FormLayoutBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Form builder on a FormLayout with the default font; layout(control) gives CP layout data
 * builders, and it makes the CP widgets (loader, submit row, skinned buttons and progress).
 */
public class CPFormBuilder extends FormBuilder {

    /**
     * Template cloned by layout(control); a fresh CP builder until setFormLayoutDataBuilder
     * replaces it.
     */
    private CPFormLayoutDataBuilder layoutData = new CPFormLayoutDataBuilder();

    public CPFormBuilder(final AppComposite composite) {
        this(composite, CPFont.DEFAULT);
    }

    public CPFormBuilder(final AppComposite composite, final Font font) {
        super(composite, new FormLayoutBuilder(composite), font);
    }

    /**
     * A data builder given here is the template that layout(control) copies; a CP one keeps its
     * CP features.
     */
    public void setFormLayoutDataBuilder(final CPFormLayoutDataBuilder layoutData) {
        this.layoutData = layoutData;
        // Updating both keeps this builder and FormBuilder working from the same template.
        super.setFormLayoutDataBuilder(layoutData);
    }

    @Override
    public CPFormLayoutDataBuilder layout(final Control c) {
        // The cast relies on clone returning an object of the template's own class, which is
        // always a CPFormLayoutDataBuilder here.
        return (CPFormLayoutDataBuilder) layoutData.clone(c);
    }

    public Label createLabel(final String text, final int style) {
        // Delegates with an empty parameter array so callers need not pass one.
        return createLabel(text, style, new Object[0]);
    }

    public Loader createLoader(final String name, final Object... params) {
        final Loader l = new Loader(getComposite());
        // A null or empty name leaves the loader without text, and params are then ignored.
        if (LangUtils.hasValue(name)) {
            l.setText(name, params);
        }
        return l;
    }

    public SubmitForm createSubmitRow(final String submitButton) {
        return new SubmitForm(getComposite(), submitButton);
    }

    public ImageButton createImageButton(final String skinName) {
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    /**
     * A null skin gives the "progress_active" skin.
     */
    @Override
    public ProgressBar createProgress(final ImageSkin.ProgressSkin skin, final int style) {
        // Example: createProgress(null, SWT.NONE) builds the bar with the progress_active skin;
        // any skin that is given is passed through unchanged.
        final ImageSkin.ProgressSkin progSkin = (skin == null) ? CPImage.getProgressSkin("progress_active") : skin;
        return super.createProgress(progSkin, style);
    }

    public FileLink createFileLink(final boolean launchParent) {
        final FileLink link = new FileLink(getComposite(), launchParent);
        // FileLink gets the builder's font explicitly, so it matches the form's other text.
        link.setFont(getFont());
        return link;
    }
}
