/*
 * Manages a destinations tab that lists only child computers, where the user can attach a remote
 * folder, start a backup, and rename or delete the selected destination. Choosing a directory in
 * the help page sends a create-folder request. Its reply, handled in
 * receiveMessage(CreateFolderArchiveResponseMessage), either selects the new computer by guid or
 * attaches the returned archive. Name edits go through the inherited isModified, validate, save
 * and revert cycle. The location control is rebuilt from the config model's manifest path and this
 * machine's guid. Each request sets submitForm loading first, and the matching reply resets it or
 * shows its errors.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.components.BackupSourceLocation;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Tab control in the destinations panel responsible for displaying information
 * about a remotely targeted folder.
 * 
 */
public class DestinationsFoldersTab extends AbstractDestinationsTab {

    /**
     * Used only by clickDeleteComputer, to record the guid being deleted.
     */
    private static final Logger log = Logger.getLogger(DestinationsFoldersTab.class.getName());

    private Button attachButton;
    /**
     * Created in createHelpComposite; handleComputerSelected enables it only while a destination
     * is selected.
     */
    private Button startBackupButton;

    // Top Right
    private CPGridFormBuilder computerForm;
    /**
     * These top-right controls are built once in createTopRight and must exist before
     * updateTopRight, revert or handleModelUpdate run, since those use them without null checks.
     */
    private Label nameLabel;
    private ModelFormFieldText<ComputerModel> name;
    private BackupSourceLocation location;
    private Button deleteComputerButton;

