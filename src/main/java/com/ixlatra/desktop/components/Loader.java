/*
 * Shows a canvas cycling through the frames of the loader GIF, beside a wrapping label. The frames
 * become Images once, in the constructor, and are disposed with the composite. start shows the
 * icon, resets the stopwatch and begins a chain of display timers in animate. Each timer waits the
 * current frame's delay, then advances and redraws. stop only clears the flag, so the pending
 * timer ends the chain. With no GIF, or a single frame, nothing animates.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Stopwatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A "please wait" line: the animated loader image and a message. The animation runs between
 * start() and stop(); the stopwatch measures the time since the last start.
 */
public class Loader extends AppComposite {

    private final Canvas icon;
    private final Label text;
    private final Image[] frames;
    private final int[] delays;
    private int frame = 0;
    private boolean running = false;
    private Stopwatch stopwatch = new Stopwatch();

    public Loader(final Composite parent) {
        // text keys are looked up under the parent's id
        super(parent, parent instanceof AppComposite ? ((AppComposite) parent).getId() : null, SWT.NONE);
        GridLayoutBuilder.create(this).columns(2).compact().spacing(5, 0);

        final ImageLoader gif = CPImage.getAnimatedGif(CPImage.Animation.LOADER);
        if (gif != null && gif.data != null && gif.data.length > 0) {
            // frames and delays run in parallel, one entry per GIF frame.
            frames = new Image[gif.data.length];
            delays = new int[gif.data.length];
            for (int i = 0; i < gif.data.length; i++) {
                final ImageData data = gif.data[i];
                frames[i] = new Image(getDisplay(), data);
                // GIF delays are in hundredths of a second
                delays[i] = Math.max(data.delayTime * 10, 50);
            }
        } else {
            // Empty arrays keep the paint listener and animate working without a GIF; the canvas
            // then gets a 0 by 0 size.
            frames = new Image[0];
            delays = new int[0];
        }

        icon = new Canvas(this, SWT.DOUBLE_BUFFERED);
        icon.addPaintListener(new PaintListener() {
            public void paintControl(final PaintEvent e) {
                if (frames.length > 0) {
                    // The modulo keeps the index inside the array for any value of frame.
                    e.gc.drawImage(frames[frame % frames.length], 0, 0);
                }
            }
        });
        final Point size = frames.length > 0 ? new Point(frames[0].getBounds().width, frames[0].getBounds().height) : new Point(0, 0);
        new GridLayoutDataBuilder(icon).size(size.x, size.y).align(SWT.CENTER, SWT.CENTER);

        text = new Label(this, SWT.WRAP);
        text.setFont(CPFont.DEFAULT);
        new GridLayoutDataBuilder(text).fill(true, false);

        addDisposeListener(e -> {
            // The Images made in the constructor belong to this loader and are released when it is
            // disposed.
            for (final Image i : frames) {
                i.dispose();
            }
        });
    }

    /**
     * The message of the text key, filled with the params.
     */
    public void setText(final String key, final Object... params) {
        text.setText(getString(key, params));
    }

    public void hideIcon() {
        // Stopping first means the pending timer returns without redrawing the hidden canvas.
        stop();
        SWTUtil.setVisible(icon, false);
        layout(true, true);
    }

    public void start() {
        // The icon is shown even when already running, which undoes hideIcon; the stopwatch
        // restarts only on a change from stopped to running.
        SWTUtil.setVisible(icon, true);
        if (running) {
            return;
        }
        running = true;
        stopwatch = new Stopwatch();
        animate();
        // Lays out this composite and its children, so a reappearing icon gets its space.
        layout(true, true);
    }

    public void stop() {
        running = false;
    }

    public void setRunning(final boolean run) {
        if (run) {
            start();
        } else {
            stop();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    /**
     * The height the loader needs.
     */
    public int getHeight() {
        // Preferred height, computed with no width or height hint.
        return computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
    }

    private void animate() {
        if (!running || isDisposed() || frames.length < 2) {
            return;
        }
        // The wait is the delay of the frame on screen; after it the next frame is drawn.
        getDisplay().timerExec(delays[frame % delays.length], new Runnable() {
            public void run() {
                // Checked again inside the timer, because stop or dispose may happen during the
                // wait.
                if (!running || isDisposed()) {
                    return;
                }
                frame = (frame + 1) % frames.length;
                icon.redraw();
                animate();
            }
        });
    }
}
