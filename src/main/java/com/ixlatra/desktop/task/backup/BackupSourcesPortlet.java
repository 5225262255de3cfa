/*
 * Shows, inside a titled portlet group, one row for each other computer in the social network that
 * backs up to this computer. When there are no such computers, it shows help links instead: invite
 * a friend and the backup code (only for non-pro clients), attach an archive, and disable inbound
 * backup. The portlet observes the social network model, this computer's model and each listed
 * computer. Each model update runs buildComputersForm, which rebuilds the rows only when the
 * sorted source list has changed. It then calls layoutControls, which includes either the rows or
 * the help links and lays out the portlet and its parent panel again.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class BackupSourcesPortlet extends StyleableGroup implements IModelObserver {

    private static final Logger log = Logger.getLogger(BackupSourcesPortlet.class.getName());

    /**
     * Qualified by the panel class name, giving "BackupPanel.BackupSourcesPortlet", and passed to
     * the superclass as this group's id.
     */
    public static final String ID = BackupPanel.class.getSimpleName() + "." + BackupSourcesPortlet.class.getSimpleName();

    private final AppModel appModel;
    private final SocialNetworkModel social;

    private final AppComposite parentPanel;

    private final GridFormBuilder form;
    private final GridFormBuilder sourcesForm;

    private final BackupSourcesMenu menu;
    private final ImageButton menuButton;

    private final CPFormBuilder helpForm;
    private final Label dIcon;
    private final Link disable;
    private final Label iIcon;
    private final Link invite;
    private final Label bcIcon;
    private final Link backupCode;
    private final Label attachIcon;
    private final Link attach;

    /**
     * Rows shown at present, one per non-child source computer, in sorted order. Each row's
     * computer is also observed by this portlet, so rows must be dropped from here only after
     * their observer is removed.
     */
    private final List<BackupSourceLine> computers = new ArrayList<BackupSourceLine>();

    /**
     * The parent supplies the style bits, and panel is the enclosing composite that is laid out
     * again whenever this portlet changes. The constructor ends with a layout pass while no rows
     * exist yet, so the help links show until a model update adds sources.
     */
    public BackupSourcesPortlet(AppComposite parent, AppComposite panel, AppModel app) {
        super(parent, ID, parent.getStyle());
        // Lets the anonymous listener below reach this portlet's menu field.
        final BackupSourcesPortlet self = this;

        this.appModel = app;
        social = app.getSocial();
        social.addObserver(this);
        social.getMyComputer().addObserver(this);

        parentPanel = panel;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        menu = new BackupSourcesMenu(getShell());
        // The same popup serves as the context menu of the portlet and of the rows composite, and
        // it is opened by the down-arrow button.
        setMenu(menu.getMenu());

        CPGridFormBuilder parentForm = new CPGridFormBuilder(this);
        parentForm.layout().compact();
        menuButton = parentForm.createImageButton(CPImage.getButtonSkin("icon_down"));
        menuButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.menu.setVisible(true);
            }
        });
        parentForm.layout(menuButton).align(SWT.RIGHT, SWT.TOP);

        // our guts
        form = parentForm.createForm(1);
        parentForm.layout(form).fill(true, true);

        // computers
        sourcesForm = form.createForm(1);
        sourcesForm.getComposite().setMenu(getMenu());

        // invite and help
        helpForm = new CPFormBuilder(form.createChild());

        // The invite and backup-code widgets exist only for non-pro clients. Because the fields
        // are final, they are set to null in the else branch, and layoutControls and
        // handleModelUpdate test for null before using them.
        if (!appModel.isProClient()) {
            iIcon = helpForm.createLabel();
            iIcon.setImage(CPImage.getImage("icon_friend"));

            invite = helpForm.createLink("none");
            invite.setFont(CPFont.DEFAULT);
            invite.setForeground(CPColor.SOFT_BLACK_TEXT);
            invite.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // When this license is a backup source and the destinations panel exists, the
                    // friend tab of that panel opens. Otherwise the link's own target, e.text,
                    // opens in a browser.
                    boolean destinationsAvailable = LicenseModel.getInstance().isSource() && MainWindow.getInstance().getDestinationPanel() != null;
                    if (destinationsAvailable) {
                        ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                    } else {
                        ActionManager.run(new LaunchBrowserAction(e.text, true));
                    }
                }
            });
            bcIcon = helpForm.createLabel();
            bcIcon.setImage(CPImage.getImage("icon_backup_code"));
            String code = social.getMyComputer().getBackupCode();
            // As on an update: the app name and the code. With no backup code, an empty string is
            // still passed so the message always gets one argument.
            Object[] objects = LangUtils.hasValue(code) ? new Object[] { CPText.getAppName(), code } : new Object[] { "" };
            backupCode = helpForm.createLink("backupCode", objects);
            backupCode.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The backup settings tab is shown first, then the inbound backup dialog opens
                    // on top of it.
                    ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
                    ActionManager.run(new ShowSettingsBackupInboundDialogAction());
                }
            });
            backupCode.setFont(CPFont.DEFAULT);
            backupCode.setForeground(CPColor.SOFT_BLACK_TEXT);
        } else {
            iIcon = null;
            invite = null;
            bcIcon = null;
            backupCode = null;
        }
        attachIcon = helpForm.createLabel();
        attachIcon.setImage(CPImage.getImage("icon_folder_removable_drive"));
        attach = helpForm.createLink("attach");
        attach.setFont(CPFont.DEFAULT);
        attach.setForeground(CPColor.SOFT_BLACK_TEXT);
        attach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new AttachArchiveAction());
            }
        });
        dIcon = helpForm.createLabel();
        dIcon.setImage(CPImage.getImage("icon_disable"));
        disable = helpForm.createLink("disable");
        disable.setFont(CPFont.DEFAULT);
        disable.setForeground(CPColor.SOFT_BLACK_TEXT);
        disable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ToggleInboundBackupAction());
            }
        });

        layoutControls();
    }

    @Override
    public void layoutControls() {
        // Lays out the portlet for the current value of computers. It is called at the end of
        // construction and after every rebuild attempt.
        form.layout().margin(15, 5, 15, 20).spacing(2);

        int spacing = CPLayout.SPACING_TEXT + 6; // spacing between link text
        sourcesForm.layout().compact().spacing(spacing);
        form.layout(sourcesForm).fill(true, false).include(false);

        // Only one of the two areas is included at a time: the rows when sources exist, the help
        // links otherwise. The menu button shows only alongside the rows.
        boolean sourcesExist = LangUtils.hasElements(computers);
        menuButton.setVisible(sourcesExist);
        form.layout(sourcesForm).include(sourcesExist);
        form.layout(helpForm).include(!sourcesExist).fill(true, false);
        helpForm.layout().compact();
        helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        // The help links are stacked 8 pixels apart: invite at the top, then the backup code,
        // attach and disable. For pro clients there is no backup code, so attach moves to the top
        // edge.
        if (!sourcesExist) {
            if (invite != null) {
                boolean showInvite = !appModel.isProClient();
                helpForm.layout(iIcon).include(showInvite).leftEdge(invite);
                helpForm.layout(invite).include(showInvite).after(iIcon, null).topEdge();
                helpForm.layout(bcIcon).include(true).leftEdge(backupCode);
                helpForm.layout(backupCode).include(true).after(bcIcon, null).top(new FormAttachment(invite, 8, SWT.BOTTOM)).rightEdge();
            }
            helpForm.layout(attachIcon).leftEdge(attach);
            if (backupCode != null) {
                helpForm.layout(attach).after(attachIcon, null).top(new FormAttachment(backupCode, 8, SWT.BOTTOM));
            } else {
                helpForm.layout(attach).after(attachIcon, null).topEdge();
            }
            helpForm.layout(dIcon).leftEdge(disable);
            helpForm.layout(disable).after(dIcon, null).top(new FormAttachment(attach, 8, SWT.BOTTOM));
        }
        layoutView(true);
    }

    /**
     * With panel set to true, the parent panel is also laid out again, so a change in this
     * portlet's height moves the controls around it.
     */
    public void layoutView(boolean panel) {
        // Portlet
        super.layout(true, true);

        // Parent Panel
        if (panel) {
            parentPanel.layout(true, true);
        }
    }

    // **************************************************
    // IModelObserver Methods
    // **************************************************

    public void handleModelUpdate(SocialNetworkModel model) {
        buildComputersForm();
    }

    public void handleModelUpdate(ComputerModel model) {
        // An update to this computer only refreshes the backup-code text. An update to any other
        // computer may change the list of sources, so the rows are rebuilt.
        if (model.isSelf()) {
            if (backupCode != null) {
                String code = model.getBackupCode();
                String appName = CPText.getAppName();
                // Builds the message arguments the same way the constructor does, so the text
                // matches the initial one.
                Object[] objects = LangUtils.hasValue(code) ? new Object[] { appName, code } : new Object[] { "" };
                String txt = helpForm.getString("backupCode", objects);
                SWTUtil.setText(backupCode, txt);
            }
        } else {
            buildComputersForm();
        }
    }

    public void handleModelUpdate(UserModel model) {
        buildComputersForm();
    }

    // **************************************************
    // Private Methods
    // **************************************************

    private void buildComputersForm() {
        // collect the computers in this social network that back up to this one
        List<ComputerModel> computerList = new ArrayList<ComputerModel>();
        List<ComputerModel> modelComputerList = social.getComputers().getComputerModelsClone();
        for (ComputerModel cm : modelComputerList) {
            // Keeps computers that are sources and are not this computer.
            if (cm.isSource() && !cm.isSelf()) {
                computerList.add(cm);
            }
        }
        // Sorting puts both lists in the same order, so the comparison below can match them index
        // by index.
        Collections.sort(computerList);

        // rebuild the rows only if the list of sources changed
        boolean changed = computers.size() != computerList.size();
        if (!changed) {
            // check our current computers against the current list that we should display shortcuts for
            for (int i = 0; !changed && i < computers.size(); i++) {
                ComputerModel current = computers.get(i).getComputer();
                ComputerModel proposed = computerList.get(i);
                changed |= current.getGuid() != proposed.getGuid();
            }
        }
        if (changed) {
            log.fine("REBUILD Backup Sources list - " + computers.size());
            for (BackupSourceLine component : computers) {
                // The observer is removed before the row is disposed, so a computer that is no
                // longer listed stops triggering updates here. The disposed check avoids disposing
                // a row twice.
                component.getComputer().removeObserver(this);
                if (!component.isDisposed()) {
                    component.dispose();
                }
            }
            computers.clear();

            for (ComputerModel cm : computerList) {
                // Child computers get no row and no observer.
                if (cm.isChild()) {
                    continue;
                }

                cm.addObserver(this);
                BackupSourceLine row = new BackupSourceLine(sourcesForm.getComposite(), parentPanel, cm, true);
                sourcesForm.layout(row).fill(true, false);
                // Each row reports to this portlet's listener.
                row.addListener(getListener());
                computers.add(row);
            }
        }
        // Runs even when no rows changed, so the visibility of the two areas and the parent
        // panel's layout stay current.
        layoutControls();
    }
}
