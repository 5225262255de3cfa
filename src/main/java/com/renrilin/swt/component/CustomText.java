package com.renrilin.swt.component;

import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.SWTUtil.TextTrim;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Basic component for displaying or editing (if editable) text. It switches between a Label and a Text widget. The
 * text is also trimmed if it is too large. Keeps a full tooltip.
 */
public class CustomText extends AppComposite {

	/**
	 * A Label and a Text share one cell, and editable decides which one is visible. The Text
	 * always holds the full string, and the Label shows it, trimmed when trimming is on.
	 */
	private TextTrim trim = TextTrim.NONE;
	private boolean editable;
	private final Label label;
	private final Text text;

	public CustomText(AppComposite parent) {
		this(parent, parent.getStyle());
	}

	public CustomText(AppComposite parent, int style) {
		super(parent, parent.getId(), style);
		// Both widgets use compact layouts so they take the same space and overlap.
		GridFormBuilder form = new GridFormBuilder(this, new GridLayoutBuilder(this));
		form.layout().compact();

		text = form.createTextInput();
		label = form.createLabel(null, SWT.NONE);
		form.layout(label).compact().fill(true, false);

		// Makes the elements the same size thus "overlapping" each other
		form.layout(text).compact();

		setEditable(false);

		// Re-trims the text whenever the label is resized
		label.addListener(SWT.Resize, new Listener() {

			// force is needed because the string is unchanged; only the width changed, so it still
			// has to be trimmed again.
			public void handleEvent(Event event) {
				setText(text.getText(), true);
			}
		});

	}

	/**
	 * @param trim
	 */
	public boolean isTrim(TextTrim trim) {
		return this.trim.equals(trim);
	}

	/**
	 * If the text should be trimmed, then the widest choice will be trimmed if possible. See {@link SWTUtil.TextTrim}.
	 * 
	 * @param trim
	 */
	public void setTrim(TextTrim trim) {
		this.trim = trim;
	}

	/**
	 * @param originalText
	 */
	public void setText(String originalText) {
		setText(originalText, false);
	}

	/**
	 * @param originalText
	 * @param force
	 *          Refresh the text
	 */
	public void setText(String originalText, boolean force) {
		// The comparison is against the Text widget, which holds the untrimmed string, not the
		// label's possibly trimmed one.
		if (text.getText().equals(originalText) && !force) {
			return;
		}
		text.setText(originalText);
		boolean trimmed = false;
		if (!trim.equals(TextTrim.NONE)) {
			// Before the first layout the width is 0, so the full string is shown untrimmed until
			// the resize listener trims it.
			int width = label.getSize().x;
			// Only false when not layed out yet
			if (width > 0) {
				String trimmedText = SWTUtil.trim(this, originalText, width, trim);
				if (!trimmedText.equals(originalText)) {
					label.setText(trimmedText);
					trimmed = true;
				}
			}
		}
		if (trimmed) {
			// Only when having to trim the widget do we set a tooltip; otherwise, we clear it
			String current = label.getToolTipText();
			// The tooltip is set only when it differs from the full string.
			if (!originalText.equals(current)) {
				label.setToolTipText(originalText);
			}
		} else {
			// No tooltip is needed because there is no loss of information in the untrimmed text
			label.setText(originalText);
			label.setToolTipText(null);
		}
		label.redraw();
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Going read-only copies the Text into the label untrimmed. Going editable needs no copy
	 * because the Text already holds the full string.
	 */
	public void setEditable(boolean editable) {
		// Copy over text when changing to a non-editable state
		this.editable = editable;
		if (!editable) {
			label.setText(text.getText());
		}
		SWTUtil.setVisible(label, !editable);
		SWTUtil.setVisible(text, editable);
	}

	/**
	 * Only the two child widgets change; the composite's own enabled state is left as is.
	 */
	public void setEnabled(boolean enable) {
		label.setEnabled(enable);
		text.setEnabled(enable);
	}

	public void setFont(Font font) {
		super.setFont(font);
		label.setFont(font);
		text.setFont(font);
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		label.setForeground(color);
		text.setForeground(color);
	}

	/**
	 * Attached to the Text only, so user typing is seen only while editable.
	 */
	public void addModifyListener(ModifyListener changeListener) {
		text.addModifyListener(changeListener);
	}

	@Override
	public void addKeyListener(KeyListener listener) {
		text.addKeyListener(listener);
	}

	/**
	 * Runs a few test cases.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		final AppComposite app = AppComposite.createApp();

		GridFormBuilder form = new GridFormBuilder(app, new GridLayoutBuilder(app));
		final CustomText t1 = form.createCustomText("!Labelasdf asdfasdf asdf asdfasdf asdfa sdf");

		final CustomText t2 = form.createCustomText("!Text");
		t2.setEditable(true);

		final CustomText t3 = form.createCustomText("!BEGIN one two three four five size seven eight nine ten eleven (44%) twelve END");
		t3.setTrim(TextTrim.RIGHT);
		form.layout(t3).fill(true, false);
		final CustomText t4 = form.createCustomText("!BEGIN one two three four five size seven eight nine ten eleven (44%) twelve END");
		form.layout(t4).fill(true, false);
		t4.setTrim(TextTrim.LEFT);
		final CustomText t5 = form.createCustomText("!BEGIN one two three four five size seven eight nine ten eleven (44%) twelve END");
		form.layout(t5).fill(true, false);
		t5.setTrim(TextTrim.MIDDLE);

		form.createLabel("!Label2");
		Button button = form.createButton("!Toggle");
		button.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				t1.setEditable(!t1.isEditable());
				// t2 takes the opposite state of t1, so exactly one of the two is editable.
				t2.setEditable(!t1.isEditable());
				// All the way up to the top
				app.layout(true, true);
			}

		});

		app.getShell().setSize(400, 300);
		app.run();
	}

	public String getText() {
		return text.getText();
	}

}
