/*
 * Builds an SWT panel with a colored title and three bulleted help links, each of which runs an
 * action through ActionManager when clicked. The constructor lays out the title and a two-column
 * list, registers the panel as an observer of the local computer model, and removes that observer
 * when the panel is disposed. The second link's text includes the computer's backup code.
 * handleModelUpdate compares each update with the stored backupCode and rewrites only that link
 * when the code differs. A main method opens a stand-alone window for viewing the panel.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.desktop.CPDTextNames;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class FriendHelp extends AppComposite implements IModelObserver {
    private final CPGridFormBuilder form;
    private final GridFormBuilder listForm;

    private final Link helpStep2;
    private final Link helpStep3;
    /**
     * Backup code currently shown in helpStep2. Each model update is compared against it so the
     * link is rebuilt only on a real change.
     */
    private String backupCode;

    public FriendHelp(AppComposite parent) {
        super(parent, CPDTextNames.FRIENDS, SWT.NONE);
        // Captured so the anonymous dispose listener can pass this panel to removeObserver,
        // because inside the listener "this" is the listener itself.
        final FriendHelp desktop = this;

        final String appName = CPText.getAppName();

        // create my layout
        form = new CPGridFormBuilder(this);
        form.layout().compact().spacing(4, 15); // reduce spacing

        // title 
        Label lbl = form.createLabel("helpTitle", new Object[] { appName });
        lbl.setFont(CPFont.TASK_TAB);
        // The title is blue when isProClient is true and green otherwise.
        lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.CP_LOGIN_TITLE_BLUE : CPColor.CP_LOGIN_TITLE_GREEN);

        // list of helps
        listForm = form.createForm(2);

        // help tip 1 (first step)
        lbl = listForm.createLabel("Global.list.bullet"); // dot
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP); // align dot top
        Link lnk = listForm.createLink("helpStep1", appName);
        lnk.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // For an SWT Link, e.text is the clicked anchor's href, or its text when no href
                // is given, and that value is opened in a browser.
                ActionManager.run(new LaunchBrowserAction(e.text, true));
            }
        });
        listForm.layout(lnk).fill(true, false);

        // help tip 2 (second step)
        backupCode = SocialNetworkModel.getInstance().getMyComputer().getBackupCode();
        // With no backup code, an empty string fills the second slot, so the message still gets
        // two arguments, e.g. {appName, ""}.
        Object[] objects = LangUtils.hasValue(backupCode) ? new Object[] { appName, backupCode } : new Object[] {
                appName,
                "" };

        lbl = listForm.createLabel("Global.list.bullet");
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP); // align dot top
        helpStep2 = listForm.createLink("helpStep2", objects);
        helpStep2.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The settings action with the backup tab is run before the inbound backup dialog
                // action.
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });

        listForm.layout(helpStep2).fill(true, false);

        // help tip 3 (extra)
        lbl = listForm.createLabel("Global.list.bullet");
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP); // align dot top
        helpStep3 = listForm.createLink("helpStep3");
        helpStep3.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new AttachArchiveAction());
            }
        });

        listForm.layout(helpStep3).fill(true, false);

        // finish my layout
        listForm.layout().compact().spacing(4, 15); // reduce spacing
        form.layout(listForm).fill(true, false);
        // Passing true for both arguments forces the newly added children to be measured and
        // placed.
        this.layout(true, true);

        // setup my listeners
        ComputerListModel.getInstance().getMyComputer().addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Runs on dispose so model updates stop reaching a panel whose links can no longer
                // be written.
                ComputerListModel.getInstance().getMyComputer().removeObserver(desktop);
            }
        });
    }

    /**
     * For debugging.
     */
    public static void main(String[] args) {
        // The text instance is set before any widget is created, because labels and links look up
        // their strings by key.
        Text.setInstance(CPText.getTextInstance());
        @SuppressWarnings("unused")
        AppModel appModel = new AppModel();
        final AppComposite app = AppComposite.createApp();
        // create my layout
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        FriendHelp help = new FriendHelp(app);
        form.layout(help).fill(true, false);
        // Fixed window size for viewing the panel alone.
        app.getShell().setSize(400, 300);
        // start SWT
        app.run();
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // Updates for any computer other than the local one are ignored.
        if (model.isSelf()) {
            String code = model.getBackupCode();
            // An unchanged code skips the rebuild, e.g. the same code arriving twice updates the
            // link only once.
            if (!LangUtils.equals(code, backupCode)) {
                backupCode = code;
                String appName = CPText.getAppName();
                Object[] objects = LangUtils.hasValue(code) ? new Object[] { appName, backupCode } : new Object[] {
                        appName,
                        "" };
                // The same message key is reformatted with the new arguments, and SWTUtil.setText
                // then applies the result to helpStep2.
                String txt = listForm.getString("helpStep2", objects);
                SWTUtil.setText(helpStep2, txt);
            }
        }
    }
}
