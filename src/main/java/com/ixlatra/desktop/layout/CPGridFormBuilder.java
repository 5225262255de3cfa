/*
 * Builds SWT grid forms styled for the desktop client by extending GridFormBuilder. Each builder
 * lays out its composite through a CPGridLayoutBuilder and uses CPGridLayoutDataBuilder for
 * per-control settings. Factory methods add widgets to the builder's composite, some with the
 * client's fonts, skins or colors applied. Nested forms from createForm and createNoteLabel are
 * CPGridFormBuilder instances too, so the same layout classes apply inside them. The main method
 * is a demo that stacks text inputs and labels in a compact window.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CPGridFormBuilder extends GridFormBuilder {

    public CPGridFormBuilder(final AppComposite composite) {
        // The form font defaults to CPFont.DEFAULT.
        this(composite, CPFont.DEFAULT);
    }

    public CPGridFormBuilder(final AppComposite composite, final Font font) {
        // The layout builder is created for the same composite the form fills, so column and
        // margin settings apply to that composite.
        super(composite, new CPGridLayoutBuilder(composite), font);
    }

    @Override
    public TextComposite createTextComposite(final String text, final Object... textParams) {
        // Supplies the regular, bold, italic and bold-italic variants of the "font.default"
        // family, so styled runs in the text keep one typeface; textParams pass through unchanged.
        return createTextComposite(text, CPFont.DEFAULT, CPFont.getBold("font.default"), CPFont.getItalic("font.default"),
                CPFont.getBoldItalic("font.default"), textParams);
    }

    @Override
    public GridFormBuilder createForm(final String id, final int columns, final int style) {
        // The child form gets CPFont.DEFAULT from the one-argument constructor, not this builder's
        // font, and its column count is set on its own layout.
        final AppComposite c = createChild(id, style);
        final GridFormBuilder form = new CPGridFormBuilder(c);
        form.layout().columns(columns);
        return form;
    }

    @Override
    public GridLayoutDataBuilder layout(final Control c) {
        // A null control yields a data builder with no control attached; otherwise the data
        // builder targets c.
        if (c != null) {
            return new CPGridLayoutDataBuilder(c);
        } else {
            return new CPGridLayoutDataBuilder();
        }
    }

    public SubmitForm createSubmitRow(final String submitButton) {
        return createSubmitRow(submitButton, SubmitForm.CancelMode.UNDO);
    }

    public SubmitForm createSubmitRow(final String submitButton, final SubmitForm.CancelMode cancelMode) {
        return new SubmitForm(getComposite(), submitButton, cancelMode);
    }

    public Loader createLoader(final String name) {
        final Loader l = new Loader(getComposite());
        // Text is only set when LangUtils.hasValue accepts the name; otherwise the loader is
        // returned without calling setText.
        if (LangUtils.hasValue(name)) {
            l.setText(name);
        }
        return l;
    }

    public ImageButton createImageButton(final String skinName) {
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    public ImageButton createSubmitImageButton(final String skinName) {
        final ImageButton button = createImageButton(CPImage.getButtonSkin(skinName));
        return button;
    }

    @Override
    public ProgressBar createProgress(final ImageSkin.ProgressSkin skin, final int style) {
        // A null skin falls back to the "progress_active" progress skin; a skin passed by the
        // caller is used as given.
        final ImageSkin.ProgressSkin progSkin = (skin == null) ? CPImage.getProgressSkin("progress_active") : skin;
        return super.createProgress(progSkin, style);
    }

    public FileLink createFileLink() {
        final FileLink link = new FileLink(getComposite());
        link.setFont(getFont());
        return link;
    }

    @Override
    public LabeledText createLabeledText(final String labelText) {
        final LabeledText text = super.createLabeledText(labelText);
        // Only the label part switches to the small font; the text field keeps whatever the
        // superclass set.
        text.setLabelFont(CPFont.SMALL);
        return text;
    }

    public BandwidthSelector createBandwidthSelector() {
        final BandwidthSelector selector = new BandwidthSelector(getComposite(), getFont(), getChangeListener());
        return selector;
    }

    public AppComposite createNoteLabel(final String labelName) {
        // Wraps two labels in a compact child form: for "quota" it shows a label named "quota"
        // followed by one named "quotaNote" in the small, faded style, and the composite is
        // returned so the caller can lay it out.
        final AppComposite composite = createChild();
        GridFormBuilder form = new CPGridFormBuilder(composite);
        form.layout().compact();
        form.createLabel(labelName);
        final Label lbl = form.createLabel(labelName + "Note");
        lbl.setFont(CPFont.SMALL);
        lbl.setForeground(CPColor.FADED_TEXT);
        return composite;
    }

    public static void main(final String[] args) {
        final AppComposite app = AppComposite.createApp();

        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.layout().compact();

        form.createTextInput();
        form.createTextInput();
        form.createLabel("!TEST");
        form.createLabel("!TEST");
        form.createLabel();
        form.createTextInput();

        app.getShell().setSize(100, 130);

        app.run();
    }
}
