/*
 * Decides whether a change of security-key type, or of custom key, needs the user's explicit
 * consent, and collects that consent as checkboxes. The constructor works out the warning flags
 * from the requested type and key, the current key checksum, the current key type and the backup
 * stats for each target computer. open() shows the dialog only when at least one flag is set, and
 * otherwise marks the change as confirmed at once. createControls adds one checkbox per applicable
 * warning. OK stays disabled until every checkbox that was created is ticked, and isConfirmed()
 * reports whether the user submitted or cancelled. main is a manual test harness for four
 * scenarios.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.User;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfirmSecurityKeyDialog extends CPDialog implements FormEvent.Listener {

    /**
     * Set when a custom key is changing together with a change of key type.
     */
    private final boolean allArchivesDeleted;
    /**
     * Set when a custom key is changing with no change of key type, and at least one destination
     * may hold backups.
     */
    private final boolean thisComputersArchivesDeleted;
    private final boolean privatePassword;
    private final boolean customKey;
    /**
     * True whenever the requested type differs from the current security-key type.
     */
    private final boolean upgrade;

    private GridFormBuilder form;

    private Button allArchivesDeletedButton;
    private Button visitAllMachinesButton;
    private Button thisComputersArchivesDeletedButton;
    private Button forgetPasswordButton;
    private Button loseSecurityKeyButton;
    private Button downgradeButton;
    private SubmitForm submit;

    /**
     * Read through isConfirmed() after open(). It stays false until open() skips the dialog or the
     * user submits.
     */
    private boolean confirmed;

    public ConfirmSecurityKeyDialog(Shell parent, SecurityKeyType type, PrivateKey key) {
        super(parent, "Settings.Security.ConfirmKeyChange", SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
        this.privatePassword = type.equals(SecurityKeyType.PrivatePassword);
        this.customKey = type.equals(SecurityKeyType.CustomKey);
        // key must be non-null for every type except PrivatePassword, because key.getChecksum() is
        // called for custom keys. This is only checked when assertions are enabled.
        assert privatePassword || key != null : "If CustomKey then we must provide PrivateKey.";

        final MD5Value checksum = SocialNetworkModel.getInstance().getMyComputer().getPrivateKeyChecksum();
        final SecurityKeyType currentType = AppModel.getInstance().getSystem().getSecurityKeyType();

        // A custom key counts as changing when no checksum is stored yet or when the stored
        // checksum differs from the new key's checksum.
        boolean keyChanging = this.customKey && ((checksum == null) || !checksum.equals(key.getChecksum()));
        boolean destinationsExist = false;
        if (keyChanging) {
            final List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
            for (final ComputerModel cm : computers) {
                // Only target computers are checked, and one of them is enough to set
                // destinationsExist. Stats that are not loaded yet count as existing backups.
                if (cm.isTarget()) {
                    final BackupStatsModel stats = BackupStatsCollection.getInstance().getTargetBackupStats(cm.getGuid());

                    // assume yes if statistics are not available yet
                    destinationsExist = destinationsExist || ((stats == null) || (stats.getNumFilesBackedUp() > 0));
                }
            }
        }

        // For example, requesting CustomKey while the current type is AccountPassword with a
        // different key sets upgrade and allArchivesDeleted. Requesting a new CustomKey while
        // CustomKey is already current, with one target whose stats are missing, sets only
        // thisComputersArchivesDeleted.
        this.upgrade = !type.equals(currentType);
        this.allArchivesDeleted = ((keyChanging && this.customKey) && this.upgrade);
        this.thisComputersArchivesDeleted = (((keyChanging && destinationsExist) && this.customKey) && !this.upgrade);
    }

    @Override
    public Point getDefaultSize() {
        // The width is fixed at 400. The height is -1, which is the value of SWT.DEFAULT.
        return new Point(400, -1);
    }

    @Override
    public void open() {
        // A change of type always asks for consent. A key change only asks when archives are
        // affected.
        final boolean confirm = this.allArchivesDeleted || this.thisComputersArchivesDeleted || this.upgrade;
        if (confirm) {
            super.open();
        } else {
            this.confirmed = true;
        }
    }

    @Override
    public void createControls(AppComposite app) {
        this.form = new CPGridFormBuilder(app);
        this.form.layout().columns(2).spacing(15).margin(15, 15, 15, 15);
        this.form.addListeners(this);

        // The warning title spans both columns, and then each warning below takes one row: a
        // checkbox on the left and its text on the right.
        Label lbl = this.form.createLabel("warning.message.title");
        lbl.setForeground(CPColor.ERROR_TEXT);
        lbl.setFont(CPFont.getBold("font.default"));
        this.form.layout(lbl).span(2);

        if (this.allArchivesDeleted) {
            this.allArchivesDeletedButton = createButton();
            createLabel("allArchivesDeleted");
        }

        // The visit-all-machines checkbox appears under the same condition as the all-archives
        // one, so that case needs two ticks.
        if (this.allArchivesDeleted) {
            this.visitAllMachinesButton = createButton();
            createLabel("visitAllMachines");
        }

        if (this.thisComputersArchivesDeleted) {
            this.thisComputersArchivesDeletedButton = createButton();
            createLabel("thisComputersArchivesDeletedButton");
        }

        if (this.privatePassword && this.upgrade) {
            this.forgetPasswordButton = createButton();
            createLabel("privatePassword");
        }

        if (this.customKey && this.upgrade) {
            this.loseSecurityKeyButton = createButton();
            createLabel("customKey");
        }

        // Every type change adds this checkbox. For example, a PrivatePassword upgrade shows two
        // checkboxes and a CustomKey upgrade with a new key shows four.
        if (this.upgrade) {
            this.downgradeButton = createButton();
            createLabel("noDowngrade");
        }

        this.submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        this.form.layout(this.submit).span(2);
        this.submit.addListeners(this);
        // OK starts disabled, and only handleEvent(ModifyEvent) turns it on.
        this.submit.setEnabled(false);

        getParent().layout(true, true);
    }

    private Button createButton() {
        Button b = this.form.createCheckbox();
        // Aligning the checkbox to the top keeps it level with the first line of its label when
        // the label wraps.
        this.form.layout(b).align(SWT.DEFAULT, SWT.TOP);
        return b;
    }

    private void createLabel(String name) {
        Label lbl = this.form.createLabel(name);
        this.form.layout(lbl).fill(true, false);
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    private boolean isConfirmed(Button b) {
        // A null button means that warning was never shown, so it counts as already confirmed and
        // does not block OK.
        return b != null ? b.getSelection() : true;
    }

    /* SubmitForm event handlers */

    public void handleEvent(FormEvent.SubmitEvent event) {
        this.confirmed = true;
        close();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        // OK is enabled only when all created checkboxes are ticked. Buttons that were never
        // created pass through isConfirmed(Button) as true.
        boolean c = true;
        c &= isConfirmed(this.allArchivesDeletedButton);
        c &= isConfirmed(this.visitAllMachinesButton);
        c &= isConfirmed(this.thisComputersArchivesDeletedButton);
        c &= isConfirmed(this.forgetPasswordButton);
        c &= isConfirmed(this.loseSecurityKeyButton);
        c &= isConfirmed(this.downgradeButton);

        submit.setEnabled(c);
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        this.confirmed = false;
        close();
    }

    /*
     * Testing
     */
    public static void main(String[] args) {
        // The text instance is set before any widget is built, because the dialog and form load
        // their strings through Text.
        Text.setInstance(CPText.getTextInstance());

        AppComposite app = AppComposite.createApp();
        final PrivateKey archiveKey = new PrivateKey();
        final AppModel model = new AppModel();

        final User testUser = new User();
        testUser.setUserId(2);
        testUser.setFirstName("Alex");
        testUser.setUsername("tester@mail.example");
        testUser.setOrgName("Example Org");
        testUser.setOffered(true);
        model.getSocial().getUsers().setMyUser(testUser);
        model.getSocial().getComputers().setComputers(new Computer(1L, "Laptop", testUser.getUserId(), true, false, true, false, false, true),
                new Computer(2L, "Desktop", testUser.getUserId(), false, false, true, false, true, true));
        // The test's own computer is given archiveKey's checksum, so scenarios that pass
        // archiveKey and scenarios that pass a fresh PrivateKey differ in whether the key counts
        // as changing.
        model.getSocial().getMyComputer().getComputerObject().setPrivateKeyChecksum(archiveKey.getChecksum());

        Button b = new Button(app, SWT.PUSH);
        b.setText("Private");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // Fake out the model - set the current key type immediately
                model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, archiveKey);

                ConfirmSecurityKeyDialog dlg =
                        new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.PrivatePassword, archiveKey);
                dlg.open();
            }
        });

        b = new Button(app, SWT.PUSH);
        b.setText("Custom (No Delete)");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // Fake out the model - set the current key type immediately
                model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, archiveKey);

                ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, archiveKey);
                dlg.open();
            }
        });

        b = new Button(app, SWT.PUSH);
        b.setText("Custom (Delete All)");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {

                // Fake out the model - set the current key type immediately
                model.getSystem().setSecurityKey(SecurityKeyType.AccountPassword, true, archiveKey);

                ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, new PrivateKey());
                dlg.open();
            }
        });

        b = new Button(app, SWT.PUSH);
        b.setText("Custom (Delete This)");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {

                // Fake out the model - set the current key type immediately
                model.getSystem().setSecurityKey(SecurityKeyType.CustomKey, true, archiveKey);

                ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(app.getShell(), SecurityKeyType.CustomKey, new PrivateKey());
                dlg.open();
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }
}
