/*
 * Builds the Online destinations tab. The tab lists only the computers that pass its filter, and
 * for the selected computer it shows a help area whose text and controls follow the CPC license
 * state. The constructor registers the tab with LicenseModel and unregisters it on dispose. Each
 * license change, and each newly built help composite, runs handleModelUpdate, which rewrites the
 * title and status and shows or hides the link, the description and the start button. The help
 * widgets live in fields that exist only while the help composite does, so the methods that touch
 * them check for null first. selectComputer falls back to the CPC when given guid 0.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class DestinationsOnlineTab extends AbstractDestinationsTab implements IModelObserver {

    /**
     * The help-area widgets below are created by createHelpComposite and reset to null when that
     * composite is disposed; cpcStatus, cpcLine1 and cpcLine2 also stay null for pro clients.
     */
    private Button startBackupButton;
    private CPGridFormBuilder topRightForm;
    private Label topRightLogo;
    private Label title;
    private Label cpcStatus;
    private Link cpcLine1;
    private Link cpcLine2;
    private Label line3;
    private CPGridFormBuilder helpForm;

    public DestinationsOnlineTab(Composite parent) {
        super(parent, "Destinations.Online");
        final DestinationsOnlineTab self = this;

        // Unregistering on dispose keeps LicenseModel from calling handleModelUpdate on a tab
        // whose widgets are gone.
        LicenseModel.getInstance().addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                LicenseModel.getInstance().removeObserver(self);
            }
        });
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        // The checks run in order and the first match decides: children, unavailable targets and
        // this computer are dropped, a CPC is always kept, any other computer needs a pro client,
        // and with auto-offer-self on the user's own computers are dropped too. Example: an
        // available, non-CPC computer that the user owns, on a pro client with auto-offer-self on,
        // reaches the last branch and is excluded.
        return new ComputerList.IComputerListFilter() {
            public boolean isIncluded(ComputerModel c) {
                if (c.isChild()) {
                    return false;
                }
                if (!c.isAvailableTarget()) {
                    return false;
                }
                if (c.isSelf()) {
                    return false;
                }
                if (c.isCpc()) {
                    return true;
                }
                boolean proClient = AppModel.getInstance().isProClient();
                if (!proClient) {
                    return false;
                }
                boolean autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();
                if (autoOfferSelf) {
                    return !c.isOwn();
                } else {
                    return true;
                }
            }
        };
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);
        // The button exists only while a help composite does, so it may be null or already
        // disposed here; a null selection disables it.
        if (startBackupButton != null && !startBackupButton.isDisposed()) {
            startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        // With no selection there is no help area, and the caller gets null.
        if (selectedComputer == null) {
            return null;
        }
        final DestinationsOnlineTab self = this;

        final AppComposite help = new AppComposite(bottom, getId(), 0);
        // Nulling the fields on dispose is what makes handleModelUpdate and handleComputerSelected
        // skip their work until a new help composite is built.
        help.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                helpForm = null;
                title = null;
                cpcStatus = null;
                cpcLine1 = null;
                cpcLine2 = null;
                line3 = null;
                startBackupButton = null;
            }
        });
        this.helpForm = new CPGridFormBuilder(help);

        this.title = helpForm.createLabel();
        helpForm.layout(this.title).fill(true, false).span(2);
        this.title.setFont(CPFont.TASK_TAB);
        this.title.setForeground(AppModel.getInstance().isProClient() ? CPColor.CP_LOGIN_TITLE_BLUE
            : CPColor.CP_LOGIN_TITLE_GREEN);

        boolean proClient = AppModel.getInstance().isProClient();
        // Only non-pro clients get the status label and the two browser links; for pro clients the
        // fields are set to null so that handleModelUpdate skips the status block.
        if (!proClient) {
            this.cpcStatus = helpForm.createLabel();
            helpForm.layout(this.cpcStatus).align(SWT.DEFAULT, SWT.TOP).fill(true, false).span(2);

            this.cpcLine1 = helpForm.createLink();
            this.cpcLine1.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // For an SWT Link, e.text is the href of the clicked anchor, or its text when
                    // it has no href, and it is handed to the browser action.
                    ActionManager.run(new LaunchBrowserAction(e.text, true));
                }
            });
            helpForm.layout(this.cpcLine1).align(SWT.DEFAULT, SWT.TOP).fill(true, false).span(2);

            this.cpcLine2 = helpForm.createLink("helpDescription2");
            this.cpcLine2.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new LaunchBrowserAction(e.text, false));
                }
            });
            helpForm.layout(this.cpcLine2).align(SWT.DEFAULT, SWT.TOP).fill(true, false).span(2);

        } else {
            this.cpcStatus = null;
            this.cpcLine1 = null;
            this.cpcLine2 = null;
        }

        this.line3 = helpForm.createLabel("helpDescription3", new Object[] {selectedComputer.getDisplayName()});
        helpForm.layout(this.line3).align(SWT.DEFAULT, SWT.CENTER);

        this.startBackupButton = helpForm.createButton("button.startBackup");
        this.startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });

        // Two-column grid: the title, status and link rows span both columns, while line3 and the
        // start button share a row.
        helpForm.layout().compact().columns(2).spacing(4, 15);

        // Override the text
        if (!proClient) {
            // Non-pro clients get the title with the computer's name; handleModelUpdate may then
            // replace it with the Active variant for a CPC.
            String txt = getString("helpTitle", selectedComputer.getDisplayName());
            this.title.setText(txt);
        }

        // kick off an update
        this.handleModelUpdate(LicenseModel.getInstance());

        layout(true, true);
        return help;
    }

    /**
     * If no specific GUID is provided, show CPC...
     */
    @Override
    public void selectComputer(long guid) {
        // onShow in DestinationsPanel passes 0 when no computer was requested, so in that case
        // this tab selects the CPC.
        if (guid == 0) {
            guid = SocialNetworkModel.getInstance().getCpc().getGuid();
        }
        super.selectComputer(guid);
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        this.topRightForm = new CPGridFormBuilder(composite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            this.topRightForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        this.topRightLogo = this.topRightForm.createLabel();
        this.topRightForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
        this.topRightForm.layout(this.topRightLogo).align(SWT.LEFT, SWT.CENTER);
        layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel computer) {
        // The vault logo appears only for a CPC on a non-pro client; every other case, including
        // no selection, clears the image.
        if (computer == null || !computer.isCpc() || AppModel.getInstance().isProClient()) {
            this.topRightLogo.setImage(null);
        } else {
            Image img = CPImage.getImage("vault");
            this.topRightLogo.setImage(img);
        }
    }

    public void handleModelUpdate(LicenseModel model) {
        // Runs only for a selected CPC on a non-pro client that has a live help composite (title
        // is non-null); otherwise the call does nothing.
        if (getSelected() != null && getSelected().isCpc() && !AppModel.getInstance().isProClient() && title != null) {
            final CPRule.CPCLicenseState state = CPRule.getCPCLicenseState(model.getLicense());
            final boolean active = CPRule.CPCLicenseState.ACTIVE_SUBSCRIPTION.equals(state);
            final boolean expired = CPRule.CPCLicenseState.EXPIRED_FREE_TRIAL.equals(state)
                || CPRule.CPCLicenseState.EXPIRED_SUBSCRIPTION.equals(state);

            // The title key is helpTitle, or helpTitleActive when the subscription is active.
            String txtName = "helpTitle";
            if (active) {
                txtName += "Active";
            }
            String str = getString(txtName, getSelected().getDisplayName());
            title.setText(str);

            if (cpcStatus != null) {
                txtName = "CpcStatus";
                // Status key example: an expired free trial gives CpcStatus.trialExpired; any
                // state not matched above, such as an expired subscription, falls through to
                // CpcStatus.expired.
                if (CPRule.CPCLicenseState.ACTIVE_FREE_TRIAL.equals(state)) {
                    txtName += ".trialActive";
                } else if (CPRule.CPCLicenseState.EXPIRED_FREE_TRIAL.equals(state)) {
                    txtName += ".trialExpired";
                } else if (CPRule.CPCLicenseState.ACTIVE_SUBSCRIPTION.equals(state)) {
                    txtName += ".active";
                } else {
                    txtName += ".expired";
                }
                str = getString(txtName, getSelected().getDisplayName());
                cpcStatus.setText(str);

                str = getString("helpDescription1", getSelected().getDisplayName());
                cpcLine1.setText(str);
                // The first link row is hidden once the subscription is active.
                helpForm.layout(cpcLine1).include(!active);
            }
            // With an expired trial or subscription, the description and the start button are
            // removed from the layout, and layout(true, true) then reflows the help area. Example:
            // EXPIRED_FREE_TRIAL makes active false and expired true, so cpcLine1 shows while
            // line3 and the button are hidden.
            helpForm.layout(line3).include(!expired);
            helpForm.layout(startBackupButton).include(!expired);
            layout(true, true);
        }
    }
}
