/*
 * Asks the user what to do about a conflicting backup archive. The dialog shows a message, the
 * archive's details, and two radio choices: keep, which maps to renaming the original, and delete,
 * which maps to overwriting. OK stays disabled until a choice is selected. Submit stores that
 * choice and closes the dialog, while cancel closes it and leaves the result null. A caller opens
 * the dialog and then reads getResult. The main method is a test harness that opens the dialog
 * from a button.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.utils.Time;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DeleteBackupArchiveDialog extends CPDialog implements FormEvent.Listener {

    /**
     * Archive properties passed to the details portlet when the controls are created.
     */
    private final Properties conflictArchive;

    private CPGridFormBuilder form;
    private BackupArchiveDetailsPortlet archiveDetailsPortlet;
    private final ButtonGroup<Button, CopyJob.Option> conflictButtonGroup = new ButtonGroup<Button, CopyJob.Option>();
    private SubmitForm submit;

    /**
     * Null until a submit. It stays null on cancel or when the dialog closes any other way.
     */
    private CopyJob.Option result;

    public DeleteBackupArchiveDialog(Shell parent, String id, Properties conflictArchive) {
        super(parent, id);
        this.conflictArchive = conflictArchive;
    }

    @Override
    public void createControls(AppComposite view) {
        // setup form
        form = new CPGridFormBuilder(view);
        form.layout().spacing(15);
        // Form events are routed to the handleEvent methods of this dialog.
        form.addListeners(this);

        // label
        Label lbl = form.createLabel("message");
        form.layout(lbl).fill(true, false);

        // archivePortlet
        archiveDetailsPortlet = new BackupArchiveDetailsPortlet(view, null, false, false);
        archiveDetailsPortlet.setArchive(conflictArchive);
        form.layout(archiveDetailsPortlet).fill(true, false);

        // buttons
        lbl = form.createLabel("prompt");
        form.layout(lbl).fill(true, false);
        Button b = form.createRadioButton();
        b.setText(form.getString("keep"));
        // Each radio button is paired with the copy option it stands for. The group returns the
        // option of the selected button.
        conflictButtonGroup.add(b, CopyJob.Option.CONFLICT_RENAME_ORIGINAL);
        b = form.createRadioButton();
        b.setText(form.getString("delete"));
        conflictButtonGroup.add(b, CopyJob.Option.CONFLICT_OVERWRITE);
        // An empty cell that fills vertically and pushes the submit row to the bottom of the
        // dialog.
        lbl = form.skip();
        form.layout(lbl).fill(false, true);

        // submit
        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);
        submit.addListeners(this);
        // OK starts enabled only if a radio button is already selected.
        submit.setEnabled(conflictButtonGroup.getSelection() != null);
    }

    @Override
    public Point getDefaultSize() {
        return new Point(500, 350);
    }

    public CopyJob.Option getResult() {
        return result;
    }

    // ==================================================================================================
    // Listeners
    // ==================================================================================================

    public void handleEvent(FormEvent.SubmitEvent event) {
        // Takes the selected option. OK is enabled only while a selection exists, so this is
        // normally not null.
        this.result = conflictButtonGroup.getSelection();
        close();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        // Checked again on each modification, so OK turns on as soon as a radio button is picked.
        submit.setEnabled(conflictButtonGroup.getSelection() != null);
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    // **************************************************
    // Test Main()
    // **************************************************

    public static void main(String[] args) {
        CPDesktop.setupTestApp();
        final AppComposite app = AppComposite.createApp();
        // fake properties
        Properties props = new Properties();
        props.setProperty("location", "/backups/51");
        props.setProperty("username", "testuser");
        props.setProperty("email", "test@example.com");
        props.setProperty("guid", "1234123412341234");
        props.setProperty("size", "12341234");
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, which sets the last backup one week before now.
        String dateStr = Time.getTimeString(Time.getNowInMillis() - 604800000L);
        props.setProperty("lastBackupTimestamp", dateStr);
        final BackupServerProperties conflictArchive = new BackupServerProperties(props);

        // button launches dialog
        final Button b = new Button(app, SWT.BORDER);
        b.setText("Show Dialog");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                DeleteBackupArchiveDialog dlg = new DeleteBackupArchiveDialog(app.getShell(), "Backup.MoveConflict", conflictArchive);
                dlg.open();
                // no result when the dialog was cancelled
                if (dlg.getResult() != null) {
                    b.setText(dlg.getResult().name());
                }
                app.layout(true, true);
            }
        });
        // display
        app.getShell().setSize(400, 300);
        app.run();
    }
}
