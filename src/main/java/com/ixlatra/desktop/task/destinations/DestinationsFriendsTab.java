/*
 * Manages a destinations tab that lists computers belonging to other users which are available as
 * targets and are neither own nor Cpc. Its help page has a three-step guide ending in a
 * start-backup button, plus a section that shows this machine's backup code and accepts a friend's
 * code. Submitting a code runs AddFriendDestinationAction with this tab as context; handleEvent
 * reacts only to responses carrying that context. The top-right panel shows an editable name and a
 * link to the friend who owns the selected computer. updateTopRight keeps the user observer on the
 * selected computer's owner, and handleModelUpdate(UserModel) refreshes the link text.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.actions.AddFriendDestinationAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Tab control in the destinations panel responsible for displaying information
 * about a targeted friend computer.
 * 
 */
public class DestinationsFriendsTab extends AbstractDestinationsTab {

    /**
     * The owner of the selected computer that this tab observes; updateTopRight swaps it so a
     * single user is observed at a time.
     */
    private UserModel user;

    /**
     * Enabled by handleComputerSelected only while a destination is selected.
     */
    private Button startBackupButton;

    // Top Right Controls
    private CPGridFormBuilder computerForm;
    private Label nameLabel;
    private ModelFormFieldText<ComputerModel> name;
    private Link friendName;

