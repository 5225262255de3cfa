/*
 * Confirms a finished attach. If the original archive details have elements, it shows them
 * read-only and asks Yes or No, and Yes sends a request to delete that original archive. Otherwise
 * it shows only a message with an OK button and no cancel button.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AttachArchiveSuccessDialog extends CPDialog implements FormEvent.Listener {

    /**
     * May be null or empty; LangUtils.hasElements on it decides both the layout and whether
     * submitting deletes anything.
     */
    private Properties originalArchiveDetails;

    private CPGridFormBuilder form;

    private BackupArchiveDetailsPortlet archiveDetailsPortlet;

    private SubmitForm submit;

    public AttachArchiveSuccessDialog(Shell parent, Properties originalArchiveDetails) {
        super(parent, "Backup.Attach.Success", 67632);
        this.originalArchiveDetails = originalArchiveDetails;
    }

    @Override
    public void createControls(AppComposite view) {
        form = new CPGridFormBuilder(view);

        form.layout().spacing(15);
        form.addListeners(this);

        Label lbl = form.createLabel("message");
        form.layout(lbl).fill(true, false);

        boolean previousExists = LangUtils.hasElements(originalArchiveDetails);
        if (previousExists) {
            lbl = form.createLabel("previousExists");
            form.layout(lbl).fill(true, false);

            // A compact, read-only portlet uses a FileLink and has no owner or computer rows, so
            // addFormListeners below registers nothing.
            archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, getId(), false, true);
            archiveDetailsPortlet.setArchive(originalArchiveDetails);
            form.layout(archiveDetailsPortlet).fill(true, false);
            archiveDetailsPortlet.addFormListeners(this);
        }

        lbl = form.skip();
        form.layout(lbl).fill(false, true);

        // With a previous archive the buttons become Yes and No, which answer the delete question;
        // without one there is a single OK.
        String okButtonName = previousExists ? "button.yes" : "button.ok";
        SubmitForm.CancelMode mode = previousExists ? SubmitForm.CancelMode.CANCEL : SubmitForm.CancelMode.NONE;
        submit = new SubmitForm(view, okButtonName, mode);
        if (previousExists) {
            submit.setCancelButtonName("button.no");
        }
        form.layout(submit).fill(true, false);
        submit.addListeners(this);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Repeats the layout's check, so OK with no previous archive just closes.
        if (LangUtils.hasElements(originalArchiveDetails)) {
            // Delete the original archive
            Services.getInstance().sendDeleteArchiveRequest(originalArchiveDetails);
        }
        close();
    }

    /**
     * Nothing here is editable, so modifications need no handling.
     */
    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Do nothing
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

}
