/*
 * Password entry with confirmation. A two-column grid holds the first field with a strength meter,
 * the repeat field with a hint label, and a full-width strength hint below them. The composite
 * listens to its own form. A modify event from the first field clears the repeat field and
 * recomputes the strength. A modify event from either field recolors the repeat hint as neutral,
 * match or mismatch. getPassword returns the trimmed text only when both trimmed fields agree. The
 * listener add and remove methods forward to both text fields.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PasswordPrompt extends AppComposite implements FormEvent.Listener {

	private final Text passwd1;
	private final PasswordStrength strength;
	private final Label passwd1Hint;
	private final Text passwd2;
	private final Label passwd2Hint;

	/**
	 * Used by the repeat hint for the neutral, mismatch and match states respectively.
	 */
	private final Color fadedTextColor = new Color(Display.getCurrent(), 0x4D, 0x4D, 0x4D);
	private final Color errorColor = new Color(Display.getCurrent(), 0xF4, 0xB4, 0x01);
	private final Color colorGood = new Color(Display.getCurrent(), 0x52, 0x7C, 0x0D);

	public PasswordPrompt(AppComposite app) {
		super(app, PasswordPrompt.class.getSimpleName(), SWT.NONE);

		GridFormBuilder childForm = new GridFormBuilder(this);
		childForm.layout().columns(2).margin(0, 0);
		// On Macintosh the grid spacing is reduced to zero.
		if (SystemProperties.isOs(Os.Macintosh))
			childForm.layout().spacing(0);

		childForm.addListeners(this);

		this.passwd1 = childForm.createPasswordInput();
		childForm.layout(this.passwd1).fill(true, false);

		this.strength = new PasswordStrength(childForm.getComposite());
		// The meter and the repeat hint share a width of 100, which keeps the right column
		// aligned.
		childForm.layout(this.strength).size(100, -1);

		this.passwd2 = childForm.createPasswordInput();
		childForm.layout(this.passwd2).fill(true, false);

		this.passwd2Hint = childForm.createLabel();
		this.passwd2Hint.setForeground(this.fadedTextColor);
		this.passwd2Hint.setText(this.getString("repeat"));
		childForm.layout(this.passwd2Hint).size(100, -1);

		this.passwd1Hint = childForm.createLabel();
		this.passwd1Hint.setForeground(this.fadedTextColor);
		childForm.layout(this.passwd1Hint).span(2).fill(true, false).indent(8, 0);

		// Runs once at build time. When the meter reports a change, the strength hint is updated
		// and hidden while the first field is empty.
		this.setPasswordStrength();

		this.layout(true, true);
	}

	public void clear() {
		this.passwd1.setText("");
		this.passwd2.setText("");
	}

	/**
	 * Only the hint labels take the small font. The normal font is not applied here.
	 */
	public void setFont(Font normal, Font small) {
		this.passwd1Hint.setFont(small);
		this.passwd2Hint.setFont(small);
	}

	/**
	 * The TextFilter limit is attached to the first field.
	 */
	public void setMaxChars(int max) {
		new TextFilter(passwd1).setMaxChars(max);
	}

	/**
	 * For example, " abc" and "abc " both trim to "abc" and return it, while "abc" and "abd"
	 * return null.
	 */
	public String getPassword() {
		String p1 = passwd1.getText().trim();
		String p2 = passwd2.getText().trim();
		if (LangUtils.equals(p1, p2)) {
			return p1;
		} else {
			return null;
		}
	}

	/**
	 * Updates the hint and re-lays out the parent only when the meter reports a new strength. The
	 * hint key is "hint.<strength>" and is resolved through the meter's getString. The hint stays
	 * hidden while the first field is empty.
	 */
	private boolean setPasswordStrength() {
		boolean changed = strength.setPasswordStrength(passwd1.getText());
		if (changed) {
			final String hintName = "hint." + strength.getPasswordStrength().toString();
			final String hint = strength.getString(hintName);
			passwd1Hint.setText(hint);
			boolean passwordExists = LangUtils.hasValue(this.passwd1.getText());
			passwd1Hint.setVisible(passwordExists);
			this.getParent().layout(true, true);
		}
		return changed;
	}

	public void handleEvent(FormEvent.SubmitEvent event) {}

	public void handleEvent(FormEvent.ModifyEvent event) {
		boolean changed = false;
		if (event.getSource() == passwd1) {
			// Changing the first password discards the confirmation, so the user must type it
			// again.
			passwd2.setText("");
			changed = this.setPasswordStrength();
		}
		if ((event.getSource() == passwd2) || (event.getSource() == passwd1)) {
			String p1 = passwd1.getText();
			String p2 = passwd2.getText();

			// Example with p1 "secret": p2 "sec" is shorter and gets the neutral prompt, p2
			// "secreX" or "secrets" gets mismatch, and p2 "secret" gets match. An empty field in
			// either slot always gets the neutral prompt.
			if (!LangUtils.hasValue(p1) || !LangUtils.hasValue(p2)) {
				passwd2Hint.setForeground(fadedTextColor);
				passwd2Hint.setText(getString("repeat"));
			} else if (p2.length() >= p1.length()) {
				if (p2.length() == p1.length() && LangUtils.hasValue(this.getPassword())) {
					passwd2Hint.setForeground(colorGood);
					passwd2Hint.setText(getString("repeat.match"));
				} else {
					passwd2Hint.setForeground(errorColor);
					passwd2Hint.setText(getString("repeat.mismatch"));
				}
			} else {
				passwd2Hint.setForeground(fadedTextColor);
				passwd2Hint.setText(getString("repeat"));
			}
		}
		// Triggers an extra layout only when the strength hint changed.
		if (changed) {
			this.layoutParent();
		}
	}

	public void handleEvent(FormEvent.CancelEvent event) {}

	/**
	 * Forwards to both fields, so callers hear edits to either one.
	 */
	public void addModifyListener(ModifyListener l) {
		this.passwd1.addModifyListener(l);
		this.passwd2.addModifyListener(l);
	}

	public void removeModifyListener(ModifyListener l) {
		this.passwd1.removeModifyListener(l);
		this.passwd2.removeModifyListener(l);
	}

	@Override
	public void addKeyListener(KeyListener l) {
		this.passwd1.addKeyListener(l);
		this.passwd2.addKeyListener(l);
	}

	public void removeKeyListener(KeyListener l) {
		this.passwd1.removeKeyListener(l);
		this.passwd2.removeKeyListener(l);
	}

	public void addFocusListener(FocusListener l) {
		this.passwd1.addFocusListener(l);
		this.passwd2.addFocusListener(l);
	}

	public void removeFocusListener(FocusListener l) {
		this.passwd1.removeFocusListener(l);
		this.passwd2.removeFocusListener(l);
	}

	/**
	 * Demo: shows the prompt in a 400x300 app window.
	 */
	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();

		new PasswordPrompt(app);

		app.getShell().setSize(400, 300);
		app.run();
	}
}
