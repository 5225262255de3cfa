/*
 * Lets the user supply a security key through a text area with a side menu of links: create opens
 * the passphrase dialog, generate makes a fresh key, import reads a key file, and export writes
 * the current key to a file. The text area shows a faded help message while it holds no key and
 * accepts only whole-text pastes or full deletion, never single keystrokes. getSecurityKey parses
 * whatever the area holds, and setSecurityKey writes a key or the help message back, which is how
 * the create, generate and import actions deliver their result. Generate and export exist only
 * when constructed in setup mode, and export is enabled only while the area holds a 56-byte key.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;
import com.renrilin.io.FileUtility;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SecurityKeyForm extends AppComposite implements FormEvent.Listener {
	private static final Logger log = Logger.getLogger(SecurityKeyForm.class.getName());

	private final CPGridFormBuilder form;
	/**
	 * Nested one-column form holding the menu links beside the key area.
	 */
	private final GridFormBuilder menu;

	private final Text keyText;
	private final Link createLink;
	private final Link importLink;
	/**
	 * Null unless setup is true; checkExportEnabledState returns early in that case.
	 */
	private final Link exportLink;

	public SecurityKeyForm(Composite parent, boolean setup) {
		super(parent, "SecurityKey", SWT.NONE);

		// Explicit reference to this form for the anonymous listeners below.
		final SecurityKeyForm self = this;

		form = new CPGridFormBuilder(this);
		form.addListeners(this);

		// message
		String messageName = (setup ? "messageNew" : "messageExisting");
		Label lbl = form.createLabel(messageName);
		form.layout(lbl).span(2).fill(true, false);

		// Placeholder text; several checks compare the area's content with it to tell "no key"
		// apart from a real key.
		final String helpMsg = getString("empty");
		keyText = form.createTextArea(SWT.NONE);
		keyText.setText(helpMsg);
		keyText.setForeground(CPColor.FADED_TEXT);
		// Edits are all-or-nothing: Delete or Backspace clears the whole field, a one-character
		// insert such as a typed key is refused, and a longer insert into a field already holding
		// more than one character first empties the field and then lets the insert through, so a
		// paste replaces the old key instead of joining it.
		keyText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// in one swoop, delete all the text
				if ((e.keyCode == SWT.DEL) || (e.keyCode == SWT.BS)) {
					self.keyText.setText("");
					e.doit = false;
					return;
				}
				// getting a single key press event
				if (LangUtils.length(e.text) == 1) {
					e.doit = false;
					return;
				}
				// getting a multiple key events quickly (no verification events
				// in between)
				if ((LangUtils.length(self.keyText.getText()) > 1) && LangUtils.hasValue(e.text)) {
					self.keyText.setText("");
					return;
				}
			}
		});
		keyText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// Faded colour only while the text is exactly the help message.
				boolean help = helpMsg.equals(keyText.getText());
				if (help) {
					keyText.setForeground(CPColor.FADED_TEXT);
				} else {
					keyText.setForeground(CPColor.HARD_BLACK_TEXT);
				}
			}
		});
		keyText.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event) {
				String txt = self.keyText.getText();
				boolean help = helpMsg.equals(txt);
				// Leaving the field empty or on the placeholder puts the help message back.
				if (help || (!LangUtils.hasValue(txt))) {
					self.keyText.setText(getString("empty"));
				}
			}

			@Override
			public void focusGained(FocusEvent event) {
				String txt = self.keyText.getText();
				boolean help = helpMsg.equals(txt);
				if (help) {
					// Clears the placeholder on focus so a paste does not land inside it.
					self.keyText.setText("");
				}
			}
		});

		// menu
		menu = form.createForm(1);
		{
			createLink = menu.createLink("create");
			createLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					self.clickCreate();
				}
			});

			// Generate is offered only during setup.
			if (setup) {
				Link generateLink = menu.createLink("generate");
				generateLink.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						self.clickGenerate();
					}
				});
			}

			importLink = menu.createLink("import");
			importLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					self.clickImport();
				}
			});

			if (setup) {
				exportLink = menu.createLink("export");
				exportLink.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						self.clickExport();
					}
				});
			} else {
				exportLink = null;
			}
		}

		// Key area is two lines tall and stretches; the menu stays top-aligned in the second
		// column.
		int lineHeight = keyText.getLineHeight();
		form.layout().compact().spacing(2).columns(2);
		form.layout(keyText).size(SWT.DEFAULT, 2 * lineHeight).fill(true, true);
		menu.layout().compact();
		form.layout(menu).align(SWT.DEFAULT, SWT.TOP);

		// initialize export link
		checkExportEnabledState();
	}

	public void addFormListener(FormEvent.Listener l) {
		form.addListeners(l);
	}

	/**
	 * Writes the dialog's key into the field after open returns; a cancelled dialog leaves the
	 * field unchanged.
	 */
	protected void clickCreate() {
		SecurityKeyCreateDialog dlg = new SecurityKeyCreateDialog(getShell());
		dlg.open();
		PrivateKey key = dlg.getResult();
		if (key != null) {
			setSecurityKey(key);
		}
	}

	/**
	 * A cancelled save dialog returns null or empty and exits. An existing file is overwritten
	 * only after a Yes, and it receives the bytes of key.encode() in the platform default charset.
	 * Any Throwable while building or writing those bytes is logged and reported with a generic
	 * write-error box.
	 */
	protected void clickExport() {
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		String selected = fd.open();
		if (!LangUtils.hasValue(selected)) {
			return;
		}

		// check if file exists already
		File file = new File(selected);
		boolean write = true;
		if (file.exists()) {
			String title = form.getString("FileAlreadyExists.title");
			String msg = form.getString("FileAlreadyExists.message", selected);

			CPMessageBox mb = new CPMessageBox(getShell());
			mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.YESNO);
			mb.open();
			write = mb.getResult().equals(MessageBox.ButtonId.YES);
		}

		if (write) {
			try {
				PrivateKey key = getSecurityKey();
				FileUtility.writeBytes(selected, key.encode().getBytes());
			} catch (Throwable e) {
				log.log(Level.WARNING, "Unable to write file for export security key, " + e.getMessage(), e);

				String title = CPText.getString("alert.systemError.title");
				String msg = CPText.getString("Error.writeFile");

				CPMessageBox mb = new CPMessageBox(getShell());
				mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OK);
				mb.open();
			}
		}
	}

	/**
	 * Reads the whole file and decodes it with the platform default charset into a PrivateKey; a
	 * null or empty read is ignored without a message, and any failure, including one thrown by
	 * the PrivateKey constructor, is logged and shown as a read error.
	 */
	protected void clickImport() {
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		String selected = fd.open();
		if (LangUtils.hasValue(selected)) {
			try {
				byte[] bytes = FileUtility.readBytes(selected);
				if ((bytes != null) && (bytes.length > 0)) {
					PrivateKey key = new PrivateKey(new String(bytes));
					setSecurityKey(key);
				}
			} catch (Throwable e) {
				log.log(Level.WARNING, "Unable to read file for import security key, " + e.getMessage(), e);

				String title = CPText.getString("alert.systemError.title");
				String msg = CPText.getString("Error.readFile");

				CPMessageBox mb = new CPMessageBox(getShell());
				mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OK);
				mb.open();
			}
		}
	}

	/**
	 * Uses PrivateKey's no-argument constructor and shows the new key like any other.
	 */
	protected void clickGenerate() {
		PrivateKey key = new PrivateKey();
		setSecurityKey(key);
	}

	/**
	 * Returns null for an empty field, the placeholder, or text that PrivateKey.isValid rejects.
	 * Backslashes are removed before the check and the text is trimmed only when building the key,
	 * so a pasted "ab\cd" is checked and built as "abcd".
	 */
	public PrivateKey getSecurityKey() {
		String helpMsg = getString("empty");
		String txt1 = keyText.getText();
		if (LangUtils.hasValue(txt1)) {
			// remove any \ characters
			txt1 = txt1.replaceAll("[\\\\]", "");
		}
		if (LangUtils.hasValue(txt1) && (!txt1.equals(helpMsg)) && PrivateKey.isValid(txt1)) {
			return new PrivateKey(txt1.trim());
		}
		return null;
	}

	/**
	 * True only for truly empty text; the placeholder counts as non-empty.
	 */
	public boolean isEmpty() {
		String txt1 = keyText.getText();
		return !LangUtils.hasValue(txt1);
	}

	/**
	 * A key counts as valid only when it is non-null and array() has exactly 56 bytes; any
	 * exception while reading it counts as invalid.
	 */
	private static boolean isValid(PrivateKey key) {
		try {
			if (key == null) {
				return false;
			}
			byte[] bytes = key.array();
			if ((bytes == null) || (bytes.length != 56)) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Null shows the placeholder. A key is written as its encoded string after first clearing the
	 * field, so the verify listener sees an empty field when the key text arrives.
	 */
	public void setSecurityKey(PrivateKey key) {
		if (key != null) {
			SWTUtil.setText(keyText, "");
			SWTUtil.setText(keyText, key.encode());
		} else {
			String helpMsg = getString("empty");
			SWTUtil.setText(keyText, helpMsg);
		}
	}

	public void handleEvent(FormEvent.SubmitEvent event) {
		// ignore
	}

	/**
	 * Any form edit refreshes the export link and then passes the event on through sendEvent.
	 */
	public void handleEvent(FormEvent.ModifyEvent event) {
		checkExportEnabledState();
		sendEvent(event);
	}

	/**
	 * Determine if we should enable the Export Key menu item based only on the
	 * existence of a valid key in the key text box
	 */
	private void checkExportEnabledState() {
		// Also runs at the end of the constructor, after exportLink is assigned, so export starts
		// disabled while the placeholder is shown.
		if (exportLink == null) {
			// this menu is only valid during setup
			return;
		}
		PrivateKey key = getSecurityKey();
		boolean enableExport = SecurityKeyForm.isValid(key);
		exportLink.setEnabled(enableExport);
	}

	public void handleEvent(FormEvent.CancelEvent event) {
		// ignore
	}

	/**
	 * Standalone harness showing the form in setup mode.
	 */
	public static void main(String[] args) {
		com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

		@SuppressWarnings("hiding")
		AppComposite app = AppComposite.createApp();

		SecurityKeyForm form = new SecurityKeyForm(app, true);
		new CPGridFormBuilder(app).layout(form).fill(true, true);

		app.getShell().setSize(400, 300);
		app.run();
	}
}