    public DestinationsFriendsTab(Composite parent) {
        super(parent, "Destinations.Friends");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                // Keeps a computer only if it is not own, not Cpc, and isAvailableTarget is true.
                return !c.isOwn() && !c.isCpc() && c.isAvailableTarget();
            }
        };
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        // Holds the tab so the button listener below can pass it as the request context; inside
        // the anonymous class, this would be the adapter.
        final DestinationsFriendsTab self = this;
        // Create the help container
        final AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);
        final String appName = CPText.getAppName();
        final CPGridFormBuilder parentForm = new CPGridFormBuilder(help);

        // Construct the top of the help page
        final GridFormBuilder lForm = parentForm.createForm(3);
        Label lbl = lForm.createLabel("helpTopTitle");
        lForm.layout(lbl).fill(true, false).span(3);
        lbl.setFont(CPFont.TASK_TAB);
        lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.CP_LOGIN_TITLE_BLUE : CPColor.CP_LOGIN_TITLE_GREEN);
        lbl = lForm.createLabel("Global.list.one");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        final Link lnk = lForm.createLink("helpTopStep1", appName);
        lnk.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // e.text is the link target from the step text, which is opened in a
                        // browser.
                        ActionManager.run(new LaunchBrowserAction(e.text, true));
                    }
                });
        lForm.layout(lnk).fill(true, false).span(2);
        lbl = lForm.createLabel("Global.list.two");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        lbl = lForm.createLabel("helpTopStep2", new Object[] { appName });
        lForm.layout(lbl).fill(true, false).span(2);

        lbl = lForm.createLabel("Global.list.three");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        lbl = lForm.createLabel("helpTopStep3");
        lForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        startBackupButton = lForm.createButton("button.startBackup");
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickStartBackup();
            }
        });
        lForm.layout().compact().spacing(4, 8);

        parentForm.layout(lForm).fill(true, false);

        // Construct the bottom of the help page
        final GridFormBuilder bottomForm = parentForm.createForm(4);

        // The lower section uses four columns: bullet, text, code input and button.
        Label bottomLbl = bottomForm.createLabel("helpBottomTitle", new Object[] { appName });
        bottomForm.layout(bottomLbl).fill(true, false).span(4);
        bottomLbl.setFont(CPFont.TASK_TAB);
        bottomLbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.CP_LOGIN_TITLE_BLUE : CPColor.CP_LOGIN_TITLE_GREEN);

        bottomLbl = bottomForm.createLabel("Global.list.bullet");
        bottomForm.layout(bottomLbl).align(SWT.DEFAULT, SWT.TOP);

        final String code = SocialNetworkModel.getInstance().getMyComputer().getBackupCode();
        // With a backup code, the message receives the app name and the code; without one, it
        // receives a single empty string.
        final Object[] objects = LangUtils.hasValue(code) ? new Object[] { appName, code } : new Object[] { "" };
        final Link link = bottomForm.createLink("helpBottomStep1", objects);
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens settings on the backup tab first, then the inbound backup dialog.
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });
        bottomForm.layout(link).fill(true, false).span(3);

        bottomLbl = bottomForm.createLabel("Global.list.bullet");
        bottomForm.layout(bottomLbl).align(SWT.DEFAULT, SWT.CENTER);

        bottomLbl = bottomForm.createLabel("helpBottomStep2", new Object[] { appName });
        bottomForm.layout(bottomLbl).fill(true, false);

        final Text backupCodeText = bottomForm.createTextInput();
        bottomForm.layout(backupCodeText).fill(true, false);
        // Converts the entered backup code to upper case as it is typed.
        new TextFilter(backupCodeText).setToUpper(true);

        final Button destCodeButton = bottomForm.createButton("button.startBackup");
        destCodeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The form stays loading until handleEvent receives the matching response.
                submitForm.setLoading();
                final String lCode = SWTUtil.getText(backupCodeText);
                // Passing this tab as context is what lets handleEvent recognise its own
                // responses.
                ActionManager.run(new AddFriendDestinationAction(lCode, self));
            }
        });

        // disable add destination button if backup code text field is empty
        destCodeButton.setEnabled(false);
        // The button starts disabled and is enabled only while the code field has text.
        backupCodeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                destCodeButton.setEnabled(LangUtils.hasValue(SWTUtil.getText(backupCodeText)));
            }
        });

        bottomForm.layout().compact().spacing(4, 8).margin(0, 30, 0, 0);
        parentForm.layout(bottomForm).fill(true, false);

        // layout the help composite
        parentForm.layout().compact();
        this.layout(true, true);

        return help;
    }

    /**
     * only invoked when adding code in the destination screen
     */
    public void handleEvent(AddFriendDestinationResponseMessage msg) {
        // Responses requested by any other context are ignored, leaving this form unchanged.
        final Object requestor = msg.getContext();
        if (requestor == this) {
            // Success is judged by an empty error list, after which the backup view is shown.
            if (msg.getErrors().isEmpty()) {
                ActionManager.run(new ShowBackupAction());
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            //If we have a target computer selected, enable the button
            startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        computerForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            computerForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        computerForm.addListeners(this);

        // As in the other top-right controls, the name is capped at 30 characters and bound later
        // in updateTopRight.
        nameLabel = computerForm.createLabel("Global.nameLabel");
        final Text nameText = computerForm.createTextInput(200);
        new TextFilter(nameText).setMaxChars(30);
        name = new ModelFormFieldText<ComputerModel>(null, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };

        // Its text is filled in by handleModelUpdate(UserModel) once an owner is observed.
        friendName = computerForm.createLink();
        friendName.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Assumes a selection exists; the link is visible only while one does.
                ActionManager.run(new ShowFriendsAction(getSelected().getUserId()));
            }
        });

        layoutTopRightControls();
    }

    private void layoutTopRightControls() {
        computerForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
        // Two columns, with the name label right-aligned and the friend link spanning both
        // columns.
        computerForm.layout(nameLabel).align(SWT.RIGHT, SWT.CENTER);
        computerForm.layout(name.getControl()).fill(true, false);
        computerForm.layout(friendName).span(2).fill(true, false);

        this.layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel lComputer) {
        // For example, if user 7 is observed and a computer of user 9 is selected, the observer on
        // 7 is removed; selecting another computer of user 7 keeps it.
        if (user != null && (lComputer == null || user.getUserId() != lComputer.getUserId())) {
            // remove from old user
            user.removeObserver(this);
            user = null;
        }
        if (user == null && lComputer != null) {
            // add to current user
            final UserModel newUser = UserListModel.getInstance().getUser(lComputer.getUserId());
            user = newUser;
            user.addObserver(this);
            // Fills in the friend link right away instead of waiting for the first change
            // notification.
            handleModelUpdate(user);
        }
        name.setModel(lComputer);
        final boolean enabled = lComputer != null;
        nameLabel.setVisible(enabled);
        // Hides the name and link when nothing is selected; the observed user was already dropped
        // above.
        name.getControl().setVisible(enabled);
        friendName.setVisible(enabled);

        layoutTopRightControls();
    }

    /**
     * Update the displayed friend name whenever it changes.
     */
    public void handleModelUpdate(UserModel model) {
        // Skips the update when the top-right controls have not been built yet.
        if (friendName != null) {
            // Builds the "providedBy" text from the owner's display name; for the pro client it is
            // passed through SWTUtil.unlink.
            String providerName = getString("providedBy", model.getDisplayName());
            // the pro client shows the provider name without a link
            final boolean proClient = AppModel.getInstance().isProClient();
            if (proClient) {
                providerName = SWTUtil.unlink(providerName);
            }
            friendName.setText(providerName);
            // The text length changes, so the controls are laid out again.
            layoutTopRightControls(); // relayout since the friendName text has changed.
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        super.handleModelUpdate(model);
        // Uses name with no null check, so createTopRight must already have run.
        name.update(false);
    }

    @Override
    protected boolean isModified() {
        // Only the name field can make this tab modified.
        boolean nameChanged = false;
        if (name != null) {
            nameChanged = name.isModified();
        }
        return nameChanged;
    }

    @Override
    protected void save(Computer c) {
        c.setName(name.getValue());
    }

    @Override
    protected void revert() {
        // Only the name is reverted, since this tab has no location control.
        name.update(true);
    }

    @Override
    protected void validate(Set<CPErrors.Error> errors) {
        // Skips validation when the name field does not exist yet; otherwise an empty name adds
        // error code 3006.
        if (name != null) {
            if (name.isEmpty()) {
                errors.add(new CPErrors.Error(3006));
            }
        }
    }

}
