/*
 * Shows a bordered group for one backup-destination computer with its backup progress, offered
 * space and space used. For non-child computers it also shows the address and connection status,
 * and it ends with a button to stop using the computer as a destination. The portlet observes its
 * ComputerModel from construction until dispose, refreshing the title, address and offered-space
 * text on each update. Stopping asks for confirmation, then sends a clone of the computer with the
 * target flag cleared through Services.saveDestination. While the request runs, the SubmitForm
 * passed in by the enclosing tab shows loading.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.task.backup.BackupDestination;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Group box shown at the bottom of a destinations tab for a computer that is a backup destination.
 */

public class DestinationsBackupPortlet extends StyleableGroup implements IModelObserver {

    private static final Logger log = Logger.getLogger(DestinationsBackupPortlet.class.getName());

    /**
     * Built from this portlet and its display; clickRemoveDestinationButton passes it to
     * saveDestination.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    // State
    private final ComputerModel computer;

    // Components    
    private final CPMigFormBuilder form;

    /**
     * The computer is fixed for the portlet's life; AbstractDestinationsTab replaces the portlet
     * when a computer with another guid is selected.
     */
    private final BackupDestination progress;

    private final Text spaceGiven;
    private final SpaceUsed spaceUsed;
    /**
     * address and connectionStatus are null for child computers, and every later use checks for
     * that.
     */
    private final Text address;
    private final ConnectionStatus connectionStatus;
    private final Button removeDestinationButton;
    /**
     * Belongs to the enclosing tab; the portlet only sets it to loading, resets it or shows errors
     * on it.
     */
    private final SubmitForm submitForm;


