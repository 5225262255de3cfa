/*
 * Builds the shared layout of a destinations tab and keeps it in step with the selected computer:
 * a filtered computer list on the left, a subclass panel at top right, a bottom area, and a
 * save/undo row. Selecting a computer makes this tab observe that ComputerModel instead of the
 * previous one. It then asks the subclass to refresh the top-right panel, rebuilds the bottom area
 * and reverts the form. The bottom shows a DestinationsBackupPortlet when the computer is a backup
 * target, and a subclass-built help composite otherwise. Saving runs subclass validate and save
 * hooks on a clone of the computer object and sends it through Services.saveDestination. The
 * matching response message either resets the submit row or shows its errors.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This class has logic common to computers and backups destination tabs
 */
public abstract class AbstractDestinationsTab extends AppComposite implements
        IModelObserver, ComputerList.SelectionListener, IDestinationsTab, FormEvent.Listener {

    private static final Logger log = Logger.getLogger(AbstractDestinationsTab.class.getName());

    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    // State
    private ComputerModel computer;
    
    /**
     * Grid builder for the whole tab; layoutControls turns it into two columns, with the bottom
     * area, spacer and submit row each spanning both.
     */
    private final CPGridFormBuilder form;
    private final MigFormBuilder listForm;
    private final ComputerList computers;
    protected final AppComposite topRight;
    protected final AppComposite bottom;
    /**
     * After updateBottom runs, exactly one of helpPortlet and backupPortlet is in use and the
     * other is null.
     */
    private AppComposite helpPortlet;
    private DestinationsBackupPortlet backupPortlet;
    private final Label verticalSpacing;
    protected final SubmitForm submitForm;
    
    public AbstractDestinationsTab(Composite parent, String id) {
        super(parent, id, SWT.NONE);
        // Captured so the anonymous dispose listener can unregister this tab from both ConfigModel
        // and Services.
        final AbstractDestinationsTab self = this;

        form = new CPGridFormBuilder(this);
        form.layout().spacing(0);
        // Each composite below sets its own background on macOS so that every layer matches the
        // settings background.
        if (SystemProperties.isOs(Os.Macintosh)) {
            setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        // List form
        listForm = new CPMigFormBuilder(form.createChild());
        if (SystemProperties.isOs(Os.Macintosh)) {
            listForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        final Label listTitle = listForm.createLabel("listTitle");
        if (SystemProperties.isOs(Os.Macintosh)) {
            listTitle.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        computers = new ComputerList(listForm.getComposite());
        // The filter is set before the list is filled, so the first fill at the end of the
        // constructor already leaves out excluded computers.
        computers.setFilter(getComputerListFilter());
        computers.addSelectionListener(this);

        topRight = form.createChild();
        topRight.setLayout(new FillLayout());
        if (SystemProperties.isOs(Os.Macintosh)) {
            topRight.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        // createTopRight runs inside this constructor, before the subclass constructor body and
        // its field initializers. Any field a subclass assigns here must have no initializer, or
        // the initializer would replace the value afterwards.
        createTopRight(topRight);

        bottom = form.createChild();
        bottom.setLayout(new FillLayout());
        if (SystemProperties.isOs(Os.Macintosh)) {
            bottom.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        verticalSpacing = form.createLabel();

        // With the UNDO cancel mode, the cancel button fires a CancelEvent, which
        // handleEvent(CancelEvent) turns into _revert.
        submitForm = form.createSubmitRow("button.save", SubmitForm.CancelMode.UNDO);
        submitForm.addListeners(this);

        // Both registrations are undone in the dispose listener below, so a disposed tab stops
        // receiving config updates and service events.
        ConfigModel.getInstance().addObserver(this);
        Services.getInstance().addListener(getListener(), IEvent.class);
        addDisposeListener(new org.eclipse.swt.events.DisposeListener() {
            public void widgetDisposed(org.eclipse.swt.events.DisposeEvent e) {
                Services.getInstance().removeListener(self.getListener());
                ConfigModel.getInstance().removeObserver(self);
            }
        });

        // Initial state
        computers.handleModelUpdate(ComputerListModel.getInstance());
    }

    /**
     * Called once from the constructor to fill the topRight composite.
     */
    protected abstract void createTopRight(final AppComposite parent);

    /**
     * Called once from the constructor; the filter decides which computers the list can show.
     */
    protected abstract ComputerList.IComputerListFilter getComputerListFilter();

    public boolean hasComputer(long guid) {
        return this.computers.hasComputer(guid);
    }

    /**
     * Runs each time the tab becomes visible and after each selection change, reapplying the grid
     * and MiG constraints before relayout.
     */
    public void layoutControls() {
        form.layout().columns(2).margin(15, CPLayout.MARGIN_TOP_TABS, 15, 10);
        form.layout(listForm).align(SWT.LEFT, SWT.TOP);
        form.layout(topRight).align(SWT.RIGHT, SWT.TOP).fill(true, false);
        form.layout(bottom).span(2).indent(0, 15).fill(true, false);

        listForm.layout().set(CPMigLayout.createFreeForm().wrap("1").compact().spacing("8px"))
                .fill(true, true)
                .margin("0px", "0px", "10px", "0px");
        // In MiG size syntax the trailing ! fixes the list at exactly 200 by 85 pixels.
        listForm.layout(computers).size("200px!", "85px!");

        // The spacer label spans both columns and grows vertically, pushing the submit row to the
        // bottom of the tab.
        form.layout(verticalSpacing).span(2).fill(false, true);

        form.layout(submitForm).span(2).fill(true, false);

        layout(true, true);
        layout(true, true);
        redraw();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is redone only when the tab is shown; hiding it just hides it.
        if (visible) {
            layoutControls();
        }
    }

    /**
     * Returns currently selected computer, possibly null
     */
    protected ComputerModel getSelected() {
        return computer;
    }

    /**
     * Expects a computer to be selected in the list. The model's own Computer object is left
     * untouched: only a clone with the target flag set is sent, with this tab as the context that
     * handleEvent matches.
     */
    protected void clickStartBackup() {
        final ComputerModel selected = computers.getSelected();
        log.info("User clicked 'Start Backup' for guid=" + selected.getGuid());

        final Computer updated = (Computer) selected.getComputerObject().clone();
        updated.setTarget(true);

        submitForm.setLoading();
        Services.getInstance().saveDestination(updated.getGuid(), updated, null, this);
    }

    /**
     * Only responses whose context is this tab are handled, so replies to requests made elsewhere
     * do not touch this submit row.
     */
    public void handleEvent(SaveDestinationResponseMessage msg) {
        final Object requestor = msg.getContext();
        if (requestor == this) {
            if (msg.isSuccess()) {
                submitForm.reset();
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    /**
     * Order matters here. The observer moves to the new computer first, so later model updates
     * come from it. The top-right panel gets the new model before _revert reloads the fields from
     * it. Layout runs last, once the bottom area has been rebuilt.
     */
    public void handleComputerSelected(ComputerModel selectedComputer) {
        if (selectedComputer != null) {
            log.info(this.getClass().getSimpleName() + ": User selected computer, guid=" + selectedComputer.getGuid());
        } else {
            log.info(this.getClass().getSimpleName() + ": User deselected computer.");
        }

        if (computer != null) {
            computer.removeObserver(this);
        }
        computer = selectedComputer;
        if (computer != null) {
            computer.addObserver(this);
        }

        updateTopRight(selectedComputer);
        updateBottom();
        _revert();
        layoutControls();
    }

    protected abstract void updateTopRight(ComputerModel selectedComputer);

    /**
     * Called on every selection change and on every update of the selected model. For example, if
     * a portlet shows guid 5 and target guid 7 is selected, the portlet is replaced; if guid 5 is
     * selected again, it is kept. The help composite, by contrast, is disposed and rebuilt on each
     * call that does not show a portlet.
     */
    private void updateBottom() {
        // Update bottom depending on whether computer is backup destination
        final boolean showBackupPortlet = this.computer != null && this.computer.isTarget();

        if (showBackupPortlet) {
            // Backup destination: show the backup portlet
            if (helpPortlet != null) {
                helpPortlet.dispose();
                helpPortlet = null;
            }
            // A portlet built for a different computer is replaced, because its computer is fixed
            // when it is constructed.
            if (backupPortlet != null && backupPortlet.getComputer().getGuid() != computer.getGuid()) {
                backupPortlet.dispose();
                backupPortlet = null;
            }
            if (backupPortlet == null) {
                backupPortlet = new DestinationsBackupPortlet(bottom, this.computer, this.submitForm);
            }

        } else {
            // Not a backup destination: show the help composite
            if (backupPortlet != null) {
                backupPortlet.dispose();
                backupPortlet = null;
            }
            if (helpPortlet != null) {
                helpPortlet.dispose();
                helpPortlet = null;
            }
            helpPortlet = createHelpComposite(computer);
        }
    }

    public abstract AppComposite createHelpComposite(ComputerModel selectedComputer);

    /**
     * Fires when the observed ComputerModel changes, so the bottom area switches between help and
     * portlet if the target flag flips.
     */
    public void handleModelUpdate(ComputerModel model) {
        // Model updated
        updateBottom();
    }

    public void handleModelUpdate(ConfigModel model) {
        // Config updated: do nothing
    }

    /**
     * Pending edits are discarded before the list selection changes.
     */
    public void selectComputer(long guid) {
        _revert();
        computers.selectComputer(guid);
    }

    // Forms /////////////////////////////////////////////////////////////////////

    public void handleEvent(FormEvent.SubmitEvent event) {
        save();
    }

    /**
     * Each edit re-checks isModified, so Save is enabled only while a subclass reports a change,
     * and the submit row is reset.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
        submitForm.setEnabled(isModified());
        submitForm.reset();
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        _revert();
    }

    /**
     * Flow: collect validation errors; if there are none, copy the edits onto a clone of the
     * selected computer, show loading and send it. Any error shows in the submit row, and nothing
     * is sent.
     */
    protected void save() {
        final ComputerModel selected = computers.getSelected();

        // Validate
        final Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        validate(errors);
        if (errors.size() > 0) {
            submitForm.showErrors(errors);
            return;
        }

        // Update computer model
        final Computer updated = (Computer) selected.getComputerObject().clone();
        save(updated);

        // Save through UIService
        submitForm.setLoading();
        Services.getInstance().saveDestination(updated.getGuid(), updated, null, this);
    }

    /** Resets the submit row, reverts the form fields and updates the submit row's enabled state. */
    protected void _revert() {
        submitForm.reset();
        revert();

        // With no computer selected, Save stays disabled whatever isModified returns.
        if (computers.getSelected() != null) {
            submitForm.setEnabled(isModified());
        } else {
            submitForm.setEnabled(false);
        }
    }

    /**
     * The base implementations of the four hooks below report no change, add no errors and copy
     * nothing; subclasses override the ones they need.
     */
    protected boolean isModified() {
        return false;
    }

    protected void validate(Set<CPErrors.Error> errors) {
    }

    protected void revert() {
    }

    protected void save(Computer c) {
    }

    /**
     * Returns false to block leaving while there are unsaved edits. The first call shows the
     * warning; a second call while the warning is still shown reverts the edits and returns true.
     */
    public boolean hide() {
        if (isModified()) {
            if (!submitForm.isWarning()) {
                submitForm.showWarning("save.warning");
                return false;
            }

            // User confirmed: Undo is 'Yes, Continue'
            _revert();
        }
        return true;
    }
}
