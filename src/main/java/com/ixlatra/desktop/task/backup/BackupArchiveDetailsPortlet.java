/*
 * Bordered group that shows a backup archive's location, owner, computer, size and last-backup
 * age, read through BackupServerProperties. The constructor flags choose an editable Location or a
 * read-only FileLink, and compact mode drops the owner and computer rows. setArchive fills every
 * label and relayouts the parent, while getArchiveLocaiton and browse work through whichever
 * location control exists. main opens the portlet on its own with sample properties.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

public class BackupArchiveDetailsPortlet extends StyleableGroup {

    /**
     * Exactly one of location and fileLink is created, depending on the editable flag; the other
     * stays null.
     */
    private Location location;
    private FileLink fileLink;
    /**
     * Owner and computer stay null in compact mode.
     */
    private Label owner;
    private Label computer;
    private Label size;
    private Label lastBackup;

    public BackupArchiveDetailsPortlet(AppComposite parent, String id, boolean editable, boolean compact) {
        super(parent, id, SWT.NONE);

        setBackgroundMode(SWT.INHERIT_DEFAULT);

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);

        GridFormBuilder form = new CPGridFormBuilder(this);
        final int margin = 15;
        // Two columns, caption then value, with a 15 margin on three sides and 20 on the fourth.
        form.layout().spacing(2).margin(margin, margin, margin, margin + 5).columns(2);

        final String prefix = "ArchiveDetails.";
        Label lbl;

        form.createLabel(prefix + "location");

        if (editable) {
            this.location = new Location(this, true);
            form.layout(this.location).fill(true, false);
        } else {
            this.fileLink = new FileLink(this);
            form.layout(this.fileLink).fill(true, false);
        }

        if (!compact) {
            form.createLabel(prefix + "owner");
            this.owner = form.createLabel();

            form.createLabel(prefix + "computer");
            this.computer = form.createLabel();
        }

        form.createLabel(prefix + "size");
        this.size = form.createLabel();

        form.createLabel(prefix + "lastBackup");
        this.lastBackup = form.createLabel();

        // A skipped cell spanning both columns ends the grid after the last row.
        lbl = form.skip();
        form.layout(lbl).span(2);

        layout(true, true);
    }

    /**
     * Only the editable Location control emits form events, so in read-only mode the listeners are
     * dropped.
     */
    public void addFormListeners(FormEvent.Listener... listeners) {
        if (this.location != null) {
            this.location.addFormListeners(listeners);
        }
    }

    /**
     * The owner and computer labels are null in compact mode and are set through SWTUtil.setText,
     * while size and lastBackup always exist and are set directly.
     */
    public void setArchive(Properties archiveProps) {
        BackupServerProperties archive = new BackupServerProperties(archiveProps);

        String value;

        value = archive.getLocation();
        if (this.location != null) {
            this.location.setFile(value);
        } else {
            this.fileLink.setFile(value);
        }

        value = getOwnerName(archive);
        SWTUtil.setText(this.owner, value);

        value = getComputerName(archive);
        SWTUtil.setText(this.computer, value);

        value = Formatter.getFileSizeString(archive.getSize());
        this.size.setText(value);

        value = getLastBackup(archive);
        this.lastBackup.setText(value);

        // The label texts change width, so the parent is relaid out, not just this group.
        getParent().layout(true, true);
    }

    /**
     * A timestamp of 0 or less shows the pending text. Otherwise the age is now minus the
     * timestamp; a backup seven days old gives 604,800,000 ms, which is formatted by
     * CPText.getElapsedTimeString and wrapped in the "ago" string.
     */
    private String getLastBackup(BackupServerProperties conflictArchive) {
        String backupStatusText = getString("status.lastBackup.pending");
        if (conflictArchive.getLastBackupTimestamp() > 0) {
            long lastBackupTimeDiff = Time.getNowInMillis() - conflictArchive.getLastBackupTimestamp();
            String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
            backupStatusText = getString("ago", duration);
        }
        return backupStatusText;
    }

    /**
     * A known computer shows as its display name, " - " and the guid; an unknown guid shows the
     * number alone.
     */
    private String getComputerName(BackupServerProperties conflictArchive) {
        long guid = conflictArchive.getGuid();
        ComputerModel c = ComputerListModel.getInstance().getComputer(guid);
        if (c != null) {
            String txt = c.getDisplayName() + " - " + guid;
            return txt;
        }
        return Long.toString(guid);
    }

    /**
     * Same shape as the computer text: display name plus username when the user list knows the
     * username, otherwise the bare username.
     */
    private static String getOwnerName(BackupServerProperties conflictArchive) {
        String username = conflictArchive.getUsername();
        UserModel user = UserListModel.getInstance().getUserByUsername(username);
        if (user != null) {
            String txt = user.getDisplayName() + " - " + username;
            return txt;
        }
        return username;
    }

    public String getArchiveLocaiton() {
        String loc = (this.location != null) ? this.location.getFile() : this.fileLink.getFile();
        return loc;
    }

    /**
     * Returns false both when nothing is picked and in read-only mode, where no chooser exists.
     */
    public boolean browse() {
        if (this.location != null) {
            return this.location.browse();
        }
        return false;
    }

    public static void main(String[] args) {
        CPDesktop.setupTestApp();

        AppComposite app = AppComposite.createApp();

        Properties props = new Properties();
        props.setProperty("location", "/backups/51");
        props.setProperty("username", "testuser");
        props.setProperty("email", "testuser@mail.example");
        props.setProperty("guid", "1234123412341234");
        props.setProperty("size", "12341234");
        // 1000*60*60*24*7 is 604,800,000, which still fits in an int, so the product does not
        // overflow before it is subtracted from the long.
        String dateStr = Time.getTimeString(Time.getNowInMillis() - (1000 * 60 * 60 * 24 * 7)); //  7 days
        props.setProperty("lastBackupTimestamp", dateStr);

        // A null id, read-only and not compact, so every row is shown with a FileLink.
        BackupArchiveDetailsPortlet dlg = new BackupArchiveDetailsPortlet(app, null, false, false);
        dlg.setArchive(props);

        app.getShell().setSize(400, 300);
        app.run();
    }
}
