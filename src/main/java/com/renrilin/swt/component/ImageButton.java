/*
 * Three-slice image button: left, middle and right ImageWidgets sit in three compact columns, and
 * the middle slice carries optional localized text. Mouse and mouse-track listeners on the slices
 * keep the mouseDown and mouseOver flags. setImage then picks the slice images from the skin in
 * priority order: disabled, down, hover, enabled. A mouse release inside the client area fires
 * SWT.Selection, which addSelectionListener delivers to SelectionListeners through a
 * TypedListener. main is a demo in which one button toggles the other's enabled state.
 */
package com.renrilin.swt.component;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.utils.LangUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TypedListener;

public class ImageButton extends AppComposite {
    private static final Logger log = Logger.getLogger(ImageButton.class.getName());

    private final ImageWidget left;
    private final ImageWidget middle;
    private final ImageWidget right;
    /**
     * Holds one image set per state (enabled, disabled, down, hover), each with left, middle and
     * right images and an isAvailable check.
     */
    private ImageSkin.ButtonSkin skin;

    private boolean mouseOver = false;
    private boolean mouseDown = false;

    public ImageButton(AppComposite parent, ImageSkin.ButtonSkin skin) {
        this(parent, skin, null);
    }

    public ImageButton(AppComposite parent, ImageSkin.ButtonSkin skin, String textName) {
        // Reuses the parent's id, so text keys resolve under the parent's namespace.
        super(parent, parent.getId(), SWT.DOUBLE_BUFFERED);
        GridLayoutBuilder.create(this).columns(3).compact();
        this.skin = skin;

        // The slices start with the enabled images whether or not that set is available.
        this.left = new ImageWidget(this, skin.enabled.left, SWT.DOUBLE_BUFFERED);
        this.middle = new ImageWidget(this, skin.enabled.middle, SWT.DOUBLE_BUFFERED);
        if (LangUtils.hasValue(textName)) {
            this.middle.setText(getString(textName));
        }
        // Centers the label over the middle slice with 7-pixel left and right margins.
        this.middle.textLayout().align(SWT.CENTER, SWT.CENTER).margin(7, 0, 7, 0);
        this.right = new ImageWidget(this, skin.enabled.right, SWT.DOUBLE_BUFFERED);
        this.setCursor(new Cursor(this.getDisplay(), SWT.CURSOR_HAND));

        MouseAdapter mouseListener = new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                ImageButton self = ImageButton.this;
                self.mouseDown = true;
                self.setImage();
            }

            public void mouseUp(MouseEvent e) {
                ImageButton self = ImageButton.this;
                Rectangle bounds = self.getClientArea();
                // A release counts as a click only when its point lies in the client area.
                // Releasing after dragging out produces no selection.
                if (bounds.contains(e.x, e.y)) {
                    self.notifyListeners(SWT.Selection, new Event());
                }
                self.mouseDown = false;
                self.setImage();
            }
        };
        // The slices cover the composite, so they receive most mouse events. Each slice gets the
        // same listener.
        this.left.addMouseListener(mouseListener);
        this.middle.addMouseListener(mouseListener);
        this.right.addMouseListener(mouseListener);
        this.addMouseListener(mouseListener);

        MouseTrackAdapter mouseTrackListener = new MouseTrackAdapter() {
            public void mouseEnter(MouseEvent event) {
                ImageButton self = ImageButton.this;
                self.mouseOver = true;
                self.setImage();
            }

            public void mouseExit(MouseEvent event) {
                ImageButton self = ImageButton.this;
                self.mouseOver = false;
                // Leaving also clears mouseDown, so a press followed by a drag out drops back to
                // the normal image.
                self.mouseDown = false;
                self.setImage();
            }
        };
        this.left.addMouseTrackListener(mouseTrackListener);
        this.middle.addMouseTrackListener(mouseTrackListener);
        this.right.addMouseTrackListener(mouseTrackListener);
        // This dispatches to the override below, which attaches the listener to the three slices
        // again and not to the composite itself.
        this.addMouseTrackListener(mouseTrackListener);
    }

    public String getTextName() {
        return this.middle.getText();
    }

    public void setTextName(String name) {
        if (LangUtils.hasValue(name)) {
            this.middle.setText(getString(name));
        } else {
            this.middle.setText(null);
        }
    }

    /**
     * When several states apply, the first available set wins. For example, a disabled button with
     * no disabled images shows its down, hover or enabled set instead. If no set is available, a
     * warning with a stack trace is logged and the images stay unchanged.
     */
    private void setImage() {
        if (this.isDisposed()) return;

        if (!this.isEnabled() && this.skin.disabled.isAvailable()) {
            this.left.setImage(this.skin.disabled.left);
            this.middle.setImage(this.skin.disabled.middle);
            this.right.setImage(this.skin.disabled.right);
        } else if (this.mouseDown && this.skin.down.isAvailable()) {
            this.left.setImage(this.skin.down.left);
            this.middle.setImage(this.skin.down.middle);
            this.right.setImage(this.skin.down.right);
        } else if (this.mouseOver && this.skin.hover.isAvailable()) {
            this.left.setImage(this.skin.hover.left);
            this.middle.setImage(this.skin.hover.middle);
            this.right.setImage(this.skin.hover.right);
        } else if (this.skin.enabled.isAvailable()) {
            this.left.setImage(this.skin.enabled.left);
            this.middle.setImage(this.skin.enabled.middle);
            this.right.setImage(this.skin.enabled.right);
        } else {
            DebugRuntimeException e = new DebugRuntimeException("Missing ImageButton skin.");
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Listeners go only to the three slices, where the pointer actually is.
     */
    public void addMouseTrackListener(MouseTrackListener mouseTrackListener) {
        this.left.addMouseTrackListener(mouseTrackListener);
        this.middle.addMouseTrackListener(mouseTrackListener);
        this.right.addMouseTrackListener(mouseTrackListener);
    }

    /**
     * One TypedListener serves both Selection and DefaultSelection. The mouse handler above only
     * raises Selection.
     */
    public void addSelectionListener(SelectionListener listener) {
        TypedListener typedListener = new TypedListener(listener);
        this.addListener(SWT.Selection, typedListener);
        this.addListener(SWT.DefaultSelection, typedListener);
    }

    /**
     * Removal passes the untyped listener, which lets SWT find the TypedListener that wraps it for
     * each event type.
     */
    public void removeSelectionListener(SelectionListener listener) {
        this.removeListener(SWT.Selection, listener);
        this.removeListener(SWT.DefaultSelection, listener);
    }

    /**
     * Refreshes the images so a disabled skin shows immediately.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.setImage();
    }

    /**
     * Applies the new skin to the current state without waiting for the next mouse event.
     */
    public void setSkin(ImageSkin.ButtonSkin skin) {
        this.skin = skin;
        this.setImage();
    }

    public static void main(String[] args) {

        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setLayout(new GridLayout());
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

        AppComposite app = new AppComposite(shell);
        GridLayoutBuilder.create(app);

        final ImageButton button2 = new ImageButton(app, new ImageSkin.ButtonSkin(), "!Test Button A");
        button2.setEnabled(false);
        ImageButton button1 = new ImageButton(app, new ImageSkin.ButtonSkin(), "!Test Button B");
        button1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                button2.setEnabled(!button2.getEnabled());
            }
        });
        shell.setSize(600, 500);
        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
