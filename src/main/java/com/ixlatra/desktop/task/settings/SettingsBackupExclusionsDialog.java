/*
 * Lets the user view and edit the list of user backup exclusion patterns, and sends the edited
 * list to the service as a new configuration. createControls builds an entry row and a RegExList,
 * loads the current excludes from ConfigModel through revert, and registers the dialog as a model
 * observer. Disposing the dialog undoes the observer and service-listener registrations. Typed
 * entries are stripped of invalid filename characters unless regex mode is on, then appended to
 * the list, and OK is enabled whenever the list reports a change. On submit the configuration is
 * cloned, its user excludes are replaced, and the clone is sent with this dialog as context; the
 * matching response either updates the model and closes the dialog or shows errors.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.RegExList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.BackupConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog is its own listener for form submit, cancel and modify events, for model updates, for
 * verify events from the entry field and for modify events from the pattern list.
 */
public class SettingsBackupExclusionsDialog extends CPDialog implements FormEvent.Listener, IModelObserver,
		VerifyListener, ModifyListener {

	/**
	 * Keys for layout size groups: EDIT collects the two entry composites so setEditable can show
	 * or hide them together, and ADD_EXCLUDE sets the height group of the label area.
	 */
	private enum SizeGroup {
		MAIN, ADD_EXCLUDE, EDIT
	}

	private static final Logger log = Logger.getLogger(SettingsBackupExclusionsDialog.class.getName());

	private CPMigFormBuilder form;

	private Label addExcludeLabel;

	private Label addExcludeNoteLabel;

	private Text addExcludeText;

	private ImageButton addExcludeButton;

	private Button addExcludeType;

	private Link addExcludeLink;

	private RegExList patterns;

	private SubmitForm submit;

	public SettingsBackupExclusionsDialog(Shell parent) {
		super(parent, "Settings.Backup.Exclusions", 67632);
	}

	@Override
	public void createControls(AppComposite app) {
		// Anonymous listeners use this reference to reach the dialog's members.
		final SettingsBackupExclusionsDialog self = this;
		app.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				Services services = Services.getInstance();
				// The service listener is only added on submit, and this guard skips removal when
				// getListener() returns null.
				if (getListener() != null) {
					services.removeListener(getListener());
				}
				ConfigModel.getInstance().removeObserver(self);
			}
		});

		form = new CPMigFormBuilder(app, CPMigLayout.createFreeForm());
		form.layout().columns(1).margin("15px").fill(true, true).rows("");
		form.addListeners(this);

		createAddExpression(form);
		createRemoveExpression(form);

		submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
		form.layout(submit).span(2).growx();
		submit.addListeners(this);
		// The OK state is refreshed later by addSuffix, modifyText and the form ModifyEvent
		// handler whenever the list may have changed.
		submit.setEnabled(isModified());

		// With no default button, Enter does not activate a dialog button, so the entry field's
		// key listener can use Enter to add an entry.
		getShell().setDefaultButton(null);
		revert();

		// The observer is registered after every control exists, because handleModelUpdate writes
		// to patterns and addExcludeText.
		ConfigModel.getInstance().addObserver(this);
	}

	@Override
	public void handleModelUpdate(ConfigModel model) {
		IPatternList patternList = model.getUserExcludes().getValue();
		patterns.update(false, patternList);
		setEditable(!model.getUserExcludes().isLocked());
		addExcludeText.setText("");
		addExcludeText.setEnabled(!model.getConfig().serviceBackup.backup.backupPaths.userExcludes
				.isLocked());
	}

	/**
	 * When locked, the EDIT group is hidden and the list is disabled; pack, resize and a deep
	 * layout then refit the shell to the controls that remain visible.
	 */
	private void setEditable(boolean editable) {
		form.layout().setVisible(editable, SizeGroup.EDIT);
		patterns.setEnabled(editable);

		pack();
		resize();

		getShell().layout(true, true);
	}

	private void createAddExpression(CPMigFormBuilder parent) {
		final SettingsBackupExclusionsDialog self = this;
		AppComposite composite = parent.createChild();
		GridFormBuilder lForm = GridFormBuilder.createInstance(composite);
		// The label composite has a minimum height of 100px, growing to its preferred size.
		parent.layout(lForm.getComposite()).sizeGroupY(SizeGroup.ADD_EXCLUDE).size("100px:pref", null);
		lForm.layout().compact();

		addExcludeLabel = lForm.createLabel("suffixLabel");
		lForm.layout(addExcludeLabel).fill(true, false);
		addExcludeNoteLabel = lForm.createLabel("suffixNoteLabel");
		lForm.layout(addExcludeNoteLabel).fill(true, false);
		addExcludeNoteLabel.setFont(CPFont.SMALL);
		addExcludeNoteLabel.setForeground(CPColor.FADED_TEXT);

		form.layout().addGroupControls(SizeGroup.EDIT, composite);

		AppComposite composite1 = parent.createChild();
		CPGridFormBuilder lForm1 = new CPGridFormBuilder(composite1);
		parent.layout(composite1).growx().indent(0, CPLayout.SPACING_TEXT);
		lForm1.layout().compact().columns(2);

		addExcludeText = lForm1.createTextInput();
		lForm1.layout(addExcludeText).fill(true, false);
		// Each edit re-checks the add button and, in suffix mode, strips invalid characters that
		// are already in the field.
		addExcludeText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				self.updateAddExcludeButtonState();
			}
		});
		addExcludeText.addVerifyListener(this);

		addExcludeButton = lForm1.createImageButton("button_plus");
		addExcludeButton.setEnabled(false);
		lForm1.layout(addExcludeButton).indent(CPLayout.SPACING_TEXT, -1);
		addExcludeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				self.addSuffix();
			}
		});
		addExcludeText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter adds an entry only if the field holds text; otherwise the key press does
				// nothing.
				if ((e.character == '\r') && LangUtils.hasValue(self.addExcludeText.getText())) {
					self.addSuffix();
				}
			}
		});

		GridFormBuilder optionForm;
		{
			optionForm = lForm1.createForm(2);
			// Mac gets a compact layout with no vertical indent; other systems get zero margins
			// and a 3px vertical indent.
			if (SystemProperties.isOs(Os.Macintosh)) {
				optionForm.layout().compact();
				lForm1.layout(optionForm).indent(CPLayout.SPACING_TEXT, 0);
			} else {
				optionForm.layout().margin(0, 0);
				lForm1.layout(optionForm).indent(CPLayout.SPACING_TEXT, 3);
			}
			lForm1.layout(optionForm).span(2);

			addExcludeType = optionForm.createCheckbox();
			addExcludeType.setBackground(getBackgroundColor());
			optionForm.layout(addExcludeType).indent(2, -1);
			addExcludeType.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Switching mode swaps the label text and hides the note in regex mode.
					// Re-running the button check strips invalid characters from text typed
					// earlier in regex mode. Focus then returns to the field with the caret at its
					// end.
					boolean regex = self.addExcludeType.getSelection();
					if (regex) {
						String txt = optionForm.getString("regexLabel");
						self.addExcludeLabel.setText(txt);
					} else {
						String txt = optionForm.getString("suffixLabel");
						self.addExcludeLabel.setText(txt);
					}
					self.addExcludeNoteLabel.setVisible(!regex);

					self.updateAddExcludeButtonState();

					self.addExcludeText.setFocus();
					int len = LangUtils.length(self.addExcludeText.getText());
					self.addExcludeText.setSelection(len);

					self.layout(true, true);
				}
			});

			addExcludeLink = optionForm.createLink("regexButton");
			addExcludeLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The selected link's text is handed to the platform to open.
					Program.launch(event.text);
				}
			});
		}

		form.layout().addGroupControls(SizeGroup.EDIT, composite1);
	}

	private void createRemoveExpression(CPMigFormBuilder parent) {
		patterns = new RegExList(parent.getComposite());
		// The list has a fixed size of 425 by 250 pixels.
		parent.layout(patterns).size("425px:425px", "250px:250px").hidemode(0).gap(null, null, "7px", null).growy().growx().indentTextInputReadOnly();
		patterns.addModifyListener(this);
	}

	/**
	 * Adds the trimmed field text as one pattern, with the checkbox deciding whether it is a
	 * regex. Clearing the field fires its modify listener, which disables the add button again.
	 */
	protected void addSuffix() {
		String exclude = addExcludeText.getText();
		boolean regex = addExcludeType.getSelection();
		if (!LangUtils.hasValue(exclude)) {
			updateAddExcludeButtonState();
			return;
		}

		patterns.add(exclude.trim(), regex);

		addExcludeText.setText("");
		updateAddExcludeButtonState();

		layout(true, true);

		submit.setEnabled(isModified());
	}

	@Override
	public void verifyText(VerifyEvent e) {
		boolean regex = addExcludeType.getSelection();
		// In suffix mode only, inserted or pasted text is replaced by its stripped form, so
		// invalid filename characters never reach the field. Regex input passes through unchanged.
		if (e.doit && (e.widget == addExcludeText) && !regex) {
			Os os = SystemProperties.getOs();
			e.text = PatternList.stripInvalidFilenameCharacters(e.text, os);
			e.doit = true;
		}
	}

	private void updateAddExcludeButtonState() {
		String exclude = addExcludeText.getText();
		boolean regex = addExcludeType.getSelection();

		boolean enable = LangUtils.hasValue(exclude);
		addExcludeButton.setEnabled(enable);

		// setText fires the modify listener, which calls this method again; on that second pass
		// the text is already clean and equals its stripped form, so the recursion stops.
		if (enable && !regex) {
			Os os = SystemProperties.getOs();
			String cleanSuffix = PatternList.stripInvalidFilenameCharacters(exclude, os);

			if (!cleanSuffix.equals(exclude)) {
				addExcludeText.setText(cleanSuffix);
			}
		}
	}

	private void revert() {
		ConfigModel sc = ConfigModel.getInstance();
		IPatternList patternList = sc.getUserExcludes().getValue();

		// Loads the model's current excludes into the list, then applies the lock state the same
		// way handleModelUpdate does.
		patterns.update(true, patternList);

		setEditable(!sc.getUserExcludes().isLocked());
	}

	private boolean isModified() {
		return patterns.isModified();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Only changes from the pattern list are handled; the list's modified flag drives the OK
		// button.
		if (e.widget == patterns) {
			layout(true, true);
			submit.setEnabled(isModified());
		}
	}

	public void handleEvent(FormEvent.SubmitEvent event) {
		// When nothing changed, OK simply closes the dialog without contacting the service.
		if (!isModified()) {
			close();
			return;
		}

		// The config is cloned through an XML round trip so the model's own config is not touched
		// until the service confirms. If the clone fails, the failure is logged and the dialog
		// stays open.
		ServiceConfig sc = new ServiceConfig();
		try {
			String xml = ConfigModel.getInstance().getConfig().toXmlString();
			sc.fromXml(xml);
		} catch (Exception e) {
			DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
			log.log(Level.WARNING, "" + de.getMessage(), de);
			return;
		}

		BackupConfig bc = sc.serviceBackup.backup;
		// Locked excludes are left as they are in the clone. Otherwise they are replaced by the
		// list's patterns, and an invalid regex shows a fixed error code without sending anything.
		if (!bc.backupPaths.userExcludes.isLocked()) {
			bc.backupPaths.userExcludes.clear();
			try {
				bc.backupPaths.userExcludes.addPatterns(patterns.getValue());
			} catch (PatternSyntaxException e) {
				List<CPErrors.Error> errors = new ArrayList<CPErrors.Error>();
				errors.add(new CPErrors.Error(12009));
				showErrors(errors);
				return;
			}
		}

		submit.setLoading();
		Services services = Services.getInstance();
		// The response listener is registered before the request is sent. The dialog is passed as
		// context so the response handler can recognise its own reply.
		services.addListener(getListener(), UpdateConfigResponseMessage.class);
		services.updateConfig(sc, this);
	}

	public void handleEvent(FormEvent.ModifyEvent event) {
		submit.setEnabled(isModified());
	}

	public void handleEvent(FormEvent.CancelEvent event) {
		close();
	}

	public void handleEvent(UpdateConfigResponseMessage msg) {
		Object requestor = msg.getContext();
		// Responses to requests from other requestors are ignored.
		if (requestor == this) {
			if (msg.isSuccess()) {
				// The returned config XML becomes the model's config before the dialog closes.
				ConfigModel.getInstance().setConfig(msg.getConfigXml());
				close();
			} else {
				showErrors(msg.getErrors());
			}
		}
	}

	@Override
	public void showErrors(Collection<CPErrors.Error> errors) {
		// Errors from validation or the service are shown in the submit form rather than in a
		// separate window.
		submit.showErrors(errors);
	}

}
