/*
 * Shows progress as two side-by-side child composites in a form layout. The left one is stretched
 * from the bar's left edge to a fraction of its width and carries the skin's foreground. The right
 * one is attached to the left one's right edge and fills the rest with the background or
 * indeterminate look. setStyle assigns images or colors from the skin, and layoutBar moves the
 * left part's right attachment; setIndeterminate needs both, setCompleteRatio only the second and
 * setSkin only the first.
 */
package com.renrilin.swt.component;

import com.renrilin.logging.Format42;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Button;

public class ProgressBar extends AppComposite {
    private static final Logger log = Logger.getLogger(ProgressBar.class.getName());

    private static final int DEFAULT_HEIGHT = 12;

    /**
     * Default skin, replaced in the constructor only when a non-null skin is passed.
     */
    private ImageSkin.ProgressSkin skin = new ImageSkin.ProgressSkin();

    /**
     * Field initializers run after super(...), so the builder is bound to this composite before
     * the constructor body creates the two parts.
     */
    final FormBuilder form = new FormBuilder(this);

    private final AppComposite left;
    private final AppComposite right;

    private boolean indeterminate = false;
    private double ratioComplete = 0;

    public ProgressBar(AppComposite parent) {
        this(parent, null, 0);
    }

    public ProgressBar(AppComposite parent, ImageSkin.ProgressSkin skin) {
        this(parent, skin, 0);
    }

    public ProgressBar(AppComposite parent, ImageSkin.ProgressSkin skin, int style) {
        super(parent, parent.getId(), style);

        if (skin != null) {
            this.skin = skin;
            assert this.skin.isImage();
        }

        // create the left part, which grows with the progress and holds the complete foreground.
        this.left = form.createChild();
        // Starts with zero width (attachment at 0%); layoutBar moves this edge afterwards.
        form.layout(this.left).leftEdge().topEdge().right(new FormAttachment(0)).bottomEdge();

        // create the right part, which holds the incomplete background.
        this.right = form.createChild();
        form.layout(this.right).leftEdge(this.left).topEdge().rightEdge().bottomEdge();

        // Colors or images can only be assigned once both parts exist; layoutBar then places the
        // left part's edge for the initial state.
        setStyle();

        layoutBar();
    }

    private void layoutBar() {
        // The ratio is scaled to a fraction of 100000 because FormAttachment takes an integer
        // numerator and denominator; for example 0.005 gives 500/100000, half a percent of the
        // width, which a denominator of 100 would truncate to zero.
        int denominator = 1000 * 100;
        if (indeterminate) {
            // Indeterminate collapses the left part, so the right part with the indeterminate look
            // covers the whole bar.
            form.layout(this.left).right(new FormAttachment(0));
        } else {
            int numerator = (int) (ratioComplete * denominator);
            form.layout(this.left).right(new FormAttachment(numerator, denominator, 0));
        }
        // Lays out this composite and all descendants so the moved attachment shows at once.
        layout(true, true);
    }

    /**
     * Get current percentage complete.
     * 
     * @return returns value between 0.0 and 1.0
     */
    public double getCompleteRatio() {
        return ratioComplete;
    }

    /**
     * Set current percentage complete. Should be between 0 and 1.
     */
    public boolean setCompleteRatio(double lRatioComplete) {
        assert lRatioComplete >= 0.0 && lRatioComplete <= 1.0 : "lRatioComplete=" + lRatioComplete;
        boolean changed = false;
        // Exact comparison: the bar is relaid and true returned only when the value actually
        // differs.
        if (this.ratioComplete != lRatioComplete) {
            this.ratioComplete = lRatioComplete;
            layoutBar();

            changed = true;
        }
        return changed;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public boolean setIndeterminate(boolean indeterminate) {
        boolean changed = false;
        if (indeterminate != this.indeterminate) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(getClass().getSimpleName() + "@" + hashCode() + " - CHANGED TYPE - indeterminate=" + indeterminate);
            }
            this.indeterminate = indeterminate;
            // setStyle swaps the right part between the background and indeterminate look;
            // layoutBar then collapses the left part or restores it to the stored ratio, which is
            // kept while indeterminate.
            setStyle();
            layoutBar();

            changed = true;
        }
        return changed;
    }

    public boolean setSkin(ImageSkin.ProgressSkin skin) {
        boolean changed = false;
        // Reference comparison, so an equal but distinct skin object still counts as a change;
        // only the look is reapplied because the skin does not move the split.
        if (this.skin != skin) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(getClass().getSimpleName() + "@" + hashCode() + " - CHANGED SKIN - " + skin.hashCode());
            }
            this.skin = skin;
            setStyle();
            changed = true;
        }
        return changed;
    }

    private void setStyle() {
        if (skin.isImage()) {
            this.left.setBackgroundImage(skin.getForegroundImage());
            if (indeterminate) {
                this.right.setBackgroundImage(skin.getIndeterminateImage());
            } else {
                this.right.setBackgroundImage(skin.getBackgroundImage());
            }
        } else {
            // Image skins set background images, so color skins clear them first to let the colors
            // show.
            this.left.setBackgroundImage(null);
            this.left.setBackground(skin.getForegroundColor());

            if (indeterminate) {
                this.right.setBackgroundImage(null);
                this.right.setBackground(skin.getIndeterminateColor());
            } else {
                // default color
                this.right.setBackgroundImage(null);
                this.right.setBackground(skin.getBackgroundColor());
            }
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point p = super.computeSize(wHint, hHint, changed);
        // Only the height is overridden, and only without a height hint: an image skin uses its
        // indeterminate image's height, a color skin DEFAULT_HEIGHT of 12; the width comes from
        // the superclass.
        if (skin.isImage()) {
            if (hHint == SWT.DEFAULT) {
                p.y = skin.getIndeterminateImage().getBounds().height;
            }
        } else {
            if (hHint == SWT.DEFAULT) {
                p.y = DEFAULT_HEIGHT;
            }
        }
        return p;
    }

    public static void main(String[] args) {

        Format42.start(Level.FINEST);

        AppComposite app = AppComposite.createApp();
        final ProgressBar bar = new ProgressBar(app);
        bar.setCompleteRatio(0.005);

        Button b = new Button(app, SWT.NONE);
        b.setText("Increase");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                double ratio = bar.getCompleteRatio() + 0.2;
                bar.setCompleteRatio(ratio);
            }
        });

        b = new Button(app, SWT.NONE);
        b.setText("Toggle Indeterminate");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                bar.setIndeterminate(!bar.isIndeterminate());
            }
        });

        new GridLayoutDataBuilder(bar).fill(true, false);
        app.getShell().setSize(210, 250);
        app.run();
    }

}