    public DestinationsFoldersTab(Composite parent) {
        super(parent, "Destinations.Folder");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        // Keeps only computers whose isChild is true, so the list shows folder destinations and
        // nothing else.
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                return c.isChild();
            }
        };
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel lComputer) {
        // Create the help container
        final AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);

        // Construct the top of the help page
        final CPGridFormBuilder lForm = new CPGridFormBuilder(help);
        Label lbl = lForm.createLabel("helpTitle");
        lForm.layout(lbl).fill(true, false).span(3);
        lbl.setFont(CPFont.TASK_TAB);
        // The title colour depends on the client type: blue for the pro client, green otherwise.
        lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.CP_LOGIN_TITLE_BLUE : CPColor.CP_LOGIN_TITLE_GREEN);

        // step list
        lbl = lForm.createLabel("Global.list.one");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        lbl = lForm.createLabel("helpStep1");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        // Step 1's button opens the remote directory browser through clickAttach.
        attachButton = lForm.createButton("button.select");
        attachButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickAttach();
            }
        });

        lbl = lForm.createLabel("Global.list.two");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        lbl = lForm.createLabel("helpStep2");
        // Step 2 has no button, so its text spans the second and third columns to keep the
        // three-column grid aligned.
        lForm.layout(lbl).fill(true, false).span(2);

        lbl = lForm.createLabel("Global.list.three");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        lbl = lForm.createLabel("helpStep3");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        // Stays usable until handleComputerSelected first runs, and from then on follows whether a
        // computer is selected.
        startBackupButton = lForm.createButton("button.startBackup");
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickStartBackup();
            }
        });

        // layout the help composite
        lForm.layout().compact().columns(3).spacing(4, 8);
        this.layout(true, true);
        return help;
    }

    /**
     * Called when the user clicks 'select...' under step 1 of the help text.
     * Shows the browse dialog and invokes the create archive command with the users
     * target selection.
     */
    protected void clickAttach() {
        // The dialog's text keys derive from this tab's id plus ".browse".
        final RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(getShell(), getId() + ".browse", null);

        dialog.open();
        final String selectedDirectory = dialog.getResult();
        // A null result sends nothing and leaves the form untouched.
        if (selectedDirectory != null) {
            // The form stays loading until receiveMessage(CreateFolderArchiveResponseMessage)
            // resets it or shows errors.
            submitForm.setLoading();
            Services.getInstance().sendCreateFolder(selectedDirectory, responseProxy);
        }
    }

    /**
     * Called once to build the top right panel controls. The top right panel
     * displays information about the selected computer and archive. At this point
     * in time we just want to build the controls and visibly toggle them.
     */
    @Override
    protected void createTopRight(AppComposite composite) {
        computerForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        computerForm.addListeners(this);
        nameLabel = computerForm.createLabel("Global.nameLabel");
        final Text nameText = computerForm.createTextInput(200);
        // Limits names to 30 characters as they are typed.
        new TextFilter(nameText).setMaxChars(30);
        // The field starts with no model and is bound to the selected computer in updateTopRight,
        // reading its display name.
        name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };
        location = new BackupSourceLocation(composite);
        deleteComputerButton = computerForm.createButton("deleteComputer");
        deleteComputerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickDeleteComputer();
            }
        });
        layoutTopRightControls();
    }

    private void layoutTopRightControls() {
        // Uses two columns: the label and the field share a row, while the location and the delete
        // button span both columns.
        computerForm.layout().compact().columns(2).spacing(4).margin(15, 20, 0, 0);
        computerForm.layout(nameLabel).align(SWT.LEFT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);
        computerForm.layout(location).fill(true, false).span(2);
        computerForm.layout(deleteComputerButton).span(2).align(SWT.RIGHT, SWT.DEFAULT);
        this.layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel lComputer) {
        // Also called with null, which unbinds the field when nothing is selected.
        name.setModel(lComputer);
        if (lComputer != null) {
            final long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
            // Gives the location control both this machine's guid and the selected destination's
            // guid.
            location.setBackupComputers(myGuid, lComputer.getGuid());
        }
        // Refreshes the name and location from the models, discarding any unsaved name edit from
        // the previous selection.
        revert();

        final boolean enabled = lComputer != null;
        // With no selection, all four controls are hidden rather than left showing stale data.
        nameLabel.setVisible(enabled);
        name.getControl().setVisible(enabled);
        location.setVisible(enabled);
        deleteComputerButton.setVisible(enabled);

        // The layout is redone because control visibility may have changed.
        layoutTopRightControls();
    }

    public void receiveMessage(CreateFolderArchiveResponseMessage msg) {
        // On success there are three outcomes: select the computer named by the returned guid,
        // attach the returned archive when there is no guid but properties exist, or, with
        // neither, only reset the form.
        if (msg.isSuccess()) {
            submitForm.reset();
            if (msg.getGuid() != null) {
                selectComputer(msg.getGuid());
            } else {
                if (LangUtils.hasElements(msg.getArchiveProperties())) {
                    ActionManager.run(new AttachArchiveAction(msg.getArchiveProperties(), null));
                }
            }
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);
        // The button is null until the help composite is built and may already be disposed, so
        // both are checked.
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            //If we have a target computer selected, enable the button
            startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        // Relies on name being built, because there is no null check here.
        name.update(false);
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        super.handleModelUpdate(model);
        // A config change can alter the manifest path, so the location is recomputed.
        revertLocation();
    }

    @Override
    protected boolean isModified() {
        // Only the name counts toward a modification; the location is display-only.
        boolean nameChanged = false;
        if (name != null) {
            nameChanged = name.isModified();
        }
        return nameChanged;
    }

    @Override
    protected void save(Computer c) {
        // Copies the edited name onto the Computer object supplied by the base class.
        c.setName(name.getValue());
    }

    @Override
    protected void revert() {
        // revert the name information
        name.update(true);
        revertLocation();
    }

    private void revertLocation() {
        boolean locationSet = false;
        final ComputerModel selected = getSelected();
        if (selected != null) {

            // The location is shown only when the selection has a non-empty manifest path.
            final String manifestPath = ConfigModel.getInstance().getManifestPath(selected);
            if (LangUtils.hasValue(manifestPath)) {
                final long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
                // For example, manifest path "/backups/m" and guid 42 give the absolute form of
                // "/backups/m/42".
                final String file = new File(manifestPath + "/" + myGuid).getAbsolutePath();

                location.setFile(file);
                locationSet = true;
            }
        }

        // Covers both no selection and an empty manifest path, clearing the control in either
        // case.
        if (!locationSet) {
            location.setFile(null);
        }
    }

    /**
     * Holds logic to verify the name is not empty.
     */
    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        if (name.isEmpty()) {
            // Error code 3006 is reported when the name field is empty.
            errors.add(new CPErrors.Error(3006));
        }
    }

    protected void clickDeleteComputer() {
        // Assumes a selection exists; updateTopRight shows the delete button only when one does.
        final ComputerModel cm = getSelected();
        log.info("User clicked 'Delete' for guid=" + cm.getGuid());
        final String title = getString("warning.message.title");
        final String msg = getString("removeMessage");
        final CPMessageBox messageBox = new CPMessageBox(getShell());
        // Asks for OK or Cancel, with button order reversed; only OK proceeds.
        messageBox.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        messageBox.open();
        final MessageBox.ButtonId result = messageBox.getResult();
        if (result == MessageBox.ButtonId.OK) {
            // The clone is flagged deleted and sent, so the model's own Computer object is not
            // flagged directly.
            final Computer c = (Computer) cm.getComputerObject().clone();
            c.setDeleted(true); // flag for delete
            submitForm.setLoading();
            Services.getInstance().saveDestination(c.getGuid(), c, null, responseProxy);
        }
    }

    /**
     * Handles replies to saveDestination requests, such as the delete above, by clearing the
     * loading state or showing errors.
     */
    public void receiveMessage(SaveDestinationResponseMessage msg) {
        if (msg.isSuccess()) {
            submitForm.reset();
        } else {
            submitForm.showErrors(msg.getErrors());
        }
    }

}
