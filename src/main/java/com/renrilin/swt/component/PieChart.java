/*
 * A fixed-size canvas that draws a pie with one slice per value, each sized by its share of the
 * total and starting at the top. With no positive total or no colours it draws only the outline
 * circle.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A pie of the given diameter; each value gets the colour at its index, cycling.
 */
public class PieChart extends Canvas {

	private final int diameter;

	private Color[] colors = new Color[0];

	private double[] values = new double[0];

	public PieChart(Composite parent, int diameter) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.diameter = diameter;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
	}

	public void setColors(Color... colors) {
		this.colors = colors == null ? new Color[0] : colors;
		redraw();
	}

	public void setValues(double... values) {
		this.values = values == null ? new double[0] : values;
		redraw();
	}

	private void paint(GC gc) {
		gc.setAntialias(SWT.ON);
		double total = 0;
		for (double v : values) {
			// Negative values count as zero, both in the total and in their own slice.
			total += Math.max(0, v);
		}
		if (total <= 0 || colors.length == 0) {
			gc.drawOval(0, 0, diameter - 1, diameter - 1);
			return;
		}
		// SWT arcs measure degrees counter-clockwise from three o'clock, so 90 starts at the top.
		int start = 90;
		for (int i = 0; i < values.length; i++) {
			int arc = (int) Math.round(360 * Math.max(0, values[i]) / total);
			if (i == values.length - 1) {
				// The last slice takes whatever is left of the full turn, so rounding cannot leave
				// a gap. For example, values 1, 2 and 4 give 51, 103 and 450 - 244 = 206 degrees.
				arc = 90 + 360 - start;
			}
			gc.setBackground(colors[i % colors.length]);
			gc.fillArc(0, 0, diameter, diameter, start, arc);
			start += arc;
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Hints are ignored; the size is always the diameter.
		return new Point(diameter, diameter);
	}
}
