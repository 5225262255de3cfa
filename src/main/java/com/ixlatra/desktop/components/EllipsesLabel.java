/*
 * Shows a looked-up message padded to a fixed length. While it runs, the message is shown again
 * every INTERVAL milliseconds with one more dot, wrapping back to none. start begins a
 * self-repeating display timer through tick. stop clears the flag, so the pending tick returns,
 * and resets the dots. setText may be called at any time and keeps the current dot count.
 */
package com.ixlatra.desktop.components;

import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A message followed by dots that count up while it runs: "Working", "Working.", "Working.."
 * and so on.
 */
public class EllipsesLabel extends AppComposite {

    private static final int INTERVAL = 500;
    private static final int MAX_DOTS = 3;

    private final Label label;
    private String text = "";
    private int dots = 0;
    private boolean running = false;

    public EllipsesLabel(final Composite parent) {
        // text keys are looked up under the parent's id
        super(parent, parent instanceof AppComposite ? ((AppComposite) parent).getId() : null, SWT.NONE);
        setLayout(new FillLayout());
        label = new Label(this, SWT.NONE);
    }

    /**
     * The message of the text key.
     */
    public void setText(final String key) {
        this.text = getString(key);
        showText();
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        tick();
    }

    public void stop() {
        running = false;
        dots = 0;
        showText();
    }

    private void tick() {
        if (!running || isDisposed()) {
            return;
        }
        showText();
        // Dots cycle 0, 1, 2, 3, 0 because the modulus is MAX_DOTS + 1; the count advances after
        // showing, so the first tick shows the bare text.
        dots = (dots + 1) % (MAX_DOTS + 1);
        // Each tick schedules the next one; the chain ends only when running is false or the
        // widget is disposed.
        getDisplay().timerExec(INTERVAL, new Runnable() {
            public void run() {
                tick();
            }
        });
    }

    private void showText() {
        if (isDisposed()) {
            return;
        }
        // Example: "Working" with one dot becomes "Working." plus two spaces, ten characters, the
        // same length as with three dots.
        final StringBuilder b = new StringBuilder(text);
        for (int i = 0; i < dots; i++) {
            b.append('.');
        }
        // room for all dots, so the width does not change while it runs
        for (int i = dots; i < MAX_DOTS; i++) {
            b.append(' ');
        }
        label.setText(b.toString());
    }
}
