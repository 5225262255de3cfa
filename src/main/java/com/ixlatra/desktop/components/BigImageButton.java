/*
 * Clickable tile that shows an image with an optional centred caption inside a white, bordered
 * group, and turns a mouse press followed by a release into an SWT.Selection event. One mouse
 * listener is shared by the group, its inner form, the image and the label. They all drive the
 * same mouseDown flag, so a click anywhere on the tile fires the event. Callers subscribe through
 * addSelectionListener, and main builds a small demo window.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

public class BigImageButton extends StyleableGroup {
    /**
     * Set by a press and cleared by every release; a release counts as a click only while this is
     * still true, so a release with no press on the tile fires nothing.
     */
    private boolean mouseDown = false;

    public BigImageButton(Composite parent, Image image, String text) {
        super(parent);

        BigImageButton self = this;

        this.setFillColor(CPColor._CommonColor.WHITE);
        this.setCursor(new Cursor(this.getDisplay(), SWT.CURSOR_HAND));
        this.setTitleFont(CPFont.PORTLET_TITLE);
        this.setTitleColor(CPColor.PORTLET_TITLE);
        this.setBorderColor(CPColor.PORTLET_BORDER);
        this.setBorderWidth(2);

        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                self.mouseDown = true;
            }

            @Override
            public void mouseUp(MouseEvent e) {
                boolean clicked = self.mouseDown;
                // Notify listeners if mouseDown was received prior to this mouseUp
                if (clicked) {
                    // The Event starts empty; notifyListeners fills in its type and widget, and a
                    // TypedListener then routes SWT.Selection to widgetSelected.
                    self.notifyListeners(SWT.Selection, new Event());
                }
                self.mouseDown = false;
            }
        };
        this.addMouseListener(mouseListener);

        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().compact();

        GridFormBuilder contentsForm = form.createForm(1);
        // Each child gets the same listener because SWT delivers mouse events to the control under
        // the pointer, not to its parent; without this, clicks on the inner form, image or caption
        // would not reach the flag.
        contentsForm.getComposite().addMouseListener(mouseListener);
        contentsForm.layout().compact();
        form.layout(contentsForm).fill(true, true).align(SWT.FILL, SWT.CENTER);
        contentsForm.setFont(CPFont.getBold("font.small"));

        ImageWidget imageControl = contentsForm.createImage(image, SWT.DOUBLE_BUFFERED);
        form.layout(imageControl).fill(true, false).align(SWT.CENTER, SWT.CENTER);
        imageControl.addMouseListener(mouseListener);

        // The caption label is created only for non-empty text, so a null or empty text leaves
        // just the image.
        if (LangUtils.hasValue(text)) {
            Label lbl = contentsForm.createLabel();
            lbl.setAlignment(SWT.CENTER);
            lbl.setText(text);
            form.layout(lbl).fill(true, true).align(SWT.CENTER, SWT.CENTER);
            lbl.addMouseListener(mouseListener);
        }
    }

    /**
     * Wraps the listener so it receives typed SelectionEvents, and registers it for both Selection
     * and DefaultSelection; clicks on the tile only ever send SWT.Selection.
     */
    public void addSelectionListener(SelectionListener l) {
        TypedListener typedListener = new TypedListener(l);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    /**
     * Demo: one button fixed at 85 by 85 pixels that prints to standard output when clicked.
     */
    public static void main(String[] args) {
        TestLibPath.addTestDir();
        CPFont.loadFonts(Display.getDefault(), new Properties());

        AppComposite app = AppComposite.createApp();
        CPMigFormBuilder form = new CPMigFormBuilder(app, CPMigLayout.createForm().spacing("15")
            .rowContraints(""));

        Image image = CPImage.getImage("icon_house_red");
        BigImageButton button = new BigImageButton(app, image, "External Big Drive");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                System.out.println("Hello");
            }
        });
        form.layout(button).size("85px!", "85px!");

        app.getShell().setSize(240, 2400);
        app.run();
    }
}
