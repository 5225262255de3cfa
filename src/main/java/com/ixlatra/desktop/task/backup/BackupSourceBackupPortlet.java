/*
 * Shows one source computer's backup as a bordered group: progress, space used and, for computers
 * that are not children, the address and connection status, plus a button that opens the local
 * restore for that computer. The constructor builds the widgets through CPMigFormBuilder. It then
 * fills in the title and address through handleModelUpdate and picks row constraints by child
 * status. Only after that does it subscribe to the computer model. Its dispose listeners
 * unsubscribe and reset the optional submit form.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.ShowLocalRestore;
import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BackupSourceBackupPortlet extends StyleableGroup implements IModelObserver {

    private final ComputerModel computer;
    private final CPMigFormBuilder form;
    private final BackupSourceLine progress;
    private final SpaceUsed spaceUsed;
    private final Text address;
    private final ConnectionStatus connectionStatus;
    private final Button restore;
    private final SubmitForm submitForm;

    /**
     * submitForm may be null; the dispose listener checks it before calling reset.
     */
    public BackupSourceBackupPortlet(AppComposite parent, final ComputerModel lComputer, SubmitForm submitForm) {
        super(parent, "BackupPanel.BackupSourcePanel.BackupPortlet", SWT.NONE);
        final BackupSourceBackupPortlet self = this;
        this.computer = lComputer;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setFillColor(CPColor._CommonColor.WHITE);

        form = new CPMigFormBuilder(this);

        Label lbl = form.createLabel("progress");
        form.layout(lbl).align(null, "top").indent(0, 0);
        // The line is placed in this group but also given the group's parent; the cast holds
        // because the constructor takes an AppComposite parent.
        progress = new BackupSourceLine(this, (AppComposite)getParent(), lComputer, false);

        form.createLabel("spaceUsedLabel");
        spaceUsed = new SpaceUsed(this, lComputer, false);

        // For child computers address and connectionStatus stay null, and every later use checks
        // for that.
        if (!computer.isChild()) {
            form.createLabel("address");
            address = form.createTextInputReadOnly();
        } else {
            address = null;
        }

        if (!computer.isChild()) {
            form.createLabel("connection.status");
            connectionStatus = new ConnectionStatus(this, lComputer);
        } else {
            connectionStatus = null;
        }

        restore = form.createButton("button.restoreFiles");
        restore.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
                // Opens the local restore for the GUID of the computer this portlet was built for.
                ActionManager.run(new ShowLocalRestore(computer.getGuid()));
            }
        });

        this.submitForm = submitForm;
        // Runs once before the observer is registered, so the title and address are filled in from
        // the start.
        handleModelUpdate(computer);

        String width = "w 340px!";
        // %<s reuses the previous argument, so this yields "23px 15px 15px 15px".
        String margins = String.format("23px %s %<s %<s", "15px");
        if (!computer.isChild()) {
            // The child form below has two fewer SG1 rows, matching the address and connection
            // status rows it leaves out.
            form.layout()
                    .set(CPMigLayout.createForm()
                            .rowContraints("[sg SG3][sg SG1][sg SG1][sg SG1][sg SG1][sg SG2]")
                            .spacing(CPMigLayout.SPACING_BUTTONS)
                            .margins(margins))
                    .fill(true, true)
                    .align("left", "center");
        } else {
            form.layout()
                    .set(CPMigLayout.createForm()
                            .rowContraints("[sg SG3][sg SG1][sg SG1][sg SG2]")
                            .spacing(CPMigLayout.SPACING_BUTTONS)
                            .margins(margins))
                    .fill(true, true)
                    .align("left", "center");
        }
        // The trailing ! fixes the width at 340px.
        form.layout(progress).set(width);
        if (address != null) {
            form.layout(address).clear().growx();
        }
        form.layout(spaceUsed).set(width);
        if (connectionStatus != null) {
            form.layout(connectionStatus).set(width);
        }
        // skip() moves the button past the label column so it lines up with the value widgets.
        form.layout(restore).clear().indent(0, 9).skip();
        layout(true, true);
        computer.addObserver(this);
        addDisposeListener(new DisposeListener() {
            @Override
			public void widgetDisposed(DisposeEvent e) {
                self.computer.removeObserver(self);
            }
        });
        addDisposeListener(new DisposeListener() {
            @Override
			public void widgetDisposed(DisposeEvent e) {
                if (BackupSourceBackupPortlet.this.submitForm != null)
                    BackupSourceBackupPortlet.this.submitForm.reset();
            }
        });
    }

    // Getters & Setters /////////////////////////////////////////////////////////////////////

    public ComputerModel getComputer() {
        return computer;
    }

    // Event Handling ///////////////////////////////////////////////////////////////////////

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // An update for a different computer unsubscribes that model and returns. A null model
        // skips this check and refreshes from the stored computer.
        if (model != null && model.getGuid() != computer.getGuid()) {
            model.removeObserver(this);
            return;
        }
        String title = getString("title", computer.getDisplayName());
        setTitle(title);
        if (address != null) {
            final String internal = computer.getFullAddress();
            final String external = computer.getPublicDisplayAddress();
            String addressValue = internal;
            // When a public address has a value, both addresses are combined through the
            // "addressValue" string; otherwise the internal address is shown alone.
            if (LangUtils.hasValue(external)) {
                addressValue = getString("addressValue", internal, external);
            }
            SWTUtil.setText(address, addressValue);
        }
        layout(true, true);
    }
}
