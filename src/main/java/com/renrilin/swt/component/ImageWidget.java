/*
 * A canvas that paints one image scaled to its client area, plus optional text placed by a
 * TextLayout of alignment and margins. Changing the image, the text or the layout triggers a
 * redraw. computeSize reports the larger of the image size and the text size plus margins.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Draws one image, stretched to the widget's width and height when it is laid out larger, with an
 * optional text on top placed by textLayout(). A null image draws nothing.
 */
public class ImageWidget extends Canvas {

	private Image image;

	private String text;

	/**
	 * An inner instance, so its setters can call this widget's redraw.
	 */
	private final TextLayout textLayout = new TextLayout();

	public ImageWidget(Composite parent, Image image, int style) {
		super(parent, style);
		this.image = image;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
	}

	/**
	 * Redraws only when the image changes.
	 */
	public void setImage(Image image) {
		// Compares by identity, so setting the same Image object again does not repaint.
		if (this.image != image) {
			this.image = image;
			if (!isDisposed()) {
				redraw();
			}
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		redraw();
	}

	public TextLayout textLayout() {
		return textLayout;
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		if (image != null && !image.isDisposed()) {
			Rectangle b = image.getBounds();
			// Equal sizes draw unscaled. Any other size, larger or smaller, is scaled to fill the
			// area, and a zero-width or zero-height area draws no image.
			if (b.width == area.width && b.height == area.height) {
				gc.drawImage(image, 0, 0);
			} else if (area.width > 0 && area.height > 0) {
				gc.drawImage(image, 0, 0, b.width, b.height, 0, 0, area.width, area.height);
			}
		}
		if (text != null && text.length() > 0) {
			gc.setFont(getFont());
			gc.setForeground(getForeground());
			Point extent = gc.textExtent(text);
			int x = textLayout.marginLeft;
			int y = textLayout.marginTop;
			// w and h are the space inside the margins. For example, width 200 with left and right
			// margins of 10 and text 80 wide gives w 180, so CENTER puts x at 10 + 50 = 60 and
			// RIGHT at 110. Any other alignment stays at the left or top margin.
			int w = area.width - textLayout.marginLeft - textLayout.marginRight;
			int h = area.height - textLayout.marginTop - textLayout.marginBottom;
			if (textLayout.horizontal == SWT.CENTER) {
				x += (w - extent.x) / 2;
			} else if (textLayout.horizontal == SWT.RIGHT) {
				x += w - extent.x;
			}
			if (textLayout.vertical == SWT.CENTER) {
				y += (h - extent.y) / 2;
			} else if (textLayout.vertical == SWT.BOTTOM) {
				y += h - extent.y;
			}
			// The last argument draws the text transparently, so the image shows behind it.
			gc.drawString(text, x, y, true);
		}
	}

	/**
	 * The image's size, widened to fit the text and its margins. Hints given replace the
	 * computed values.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int width = 0;
		int height = 0;
		if (image != null && !image.isDisposed()) {
			Rectangle b = image.getBounds();
			width = b.width;
			height = b.height;
		}
		if (text != null && text.length() > 0) {
			// Measuring text needs a temporary GC, which is disposed in finally even when
			// measuring throws.
			GC gc = new GC(this);
			try {
				gc.setFont(getFont());
				Point extent = gc.textExtent(text);
				// For example, a 100x20 image with text 150x15 and margins of 5 on every side
				// gives 160x25.
				width = Math.max(width, extent.x + textLayout.marginLeft + textLayout.marginRight);
				height = Math.max(height, extent.y + textLayout.marginTop + textLayout.marginBottom);
			} finally {
				gc.dispose();
			}
		}
		if (wHint != SWT.DEFAULT) {
			width = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			height = hHint;
		}
		return new Point(width, height);
	}

	/**
	 * Where the text goes: alignment as SWT.LEFT/CENTER/RIGHT and SWT.TOP/CENTER/BOTTOM, and the
	 * margins around it.
	 */
	public class TextLayout {
		/**
		 * By default the text sits at the top left with no margins.
		 */
		private int horizontal = SWT.LEFT;
		private int vertical = SWT.TOP;
		private int marginLeft;
		private int marginTop;
		private int marginRight;
		private int marginBottom;

		public TextLayout align(int horizontal, int vertical) {
			this.horizontal = horizontal;
			this.vertical = vertical;
			redraw();
			return this;
		}

		public TextLayout margin(int left, int top, int right, int bottom) {
			this.marginLeft = left;
			this.marginTop = top;
			this.marginRight = right;
			this.marginBottom = bottom;
			redraw();
			return this;
		}
	}
}
