/*
 * One-line status for a single computer: a label saying how long it has been connected, or the
 * time left until it reconnects. Beside it sits a Retry button that is visible only while
 * disconnected. It observes the ComputerModel, rebuilds the text on each model update or
 * UIRefreshEvent, and stops observing when disposed.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public class ConnectionStatus extends AppComposite implements IModelObserver {
    private final static Logger log = Logger.getLogger(ConnectionStatus.class.getName());

    private ComputerModel computer;

    private final CPGridFormBuilder form;
    private final Label connectionStatus;
    private final Button retryButton;

    public ConnectionStatus(AppComposite parent, ComputerModel lComputer) {
        super(parent, parent.getId(), SWT.NONE);
        this.setBackground(parent.getBackground());
        final ConnectionStatus self = this;

        this.computer = lComputer;

        form = new CPGridFormBuilder(this);
        form.layout().compact().columns(2);
        connectionStatus = form.createLabel();
        form.layout(connectionStatus).fill(true, false).indent(0, 1);

        retryButton = form.createButton("connection.retry");
        retryButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (self.computer != null) {
                    log.info("User clicked 'Retry' for guid=" + self.computer.getGuid());
                    // Asks Services to connect by guid; the label itself changes only on a later
                    // model update or refresh.
                    Services.getInstance().sendComputerConnect(self.computer.getGuid());
                }
            }
        });

        computer.addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.computer.removeObserver(self);
            }
        });

        // Fills the label and button state once now instead of waiting for the first model update.
        this.handleModelUpdate(computer);
        // 60 * 1000 = 60000, one minute counted in the milliseconds this class uses for its times.
        scheduleRefresh(60 * 1000);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleModelUpdate(ComputerModel model) {
        refreshStatus();
        // Recursive re-layout because the new text length and the button's visibility both change
        // the composite's size.
        layout(true, true); // force re-layout/refresh once get update data
    }

    public void handleEvent(UIRefreshEvent event) {
        refreshStatus();
        layout(true, true); // force re-layout/refresh once get update data
    }

    private void refreshStatus() {
        if (computer == null) {
            return; // should not happen, but always seems better than NPE 
        }

        String connectedText;
        if (computer.isConnected()) {
            // Time since the connection started; e.g. connected at 1,000,000 ms with now at
            // 1,120,000 ms gives 120,000 ms for the elapsed text.
            long duration = Time.getNowInMillis() - computer.getConnectedTimeInMillis();
            String duractionText = CPText.getElapsedTimeString(duration, true);
            connectedText = form.getString("connection.connected", duractionText);
        } else {
            // Operands are reversed here: this is the time still left from now until
            // getReconnectTime().
            long duration = computer.getReconnectTime() - Time.getNowInMillis();
            String duractionText = CPText.getElapsedTimeString(duration, true);
            connectedText = form.getString("connection.disconnected", duractionText);
        }

        SWTUtil.setText(connectionStatus, connectedText);
        // Retry is hidden while connected and shown while disconnected.
        form.layout(retryButton).visible(!computer.isConnected());
    }
}
