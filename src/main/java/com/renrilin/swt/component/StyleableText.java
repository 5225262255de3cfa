/*
 * A composite whose FillLayout stretches a single wrapping label over it, so the text wraps at the
 * composite's width in the font given at construction.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wrapping text in a given font, drawn over its parent's background.
 */
public class StyleableText extends Composite {

	private final Label label;

	public StyleableText(Composite parent, Font font) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		label = new Label(this, SWT.WRAP);
		label.setFont(font);
	}

	public void setText(String text) {
		// Null shows as empty text.
		label.setText(text == null ? "" : text);
	}
}
