/*
 * Lets the user pick a backup archive and attach it, passing along the childGuid it was given. On
 * the first shell activation it either opens the details portlet's chooser, closing the dialog if
 * nothing is picked, or shows the archive it was constructed with. Each location edit in the
 * portlet can send a find request, and a successful find reply stores the archive and shows it.
 * Submitting sends an attach request for the stored archive. On success it opens
 * AttachArchiveSuccessDialog, optionally runs ShowBackupAction and closes; on failure it shows the
 * returned errors.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.Properties;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AttachArchiveDialog extends CPDialog implements FormEvent.Listener {

    /**
     * Every request this dialog sends names this proxy as its reply target, and replies are
     * handled by the receiveMessage overloads; it is built with the display current when the
     * dialog is constructed.
     */
    final protected UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());
    /**
     * Set on the first activation so that browsing or showing the supplied archive happens once,
     * not each time the window regains focus.
     */
    private boolean firstBrowse = false;

    /**
     * Comes from the constructor or from a successful find reply; a failed find leaves the
     * previous value in place, and submit stays disabled while it is null.
     */
    private Properties archive;

    private final boolean showBackupOnSuccess;
    private final Long childGuid;

    private CPGridFormBuilder form;
    private BackupArchiveDetailsPortlet archiveDetailsPortlet;

    private SubmitForm submit;

    /**
     * Passing a null or empty archive makes the first activation open the chooser instead of
     * showing details.
     */
    public AttachArchiveDialog(Shell parent, Properties archive, boolean showBackupOnSuccess, Long childGuid) {
        super(parent, "Backup.Attach", 67632);
        this.archive = archive;
        this.showBackupOnSuccess = showBackupOnSuccess;
        this.childGuid = childGuid;
    }

    @Override
    public void createControls(AppComposite view) {
        final AttachArchiveDialog self = this;

        form = new CPGridFormBuilder(view);

        form.layout().spacing(15).columns(2);
        form.addListeners(this);

        Label lbl = form.createLabel("message");
        form.layout(lbl).fill(true, false).span(2);

        // Editable and not compact, so the portlet has a Location control plus owner and computer
        // rows.
        archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, getId(), true, false);
        form.layout(archiveDetailsPortlet).fill(true, false).span(2);
        // Edits in the portlet's Location control reach this dialog as ModifyEvents.
        archiveDetailsPortlet.addFormListeners(this);

        lbl = form.skip();
        form.layout(lbl).span(2).fill(false, true);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);
        submit.addListeners(this);

        getShell().addShellListener(new ShellAdapter() {
            @Override
            public void shellActivated(ShellEvent event) {
                if (!self.firstBrowse) {
                    self.firstBrowse = true;

                    if (!LangUtils.hasElements(self.archive)) {
                        // No archive was supplied explicitly - so lets pop up a
                        // choose dialog
                        boolean somethingSelected = self.archiveDetailsPortlet.browse();
                        // Cancelling the chooser abandons the whole attach, so the dialog closes.
                        if (!somethingSelected) {
                            self.close();
                        }
                    } else {
                        self.archiveDetailsPortlet.setArchive(self.archive);
                        self.submit.reset();
                        self.layout(true, true);
                    }
                }
            }
        });

        // Runs before any archive is found, so OK starts disabled when none was supplied.
        modified();
    }

    @Override
    public Point getDefaultSize() {
        // We want a larger window so we need to make a default size
        return new Point(550, -1);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        submit();
    }

    private void submit() {
        if (this.archive == null) {
            // With assertions disabled this just returns, so a submit without an archive is a
            // silent no-op.
            assert false : "Must have import details before we can submit.";
            return;
        }

        // The form stays loading until the attach reply arrives in receiveMessage.
        this.submit.setLoading();
        Services.getInstance().sendAttachArchiveRequest(this.archive, this.childGuid, this.responseProxy);
    }

    public void receiveMessage(AttachArchiveResponseMessage msg) {
        // A reply can arrive after the dialog has closed; its widgets must not be touched then.
        if (getShell().isDisposed()) {
            return;
        }

        if (msg.isSuccess()) {
            // The reply's original-archive details let the success dialog offer to delete the
            // archive that was replaced.
            AttachArchiveSuccessDialog dlg = new AttachArchiveSuccessDialog(getShell(), msg.getOriginalArchive());
            dlg.open();

            if (showBackupOnSuccess) {
                ActionManager.run(new ShowBackupAction());
            }

            close();
        } else {
            this.submit.showErrors(msg.getErrors());
            // The dialog stays open after a failure, and OK is re-enabled because the archive is
            // still set.
            modified();
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Compares the parent directory of the current archive's location with the portlet's
        // location, and sends a find request only when they differ. For example, a location of
        // /backups/51 gives /backups, so a selection of /backups sends nothing while /other sends
        // a request.
        String prevLocation = null;
        if (this.archive != null) {
            BackupServerProperties serverProps = new BackupServerProperties(this.archive);
            prevLocation = new File(serverProps.getLocation()).getParent();
        }

        String selectedLocation = this.archiveDetailsPortlet.getArchiveLocaiton();
        if (!LangUtils.equals(prevLocation, selectedLocation)) {
            this.submit.setLoading();
            Services.getInstance().sendFindArchiveRequest(selectedLocation, this.responseProxy);
        }

        modified();
    }

    private void modified() {
        // Only the presence of an archive matters here, so a pending find request does not disable
        // OK for the archive found earlier.
        this.submit.setEnabled(this.archive != null);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public void receiveMessage(FindArchiveResponseMessage msg) {
        if (getShell().isDisposed()) {
            return;
        }

        if (msg.isSuccess()) {
            // Replaces the archive that a later submit will attach.
            this.archive = msg.getArchive();
            this.archiveDetailsPortlet.setArchive(this.archive);
            this.submit.reset();
            layout(true, true);
        } else {
            this.submit.showErrors(msg.getErrors());
        }

        modified();
    }

}
