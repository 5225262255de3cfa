/*
 * An SWT panel for editing one backup source computer: its name and, for the user's own computer,
 * the space it offers, either automatic or a whole number of GB. It also shows the backup
 * location, a backup portlet and a save/cancel row. The constructor builds the widgets, registers
 * the panel with the user model, the config model and the Services listener, and undoes those
 * registrations on dispose. It then calls revert to load the current values. Each edit re-runs
 * handleFormChanged. Save sends only the changed parts, and the reply comes back through
 * handleEvent(SaveDestinationResponseMessage). Offered space is carried in bytes, with -1 meaning
 * automatic or unset.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.components.BackupSourceLocation;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class BackupSourcePanel extends AppComposite implements FormEvent.Listener, IModelObserver {

    /**
     * The two choices of the space-offered radio group; the group reports its selection as one of
     * these values, not as a button.
     */
    private static enum SpaceOfferedButton {
        AUTOMATIC, OTHER;
    }

    private static final Logger log = Logger.getLogger(BackupSourcePanel.class.getName());

    private final CPMigFormBuilder parentForm;
    private final MigFormBuilder form;

    private final ComputerModel source;

    private final UserModel user;
    private final SocialNetworkModel social;
    private final BackupStatsModel backupStats;
    private final ConfigModel config;
    /**
     * Decides the header colour, whether the owner link gets a click handler, and whether its text
     * is wrapped in an anchor tag.
     */
    private final boolean proClient;

    private final Text name;
    private final boolean nameReadOnly;
    /**
     * Ties each radio button to an enum value, so getSelection and setSelection work in terms of
     * AUTOMATIC and OTHER.
     */
    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();
    private final Text spaceOfferedText;
    private final BackupSourceLocation location;

    private final Label headerTitleLabel;

    private BackupSourceBackupPortlet backupPortlet;

    // Nodes fields
    private final Link userLink;
    /**
     * These space widgets are created only when source.isOwn() and are null otherwise, so
     * layoutControls, revert and getOfferedBytes all test for null first.
     */
    private final Label allowedSpaceAutomaticLabel;
    private final Label allowedSpaceSizeLabel;
    private final Button automaticButton;
    private final Button otherButton;
    private final Label locationLabel;

    /**
     * An empty label that grows vertically in layoutControls, pushing the submit row to the bottom
     * of the panel.
     */
    private final Label verticalFiller;
    private final SubmitForm submitForm;

    public BackupSourcePanel(AppComposite parent, final ComputerModel lSource) {
        super(parent, "BackupPanel.BackupSourcePanel", SWT.NONE);
        // Captured because inside the anonymous dispose listener `this` is the listener, not the
        // panel passed to removeObserver.
        final BackupSourcePanel self = this;

        final AppModel appModel = AppModel.getInstance();
        source = lSource;
        social = appModel.getSocial();
        // May be null when the owner is not among the social network's users; every later use of
        // user is guarded.
        user = social.getUsers().getUser(source.getUserId());
        backupStats = appModel.getBackupStats().getSourceBackupStats(source.getGuid());
        config = appModel.getConfigModel();
        proClient = appModel.isProClient();

        // parent form
        parentForm = new CPMigFormBuilder(this);

        headerTitleLabel = parentForm.createLabel();
        headerTitleLabel.setFont(CPFont.TASK_TAB);
        headerTitleLabel.setForeground(proClient ? CPColor.CP_LOGIN_TITLE_BLUE : CPColor.CP_LOGIN_TITLE_GREEN);

        // form
        form = parentForm.createForm();
        form.addListeners(this);
        form.createLabel("nameLabel");
        // The name is shown read-only when the source is not an available target.
        nameReadOnly = !lSource.isAvailableTarget();
        if (nameReadOnly) {
            name = form.createTextInputReadOnly();
        } else {
            name = form.createTextInput();
        }

        // The owner row appears only for a known user other than self; otherwise userLink stays
        // null, and handleModelUpdate(UserModel) then does nothing.
        if (user != null && !user.isSelf()) {
            form.createLabel("userEmailLabel");
            userLink = form.createLink();
            // Pro clients get no click handler, matching the plain, non-anchor text set in
            // handleModelUpdate(UserModel).
            if (!proClient) {
                userLink.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ActionManager.run(new ShowFriendsAction(source.getUserId()));
                    }
                });
            }
        } else {
            userLink = null;
        }

        if (source.isOwn()) {
            form.createLabel("allowedSpace");
            automaticButton = form.createRadioButton();
            spaceOfferedButtonGroup.add(automaticButton, SpaceOfferedButton.AUTOMATIC);
            allowedSpaceAutomaticLabel = form.createLabel("allowedSpaceAutomatic");
            otherButton = form.createRadioButton();
            spaceOfferedButtonGroup.add(otherButton, SpaceOfferedButton.OTHER);
            spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The GB field is editable only under OTHER; choosing OTHER also selects its
                    // text and focuses it so a new number can be typed straight away.
                    spaceOfferedText.setEnabled(spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER);
                    if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER) {
                        spaceOfferedText.selectAll();
                        spaceOfferedText.setFocus();
                    }
                }
            });

            spaceOfferedText = form.createTextInput();
            // Limits the GB field to numbers from 1 to Integer.MAX_VALUE. At that maximum, times
            // 2^30 bytes, the result is still below 2^61 and fits in a long in getOfferedBytes.
            new TextFilter(spaceOfferedText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
            allowedSpaceSizeLabel = form.createLabel("allowedSpaceSize");
        } else {
            automaticButton = null;
            spaceOfferedText = null;
            otherButton = null;
            allowedSpaceSizeLabel = null;
            allowedSpaceAutomaticLabel = null;
        }

        locationLabel = form.createLabel("locationLabel");
        location = new BackupSourceLocation(form.getComposite());
        // Passes both the source GUID and this machine's GUID so the location component knows
        // which pair of computers the backup joins.
        location.setBackupComputers(source.getGuid(), social.getMyComputer().getGuid());

        // portlet / compact button row
        backupPortlet = new BackupSourceBackupPortlet(parentForm.getComposite(), source, null);
        verticalFiller = parentForm.createLabel();

        // submit form
        submitForm = parentForm.createSubmitRow("button.save", SubmitForm.CancelMode.CANCEL);
        // Starts disabled; handleFormChanged enables it only once isModified reports a change.
        submitForm.setEnabled(false);
        submitForm.addListeners(this);

        if (user != null) {
            user.addObserver(this);
        }
        config.addObserver(this);
        // Registers for every IEvent type; the dispose listener below removes the same listener.
        Services.getInstance().addListener(getListener(), IEvent.class);

        // Undoes all three registrations so the models and Services stop calling into a disposed
        // panel.
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (user != null) {
                    user.removeObserver(self);
                }
                config.removeObserver(self);
                Services.getInstance().removeListener(getListener());
            }
        });

        // revert fills every field from the models and sets the submit state. The call after it
        // passes user even when null, which works because userLink is then null as well.
        revert();
        handleModelUpdate(user);
    }

    /**
     * Call over to the Client to make it compact the backup.maint
     */
    protected void clickCompactButton() {
        if (source == null) {
            return;
        }

        // The compact command needs the source and target IDs from the current stats; without
        // stats nothing is sent and a warning is logged.
        BackupStats stats = backupStats.getStats();
        if (stats != null) {
            long sourceGuid = stats.getSourceId();
            long targetGuid = stats.getTargetId();
            log.info("BackupSource: User clicked 'Compact' for sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            // Builds the command text, e.g. source 42 and target 7 give "backup.maint false 42 7".
            String cmd = String.format("%s %b %d %d", "backup.maint", false, sourceGuid, targetGuid);
            Services.getInstance().sendCommand(cmd);
        } else {
            log.warning("BackupSource: NULL BackupStats when clicking 'Compact' for guid=" + source.getGuid());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is rebuilt only when the panel becomes visible, not when it is hidden.
        if (visible) {
            layoutControls();
        }
    }

    @Override
    public void layoutControls() {
        // On Mac no gap is left to the right of the inline radio controls; other systems use the
        // text spacing.
        final String rightGap = SystemProperties.isOs(Os.Macintosh) ? "0px" : CPMigLayout.SPACING_TEXT;

        // parent
        parentForm.layout().set(CPMigLayout.createFreeForm().wrap("1").compact()).fill(true, true);

        parentForm.layout(headerTitleLabel).clear().gap(null, null, null, CPMigLayout.SPACING_DOUBLE_WIDE);

        // form
        parentForm.layout(form).clear().size("200px:pref", null);
        form.layout().set(CPMigLayout.createForm().compact().spacing(CPMigLayout.SPACING_BUTTONS)).fill(true, false);
        form.layout(name).clear().size("200px", null);

        if (userLink != null) {
            form.layout(userLink).clear().indentTextInputReadOnly();
        }

        if (automaticButton != null) {
            // split(5) places the automatic button, its label, the other button, the GB field and
            // the size label in a single cell row.
            form.layout(automaticButton).clear().split(5).gap(null, rightGap, null, null);
            form.layout(allowedSpaceAutomaticLabel).clear().size("pref!", null).gap("0px", "0px", null, null);
            form.layout(otherButton).clear().gap(CPMigLayout.SPACING_DOUBLE_WIDE, rightGap, null, null);
            form.layout(spaceOfferedText).clear().size("45px!", null).gap("0px", rightGap, null, null);
            form.layout(allowedSpaceSizeLabel).clear().size("pref!", null);
        }

        form.layout(locationLabel).clear().align(null, "top").gap(null, null, "5", null);
        form.layout(location).clear().size("200px:pref", "35px:pref").growx();

        // portlet / compact button row
        parentForm.layout(backupPortlet).set("w 200px:pref").growx().gap(null, null, "15px", null);
        parentForm.layout(verticalFiller).clear().growy();

        // submit form
        parentForm.layout(submitForm).clear().growx();

        location.layout(true, true);

        layoutView(true);
    }

    /**
     * With panel true the parent is laid out as well, so size changes here, such as a new location
     * path, spread outward.
     */
    public void layoutView(boolean panel) {
        super.layout(true, true);
        if (panel) {
            getParent().layout(true, true);
        }
    }

    public boolean close() {
        // The first close with unsaved edits shows a warning and refuses. If a warning is already
        // showing, close goes ahead and the edits are dropped.
        if (isModified() && !submitForm.isWarning()) {
            submitForm.showWarning("save.warning");
            return false;
        }
        return true;
    }

    private boolean isModified() {
        // evaluate both checks; the non-short-circuit OR keeps both calls running
        boolean nameChanged = isModifiedName();
        boolean offeredBytesChanged = isModifiedOfferedBytes();

        return offeredBytesChanged | nameChanged;
    }

    private boolean isModifiedName() {
        // Compares against the model's display name, which revert also puts in the field, so an
        // untouched field reads as unchanged.
        boolean nameChanged = !source.getDisplayName().equals(name.getText());
        return nameChanged;
    }

    private boolean isModifiedOfferedBytes() {
        // compare using long's to compare the user entered values from their gb value
        ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
        // A null capacity becomes -1, the same value getOfferedBytes returns for automatic. For
        // example, stored 10737418240 with OTHER set to "10" counts as unchanged.
        long allocatedCapacity = (conf.allocatedCapacity.getValue() != null) ? conf.allocatedCapacity.getValue() : -1;
        boolean offeredBytesChanged = allocatedCapacity != getOfferedBytes();
        return offeredBytesChanged;
    }

    public boolean isBackupDataLost() {
        // compare using long's where max_value == unlimited. Compare the user entered values from their gb value
        ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
        // Both null and -1 mean unlimited and map to Long.MAX_VALUE, so any finite new size counts
        // as smaller.
        long allocatedCapacity = (conf.allocatedCapacity.getValue() == null || conf.allocatedCapacity.getValue() == -1)
                ? Long.MAX_VALUE : conf.allocatedCapacity.getValue();
        long changedCapacity = (getOfferedBytes() == -1) ? Long.MAX_VALUE : getOfferedBytes();
        // Only a shrink counts. Stored 20 GB with 5 entered gives true; switching to automatic
        // gives Long.MAX_VALUE and false.
        boolean offeredBytesShrink = allocatedCapacity > changedCapacity;

        return offeredBytesShrink;
    }

    private void handleFormChanged() {
        // The data-lost warning wins over any other state; otherwise reset clears whatever warning
        // was showing, including the close warning.
        submitForm.setEnabled(isModified());
        if (isBackupDataLost()) {
            // warn the user about the loss of data
            submitForm.showWarning("warning.dataLost");
        } else {
            submitForm.reset();
        }
    }

    public void save() {
        // do nothing if the form hasn't changed and simply navigate back to the source list
        if (!isModified()) {
            // With nothing changed, save acts like cancel and returns to the backup list without a
            // request.
            ActionManager.run(new ShowBackupAction());
            return;
        }

        // validate
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

        // name field
        if (!LangUtils.hasValue(name.getText())) {
            // An empty or blank name adds a validation error and stops the save before any request
            // is built.
            errors.add(new CPErrors.Error(3006));
        }

        if (errors.size() > 0) {
            showErrors(errors);
            return;
        }

        // if name changed, send rename request
        Computer computer = null;
        boolean nameChanged = isModifiedName();
        if (nameChanged) {
            // Works on a clone, so the model's computer keeps its name until the server answers.
            // If the name is unchanged, computer stays null and the request carries no rename.
            computer = (Computer) source.getComputerObject().clone();
            computer.setName(name.getText());
        }

        // if allocated space changed, send computer config change request
        ComputerConfig computerConfig = null;
        boolean allocatedChanged = isModifiedOfferedBytes();
        if (allocatedChanged) {
            // clone the computer config so we can set the capacity on the clone, then send it to the server to save
            computerConfig = (ComputerConfig) config.getConfig().socialNetwork.computerConfigs.get(source.getGuid()).clone();
            // If capacity is unchanged, computerConfig stays null and no config change is sent.
            computerConfig.allocatedCapacity.setValue(getOfferedBytes());
        }

        // Passing this as the context lets handleEvent pick out the reply to this panel's own
        // request.
        submitForm.setLoading();
        Services.getInstance().saveDestination(source.getGuid(), computer, computerConfig, this);
    }

    public void handleEvent(SaveDestinationResponseMessage msg) {
        // validate the context and show the errors
        Object requestor = msg.getContext();
        // Replies to other requesters are ignored.
        if (requestor == this) {
            showErrors(msg.getErrors());
        }
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        // An empty error list means the save succeeded, so the panel returns to the backup list.
        if (errors.isEmpty()) {
            ActionManager.run(new ShowBackupAction());
            return;
        }
        // revert reloads the model values before the errors are shown, so the user's unsaved edits
        // are replaced.
        revert();
        submitForm.showErrors(errors);
    }

    public void revert() {
        // reset
        String sourceName = source.getDisplayName();
        String title = getString("title", sourceName);
        SWTUtil.setText(headerTitleLabel, title);
        SWTUtil.setText(name, sourceName);
        if (spaceOfferedText != null) {
            ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
            long allocatedCapacity = (conf.allocatedCapacity.getValue() != null) ? conf.allocatedCapacity.getValue() : -1;
            // Integer division by 2^30 truncates, so 1.5 GB shows as 1. Both -1 and anything below
            // 1 GB give 0, which selects AUTOMATIC.
            long allowedGigaBytes = allocatedCapacity / 1073741824L;
            if (allowedGigaBytes > 0) {
                // NOTE: Do not put a comma in this number please!
                spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
                SWTUtil.setText(spaceOfferedText, "" + allowedGigaBytes);
            } else {
                spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
                SWTUtil.setText(spaceOfferedText, "");
            }
            spaceOfferedText.setEnabled(allowedGigaBytes <= 0 ? false : true);
        }
        // Refreshes the location from the config, then handleFormChanged recomputes the submit
        // state against the newly loaded values.
        handleModelUpdate(config);
        handleFormChanged();
    }

    /**
     * Returns the offered bytes, or -1 when there are no space widgets, automatic is selected, or
     * the field is empty or not a number. For example, "3" with OTHER gives 3221225472.
     */
    private long getOfferedBytes() {
        if (spaceOfferedText == null) {
            return -1;
        }
        if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
            // automatic space is set
            return -1;
        }
        // OTHER is selected, attempt to get the user enterd GB from the text box
        long offeredBytes = -1;
        final String offerGigaBytesValue = spaceOfferedText.getText();
        if (LangUtils.hasValue(offerGigaBytesValue)) {
            try {
                // A parse failure is only logged, leaving -1, so bad text reads as automatic.
                offeredBytes = (Long.parseLong(offerGigaBytesValue) * 1073741824L);
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return offeredBytes;
    }

    /*
     * Form Listener Methods
     */

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Submit and save share one path, so pressing the save button runs the same validation.
        save();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Called on every field edit, so the submit state and the data-lost warning track each
        // keystroke.
        handleFormChanged();
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        ActionManager.run(new ShowBackupAction());
    }

    /*
     * Modeler event handlers
     */

    public void handleModelUpdate(ConfigModel model) {
        String manifestPath = config.getManifestPath(source);
        if (LangUtils.hasValue(manifestPath)) {
            // The location shown is the manifest directory joined with the source GUID and made
            // absolute; with no manifest path the location is cleared.
            String file = new File(manifestPath + "/" + source.getGuid()).getAbsolutePath();
            location.setFile(file);
        } else {
            location.setFile(null);
        }
        layoutView(true);
    }

    public void handleModelUpdate(UserModel model) {
        if (userLink != null) {
            // Non-pro clients wrap the name in an anchor tag so the Link widget draws it as
            // clickable; pro clients get plain text to match having no click handler.
            String text = (proClient) ? model.getDisplayName() : "<a>" + model.getDisplayName() + "</a>";
            SWTUtil.setText(userLink, text);
            layout(true, true);
        }
    }

}
