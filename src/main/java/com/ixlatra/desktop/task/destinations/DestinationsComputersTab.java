/*
 * Fills a destinations tab for the user's own non-child computers. Top right holds an editable
 * name field and a Delete button; the help composite lists setup steps with a Start Backup button.
 * The name field follows the selected ComputerModel, and its edits drive the base class's
 * isModified, validate, save and revert hooks, so saving sends the computer with its new name.
 * Deleting asks for confirmation, then sends a clone marked deleted through
 * Services.saveDestination.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DestinationsComputersTab extends AbstractDestinationsTab {

    private static final Logger log = Logger.getLogger(DestinationsComputersTab.class.getName());

    // Components
    private Button startBackupButton;
    /**
     * These fields are assigned in createTopRight, which runs inside the superclass constructor;
     * none has an initializer, since one would run after that call and replace the values.
     */
    private CPGridFormBuilder computerForm;
    private Label nameLabel;
    private ModelFormFieldText<ComputerModel> name;
    private Button deleteComputerButton;
    
    public DestinationsComputersTab(Composite parent) {
        super(parent, "Destinations.Computers");
    }

    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            public boolean isIncluded(ComputerModel c) {
                // A computer appears only when it is owned by the user and is not a child; an
                // owned child computer, for example, is left out.
                return c.isOwn() && !c.isChild(); // non-child computers that I own
            }
        };
    }
    
    @Override
    public AppComposite createHelpComposite(final ComputerModel selectedComputer) {
        final DestinationsComputersTab self = this;

        // Built inside the base class's bottom area; updateBottom disposes it when it is replaced.
        final AppComposite help  = new AppComposite(bottom, getId(), SWT.NONE);
        final CPGridFormBuilder helpForm = new CPGridFormBuilder(help);

        Label helpLabel = helpForm.createLabel("helpTitle");
        helpForm.layout(helpLabel).fill(true, false).span(3);
        helpLabel.setFont(CPFont.TASK_TAB);
        // The title colour depends only on whether the app runs as a pro client.
        final Color titleColor = AppModel.getInstance().isProClient() ? CPColor.CP_LOGIN_TITLE_BLUE : CPColor.CP_LOGIN_TITLE_GREEN;
        helpLabel.setForeground(titleColor);

        helpLabel = helpForm.createLabel("Global.list.one");
        helpForm.layout(helpLabel).align(SWT.DEFAULT, SWT.TOP);
        final String appName = CPText.getAppName();
        final String username = SocialNetworkModel.getInstance().getMyUser().getUsername();
        final TextComposite helpText = helpForm.createTextComposite("helpStep1", appName, username);
        helpForm.layout(helpText).fill(true, false).span(2);

        helpLabel = helpForm.createLabel("Global.list.two");
        helpForm.layout(helpLabel).align(SWT.DEFAULT, SWT.TOP);
        helpLabel = helpForm.createLabel("helpStep2", appName);
        helpForm.layout(helpLabel).fill(true, false).span(2);

        helpLabel = helpForm.createLabel("Global.list.three");
        helpForm.layout(helpLabel).align(SWT.DEFAULT, SWT.CENTER);
        helpLabel = helpForm.createLabel("helpStep3");
        helpForm.layout(helpLabel).align(SWT.DEFAULT, SWT.CENTER);

        startBackupButton = helpForm.createButton("button.startBackup");
        // Enabled only when a computer is selected, it is not this machine, and it is an available
        // target; with no selection the button is disabled.
        startBackupButton.setEnabled(selectedComputer != null && !selectedComputer.isSelf() && selectedComputer.isAvailableTarget());
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });

        helpForm.layout().compact().columns(3).spacing(4, 8);

        layout(true, true);
        return help;
    }

    @Override
    public void handleComputerSelected(final ComputerModel selectedComputer) {
        super.handleComputerSelected(selectedComputer);
        // The button is null until a help composite has been built, and disposed once a portlet
        // has replaced that composite.
        if (startBackupButton != null && !this.startBackupButton.isDisposed()) {
            startBackupButton.setEnabled(selectedComputer != null && !selectedComputer.isSelf() && selectedComputer.isAvailableTarget());
        }
    }

    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        // name exists here because createTopRight ran during construction; revert calls the same
        // update with true.
        this.name.update(false);
    }

    @Override
    protected void createTopRight(AppComposite composite) {

        final DestinationsComputersTab self = this;

        computerForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        // Edits in this form raise the FormEvents that the base class handles to enable Save or
        // undo.
        computerForm.addListeners(this);

        // Name
        {
            nameLabel = computerForm.createLabel("Global.nameLabel");
            Text nameText = computerForm.createTextInput(200);
            // Typing is capped at 30 characters.
            new TextFilter(nameText).setMaxChars(30);
            // Starts with no model; updateTopRight sets it on each selection change.
            name = new ModelFormFieldText<ComputerModel>(null, nameText) {
                protected String getValueFromModel(ComputerModel model) {
                    return model.getDisplayName();
                }
            };
        }

        deleteComputerButton = computerForm.createButton("deleteComputer");
        deleteComputerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickDeleteComputer();
            }
        });

        layoutTopRightControls();
    }
    
    private void layoutTopRightControls() {
        computerForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);

        computerForm.layout(nameLabel).align(SWT.RIGHT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);
        computerForm.layout(deleteComputerButton).span(2).align(SWT.RIGHT, SWT.DEFAULT);

        layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel selectedComputer) {
        // With no selection, the name field and Delete button are hidden rather than left showing
        // the previous computer.
        this.name.setModel(selectedComputer);
        
        nameLabel.setVisible(selectedComputer != null);
        name.getControl().setVisible(selectedComputer != null);
        deleteComputerButton.setVisible(selectedComputer != null);
        
        layoutTopRightControls();
    }

    @Override
    protected boolean isModified() {
        // name is null only before createTopRight has run, and that case counts as unmodified.
        boolean nameChanged = name != null ? name.isModified() : false;
        return nameChanged;
    }

    @Override
    protected void save(Computer c) {
        // Name
        c.setName(name.getValue());
    }

    @Override
    protected void revert() {
        // Reloads the field from the model's display name, dropping any typed edit.
        this.name.update(true);
    }

    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        // Name
        if (name.isEmpty()) {
            // An empty name adds one error, which stops save before anything is sent.
            errors.add(new CPErrors.Error(3006));
        }
    }

    /**
     * Expects a selected computer; the Delete button is hidden whenever there is none.
     */
    protected void clickDeleteComputer() {
        final ComputerModel selected = getSelected();
        log.info("User clicked 'Delete Computer' for guid=" + selected.getGuid());

        // Confirmation
        String title = getString("warning.message.title");
        String msg = getString("removeMessage");

        final CPMessageBox messageBox = new CPMessageBox(getShell());
        messageBox.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        messageBox.open();
        MessageBox.ButtonId result = messageBox.getResult();
        // Only OK sends the deletion; cancelling leaves the computer unchanged.
        if (result == MessageBox.ButtonId.OK) {
            final Computer updated = (Computer) selected.getComputerObject().clone();
            updated.setDeleted(true);
            submitForm.setLoading();
            Services.getInstance().saveDestination(updated.getGuid(), updated, null, this);
        }
    }

}
