/*
 * A composite holding a single-line bordered text field above a label, in one GridLayout column
 * with no margins or spacing, so the label sits directly under the field. Text, focus, enabling
 * and the listener methods are passed on to the inner Text. Events therefore come from that field
 * rather than from the composite.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A text input with a small label under it.
 */
public class LabeledText extends Composite {

	private final Text text;

	private final Label label;

	public LabeledText(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		text = new Text(this, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public void setLabel(String labelText) {
		// Null becomes the empty string here and in setText, because SWT's setText methods reject
		// null.
		label.setText(labelText == null ? "" : labelText);
	}

	public void setLabelFont(Font font) {
		label.setFont(font);
	}

	@Override
	public void setFont(Font font) {
		// Only the field takes this font; the label keeps the one given through setLabelFont.
		super.setFont(font);
		text.setFont(font);
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String value) {
		text.setText(value == null ? "" : value);
	}

	public void selectAll() {
		text.selectAll();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}

	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	@Override
	public void addKeyListener(KeyListener listener) {
		text.addKeyListener(listener);
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		text.addFocusListener(listener);
	}
}