    /**
     * Widgets are created in display order because each one becomes the next row of the MiG form.
     * The row constraints set below expect exactly that sequence.
     */
    public DestinationsBackupPortlet(AppComposite parent, ComputerModel targetComputer, SubmitForm submitForm) {
        super(parent, "Destinations.BackupPortlet", SWT.NONE);
        final DestinationsBackupPortlet self = this;
        this.computer = targetComputer;
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setFillColor(CPColor._CommonColor.WHITE);

        form = new CPMigFormBuilder(this);

        // Backup progress
        {
            final Label lbl = form.createLabel("progress");
            form.layout(lbl).align(null, "top").indent(0, 8);

            // The cast requires the parent's parent to be an AppComposite, otherwise construction
            // fails with a ClassCastException.
            progress = new BackupDestination(this, (AppComposite) parent.getParent(), AppModel.getInstance(), targetComputer, 
                    AppModel.getInstance().isProClient(), false, false);
        }

        // Space
        {
            form.createLabel("spaceGiven");
            spaceGiven = form.createTextInputReadOnly();
        }

        // Space Used
        {
            form.createLabel("spaceUsedLabel");
            spaceUsed = new SpaceUsed(form.getComposite(), targetComputer, true);
        }

        // Address
        if (!computer.isChild()) {
            form.createLabel("address");
            address = form.createTextInputReadOnly();
        } else {
            address = null;
        }

        // Connection Status
        if (!computer.isChild()) {
            form.createLabel("connection.status");
            connectionStatus = new ConnectionStatus(form.getComposite(), targetComputer);
        } else {
            connectionStatus = null;
        }

        // Stop Using
        removeDestinationButton = form.createButton("removeBackupDestinationButton");
        removeDestinationButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                self.clickRemoveDestinationButton();
            }
        });

        this.submitForm = submitForm;

        // Text is filled before the layout is set up, so first sizing already includes it; this
        // fills nothing unless the computer is a target.
        handleModelUpdate(computer);

        final String width = "w 340px!";
        // %<s reuses the previous argument, giving "15px 15px 15px 15px" for top, left, bottom and
        // right.
        final String margins = String.format("%s %<s %<s %<s", "15px");
        if (!computer.isChild()) {
            // Six rows for non-child computers (progress, space given, space used, address,
            // connection status, button) and four for child computers. Rows in the same sg group
            // share one height.
            form.layout().set(CPMigLayout.createForm().rowContraints("[sg SG3][sg SG1][sg SG1][sg SG1][sg SG1][sg SG2]")
                         .spacing(CPMigLayout.SPACING_BUTTONS).margins(margins)).fill(true, true).align("left", "center");
        } else {
            form.layout().set(CPMigLayout.createForm().rowContraints("[sg SG3][sg SG1][sg SG1][sg SG2]")
                         .spacing(CPMigLayout.SPACING_BUTTONS).margins(margins)).fill(true, true).align("left", "center");
        }
        form.layout(progress).set(width);
        // clear drops the default constraints so the read-only field grows with the column instead
        // of taking the fixed 340px width.
        form.layout(spaceGiven).clear().growx();
        if (address != null) {
            form.layout(address).set(width);
        }
        form.layout(spaceUsed).set(width);
        if (connectionStatus != null) {
            form.layout(connectionStatus).set(width);
        }
        // skip leaves the label column empty so the button lines up under the values.
        form.layout(removeDestinationButton).clear().indent(0, 9).skip();

        layout(true, true);

        // Observing starts only after every widget exists, because handleModelUpdate writes to
        // them.
        computer.addObserver(this);
        addDisposeListener(new org.eclipse.swt.events.DisposeListener() {
            public void widgetDisposed(org.eclipse.swt.events.DisposeEvent e) {
                self.computer.removeObserver(self);
            }
        });

        // Resets the shared submit row when the portlet goes away, so its loading or error state
        // does not stay on the tab.
        addDisposeListener(new org.eclipse.swt.events.DisposeListener() {
            public void widgetDisposed(org.eclipse.swt.events.DisposeEvent e) {
                if (self.submitForm != null) {
                    self.submitForm.reset();
                }
            }
        });

    }

    public ComputerModel getComputer() {
        return this.computer;
    }

    public void handleModelUpdate(ComputerModel model) {
        // An update from a model other than this portlet's computer detaches the portlet from that
        // model.
        if (model != computer) {
            // Stop listening: this portlet is for another computer
            model.removeObserver(this);
            return;
        }

        // The last shown values stay in place; the tab's updateBottom is what swaps the portlet
        // for the help composite.
        if (!computer.isTarget()) {
            // Computer is no longer a backup destination
            return;
        }

        // Title
        String title = getString("title", computer.getDisplayName());
        setTitle(title);

        // Address
        if (address != null) {
            String internal = computer.getFullAddress();
            String external = computer.getPublicDisplayAddress();

            String addressValue = internal;
            // With no public address, only the full address is shown; otherwise both are formatted
            // through the "addressValue" string.
            if (LangUtils.hasValue(external)) {
                addressValue = getString("addressValue", internal, external);
            }
            SWTUtil.setText(address, addressValue);
        }

        // Space provided
        if (spaceGiven != null) {
            long offeredBytesOnTarget = computer.getOfferedBytesOnTarget();
            String offeredBytesValue = Formatter.getFileSizeString(offeredBytesOnTarget);
            // A negative size, such as -1, means there is no fixed amount. It shows the unlimited
            // text for isCpc computers and the automatic text otherwise.
            if (offeredBytesOnTarget < 0) {
                if (computer.isCpc()) {
                    offeredBytesValue = form.getString("spaceGiven.unlimited");
                } else {
                    offeredBytesValue = form.getString("spaceGiven.automatic");
                }
            }
            SWTUtil.setText(spaceGiven, offeredBytesValue);
        }

        layout(true, true);
    }

    protected void clickRemoveDestinationButton() {
        if (computer == null)
         {
            return;
        }
        log.info("User clicked 'Remove Backup Destination' for guid=" + computer.getGuid());

        // Confirmation
        String title = form.getString("warning.message.title");
        String msg = form.getString("warning.stopUsingMessage");

        final CPMessageBox messageBox = new CPMessageBox(getShell());
        messageBox.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        messageBox.open();
        MessageBox.ButtonId result = messageBox.getResult();
        // Only OK sends a request; any other result leaves the computer as a destination.
        if (result == MessageBox.ButtonId.OK) {
            // Turn off "is target" flag
            final Computer updated = (Computer) computer.getComputerObject().clone();
            updated.setTarget(false);

            if (submitForm != null) {
                submitForm.setLoading();
            }
            Services.getInstance().saveDestination(updated.getGuid(), updated, null, responseProxy);
        }
    }

    // IMessageHandler //////////////////////////////////////////////////////////////
    public void receiveMessage(SaveDestinationResponseMessage msg) {
        // Responses with another context are ignored, and without a submit form there is nowhere
        // to report the result.
        final Object requestor = msg.getContext();
        if (requestor == this) {
            if (submitForm == null) {
                // No submit form to report the result to
                return;
            }
            if (msg.isSuccess()) {
                submitForm.reset();
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }
}
