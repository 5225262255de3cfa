package com.renrilin.swt.layout;

import com.renrilin.swt.util.SWTUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

/**
 * A layout that stacks all children vertically based on sort order
 * 
 * 
 */
public class VerticalSortLayout extends Layout {

	public int marginTop;
	public int verticalPadding;
	public boolean stretchHorizontal;
	private List<Control> sortedCache;

	/**
	 * @param verticalPadding - The amount of vertical space between each control
	 * @param stretchHorizontal - Stretch all controls to fit horizontal space
	 * @param marginTop - margin added to the top of the first populated control
	 */
	public VerticalSortLayout(int verticalPadding, boolean stretchHorizontal, int marginTop) {
		this.verticalPadding = verticalPadding;
		this.stretchHorizontal = stretchHorizontal;
		this.marginTop = marginTop;
	}

	/**
	 * Size is marginTop plus the sum of each visible child's preferred height plus verticalPadding,
	 * and the widest child's preferred width, at the width layout() gives the children once the
	 * composite has one. The hints and flushCache are not used. Two visible 20px-high children
	 * with padding 5 and marginTop 0 give a height of 50.
	 */
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Control[] children = composite.getChildren();
		int height = marginTop;
		int width = 0;
		int childWidth = stretchHorizontal && composite.getSize().x > 0 ? composite.getSize().x : SWT.DEFAULT;
		for (Control c : children) {
			if (SWTUtil.isVisible(c)) {
				Point size = c.computeSize(childWidth, SWT.DEFAULT);
				height += size.y + verticalPadding;
				width = Math.max(width, size.x);
			}
		}
		return new Point(width, height);
	}

	protected void layout(Composite composite, boolean flushCache) {
		// sort cache
		if (flushCache || sortedCache == null) {
			// The child list is re-read only when flushCache is true or nothing is cached yet.
			// Children added or reordered in between keep the old order until a flushing layout.
			sortedCache = Arrays.asList(composite.getChildren());
			// Sorting happens once per cache refresh. A change to a child's layout data takes
			// effect on the next flushing layout.
			Collections.sort(sortedCache, LAYOUT_COMPARATOR);
		}

		// Children are placed at x 0, starting at marginTop. Each one moves y down by its own
		// height plus the padding. With marginTop 5, padding 5 and 25px-high children, y is 5, 35,
		// 65.
		int y = marginTop;
		int idx = 1;

		for (Control child : sortedCache) {
			// Hidden, disposed and null children take no space and add no padding.
			if (!SWTUtil.isVisible(child)) {
				continue;
			}
			// With stretchHorizontal the width hint is the composite's full width. Otherwise each
			// child keeps its preferred width.
			Point size = child.computeSize(stretchHorizontal ? composite.getSize().x : SWT.DEFAULT, SWT.DEFAULT);
			child.setBounds(0, y, size.x, size.y);
			y += size.y + verticalPadding;
			idx++;
		}

	}

	private static Comparator<Control> LAYOUT_COMPARATOR = new VerticalLayoutComparator();

	// just quick test of components
	public static void main(String[] args) {
		Display display = new Display();
		final Shell shell = new Shell(display, SWT.CLOSE | SWT.RESIZE);
		shell.setLayout(new VerticalSortLayout(5, true, 5));
		Button b;

		b = new Button(shell, SWT.PUSH);
		b.setText("Button #1");

		b = new Button(shell, SWT.PUSH);
		b.setText("Button #2");

		final Button b3 = new Button(shell, SWT.PUSH);
		b3.setText("Button #3");
		b3.setLayoutData(new VerticalSortData(100));

		final Button b4 = new Button(shell, SWT.PUSH);
		b4.setText("Button #4");
		b4.setLayoutData(new VerticalSortData(1));
		b4.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Swapping the layout data and calling layout() moves the button to a new place in
				// the order.
				b4.setLayoutData(new VerticalSortData(1000));
				shell.layout();
			}

		});

		final Button b5 = new Button(shell, SWT.PUSH);
		b5.setText("Button #5");
		b5.setLayoutData(new VerticalSortData(10));
		b5.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				b5.setLayoutData(new VerticalSortData(-100));
				shell.layout();
			}
		});

		shell.setSize(300, 300);
		shell.open();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
