/*
 * A composite that draws its own rounded frame: an optional translucent fill, an optional border
 * and a title laid over the top border, with children kept inside a padded client area. The
 * title's pixel size is measured by calculateTitleSize when the title or font changes. That cached
 * size drives the paddings in computeSize and getClientArea as well as the frame offset in
 * paintControl. Painting is done by a paint listener that delegates to paintControl, with double
 * buffering added to the style.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class StyleableGroup extends AppComposite {

    private int borderWidth = 2;
    private Color borderColor;

    private String title;
    private Color titleColor;
    private Color titleBackgroundColor;
    private Font titleFont;

    protected Color fillColor;
    /**
     * Alpha from 0 (transparent) to 255 (opaque), used only when painting the fill.
     */
    protected int fillAlpha = 255;

    /**
     * Both stay 0 until a title is set, so the layout then uses the minimum top padding of 4.
     */
    private int titleHeight;
    private int titleWidth;

    private static int CORNER_ARC_HEIGHT = 20;
    private static int TITLE_INDENT = 17;
    private static int TITLE_PADDING = 5;

    public StyleableGroup(Composite parent) {
        this(parent, SWT.NONE);
    }

    public StyleableGroup(Composite parent, int style) {
        this(parent, null, SWT.DOUBLE_BUFFERED | style);
    }

    public StyleableGroup(Composite parent, String id, int style) {
        // DOUBLE_BUFFERED is added here whichever constructor is used.
        super(parent, id, SWT.DOUBLE_BUFFERED | style);

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                StyleableGroup.this.paintControl(event);
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                layoutControls();
            }
        });
    }

    @Override
    public Color getBackground() {
        // Reports the fill color as the background so callers such as the title mask in
        // paintControl match the painted interior; without a fill, a new white color is returned.
        if (fillColor != null) {
            return fillColor;
        } else {
            return new Color(Display.getCurrent(), 255, 255, 255);
        }
    }

    /**
     * @return Returns the borderColor.
     */
    public Color getBorderColor() {
        return borderColor;
    }

    /**
     * @param borderColor
     *            The borderColor to set.
     */
    public void setBorderColor(Color borderColor) {
        // Border, fill and title colors take effect on the next paint; these setters do not call
        // redraw.
        this.borderColor = borderColor;
    }

    /**
     * @return Returns the borderWidth.
     */
    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * @param borderWidth
     *            The borderWidth to set.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    /**
     * @return Returns the fillColor.
     */
    public Color getFillColor() {
        return fillColor;
    }

    /**
     * @param fillColor
     *            The fillColor to set.
     */
    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * @return Returns the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *            The title to set.
     */
    public void setTitle(String title) {
        this.title = title;

        // The new text is measured before redrawing so the padding and the gap in the border fit
        // it.
        calculateTitleSize();
        redraw();
    }

    /**
     * @return Returns the titleColor.
     */
    public Color getTitleColor() {
        return titleColor;
    }

    /**
     * @param titleColor
     *            The titleColor to set.
     */
    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    public Color getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    public void setTitleBackgroundColor(Color titleBackgroundColor) {
        this.titleBackgroundColor = titleBackgroundColor;
    }

    /**
     * @return Returns the titleFont.
     */
    public Font getTitleFont() {
        return titleFont;
    }

    /**
     * @param titleFont
     *            The titleFont to set.
     */
    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;

        // Re-measures any title already set, since the same text in another font has another size;
        // measuring uses the current font, so font and title may be set in either order.
        calculateTitleSize();
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;

    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        int sidePadding = borderWidth + 3;
        // The title height is used as padding at both top and bottom, at least 4 pixels; e.g.
        // borderWidth 1 and a title 19 pixels high give side padding 4 and top padding 19, so a
        // width hint of 300 reaches the layout as 292 and the result is 8 wider and 38 taller than
        // the children need.
        int topPadding = Math.max(titleHeight, 4);
        int w = wHint == SWT.DEFAULT ? wHint : Math.max(0, wHint - sidePadding * 2);
        int h = hHint == SWT.DEFAULT ? hHint : Math.max(0, hHint - topPadding * 2);
        Point size = super.computeSize(w, h, changed);
        // Adds the padding that getClientArea() takes off to the size the layout computes for the children.
        return new Point(size.x + sidePadding * 2, size.y + topPadding * 2);
    }

    @Override
    public Rectangle getClientArea() {
        int sidePadding = borderWidth + 3;
        int topPadding = Math.max(titleHeight, 4);
        int width = getSize().x - (sidePadding * 2);
        int height = getSize().y - (topPadding * 2);
        // Uses the same paddings as computeSize so children get the space that was asked for;
        // width and height turn negative when the control is smaller than the padding.
        return new Rectangle(sidePadding, topPadding, width, height);
    }

    private void calculateTitleSize() {
        if (title != null) {
            // The GC is needed only to measure text and is disposed right after, as it holds a
            // native resource.
            GC gc = new GC(this);
            if (titleFont != null) {
                gc.setFont(titleFont);
            }

            Point point = gc.textExtent(title);
            titleWidth = point.x;
            titleHeight = point.y;

            gc.dispose();
        }
    }

    protected void paintControl(PaintEvent event) {
        GC gc = event.gc;
        gc.setAntialias(SWT.ON);
        // The frame starts half a title height down so the top border runs through the middle of
        // the title text.
        int topPaddingForTitle = titleHeight / 2;

        // Strokes are centered on the path, so the rectangle is pulled in by half the border
        // width, at least one pixel; e.g. borderWidth 2 and titleHeight 19 give x 1, y 10 and a
        // frame 2 pixels narrower and 11 pixels shorter than the control.
        int lineShift = Math.max(borderWidth / 2, 1);
        int x = 0 + lineShift;
        int y = 0 + lineShift + topPaddingForTitle;
        int width = getSize().x - x - lineShift;
        int height = getSize().y - y - lineShift;

        // The fill is painted before the border so the border line stays on top.
        if (fillColor != null) {
            gc.setBackground(fillColor);
            gc.setAlpha(fillAlpha);
            gc.fillRoundRectangle(x, y, width, height, CORNER_ARC_HEIGHT, CORNER_ARC_HEIGHT);
            gc.setAlpha(255); // be sure to put back to 100%
        }

        if (borderColor != null) {
            gc.setLineWidth(borderWidth);
            gc.setForeground(borderColor);
            gc.drawRoundRectangle(x, y, width, height, CORNER_ARC_HEIGHT, CORNER_ARC_HEIGHT);
        }

        if (title != null) {
            if (titleFont != null) {
                gc.setFont(titleFont);
            }

            // mask off top border
            if (borderColor != null) {
                if (titleBackgroundColor != null) {
                    // Overpaints the top border behind the title, from TITLE_INDENT -
                    // TITLE_PADDING to the title's end plus padding, with the border's line width;
                    // the color falls back from title background to fill to getBackground so the
                    // gap matches what is behind it.
                    gc.setForeground(titleBackgroundColor);
                } else if (fillColor != null) {
                    gc.setForeground(fillColor);
                } else {
                    gc.setForeground(getBackground());
                }
                gc.drawLine(TITLE_INDENT - TITLE_PADDING, y, titleWidth + TITLE_INDENT + TITLE_PADDING, y);
            }

            if (titleColor != null) {
                gc.setForeground(titleColor);
            } else {
                gc.setForeground(new Color(Display.getCurrent(), 0, 0, 0));
            }

            // Drawn at y 0 with transparency on, so the fill or mask shows around the glyphs.
            gc.drawString(title, TITLE_INDENT, 0, true);
        }
    }

    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();
        app.getShell().setLayout(new GridLayout());
        app.getShell().setBackground(new Color(app.getDisplay(), 200, 0, 0));

        StyleableGroup sg = new StyleableGroup(app.getShell(), 0);
        sg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sg.setTitle("Test Group with long name");
        sg.setBorderWidth(1);
        sg.setBorderColor(new Color(app.getDisplay(), 112, 164, 33));
        sg.setFillColor(new Color(app.getDisplay(), 223, 239, 199));
        sg.setTitleFont(new Font(app.getDisplay(), "Arial", 12, SWT.BOLD));

        GridLayout gl = new GridLayout();
        gl.marginHeight = 10;
        gl.marginWidth = 10;
        sg.setLayout(gl);

        StyleableText st = new StyleableText(sg, new Font(app.getDisplay(), "Arial", 10, SWT.NORMAL));
        st.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        st.setText("Press the \"start backup\" button to begin backing up to Crash Plan Central. ");

        app.setSize(300, 300);
        app.run();
    }
}
