/*
 * Builds the network settings tab, which shows this computer's internal and external addresses, a
 * connection discovery button with status text, high and low bandwidth selectors and a traffic
 * class combo. The widgets are not bound through form-field wrappers. Instead,
 * handleModelUpdate(ConfigModel) copies the rates and traffic class from ServiceBackupConfig into
 * the widgets and enables each one only if its setting is unlocked, and isModified compares the
 * widgets with the live config. save writes the enabled widgets into the config created by the
 * submit event. The tab observes the config model, this computer and the cpc computer, and each
 * computer update recomputes the addresses, the status and the discovery button.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.desktop.actions.ExecuteCommandAction;
import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.text.ConnectionDiscoveryStatusText;
import com.renrilin.net.TrafficClass;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SettingsNetworkTab extends AppComposite implements ISettingsTab {

    private static final Logger log = Logger.getLogger(SettingsNetworkTab.class.getName());

    private final ConfigModel config;
    private final ComputerModel thisComputer;
    /**
     * Its connection state decides whether the discovery button can be enabled.
     */
    private final ComputerModel cpcComputer;
    private final CPGridFormBuilder form;
    private final BandwidthSelector lowBandwidthSelector;
    private final BandwidthSelector highBandwidthSelector;
    private final Combo bandwidthQOS;
    private final Text internalAddress;
    private final Text externalAddress;
    private final Text connectionDiscoveryStatus;
    private final Button connectionDiscoveryButton;

    public SettingsNetworkTab(Composite tabFolder, AppComposite parent, AppModel appModel) {
        super(tabFolder, "Settings.Network", SWT.NONE);
        // parent must be a FormEvent.Listener, because the form's listeners are registered through
        // a cast to that type.
        assert (parent instanceof FormEvent.Listener);

        this.config = appModel.getConfigModel();
        config.addObserver(this);
        this.thisComputer = appModel.getSocial().getMyComputer();
        thisComputer.addObserver(this);
        this.cpcComputer = appModel.getSocial().getCpc();
        cpcComputer.addObserver(this);

        form = new CPGridFormBuilder(this);
        form.addListeners((FormEvent.Listener) parent);

        // The top margin is 5 on macOS and 15 elsewhere; the other margins stay at 15.
        int topMargin = 15;
        if (SystemProperties.isOs(Os.Macintosh)) {
            topMargin = 5;
        }
        form.layout().columns(2).margin(15, topMargin, 15, -1).spacing(5, 5);
        // Internal IP
        form.createLabel("ipaddress.internalLabel");
        internalAddress = form.createTextInputReadOnly();
        form.layout(internalAddress).fill(true, false);
        if (SystemProperties.isOs(Os.Macintosh)) {
            internalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        if (!SystemProperties.isOs(Os.Macintosh)) {
            // On other platforms the read-only text is pulled left by the text spacing, while
            // macOS gets a settings background color instead.
            form.layout(internalAddress).indentX(-CPLayout.SPACING_TEXT);
        }
        // External IP
        form.createLabel("ipaddress.externalLabel");
        externalAddress = form.createTextInputReadOnly();
        form.layout(externalAddress).fill(true, false);
        if (SystemProperties.isOs(Os.Macintosh)) {
            externalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        if (!SystemProperties.isOs(Os.Macintosh)) {
            form.layout(externalAddress).indentX(-CPLayout.SPACING_TEXT);
        }
        // Connection Discovery
        connectionDiscoveryButton = form.createButton("connectionDiscoveryButton");
        // Starts disabled; handleModelUpdate(ComputerModel) enables it once the cpc computer is
        // connected.
        connectionDiscoveryButton.setEnabled(false);
        connectionDiscoveryButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Only runs the command; the status text changes later, through computer model
                // updates.
                ActionManager.run(new ExecuteCommandAction("startConnectionDiscovery"));
            }
        });
        form.layout(connectionDiscoveryButton);
        connectionDiscoveryStatus = form.createTextInputReadOnly();
        form.layout(connectionDiscoveryStatus).fill(true, false);
        if (SystemProperties.isOs(Os.Macintosh)) {
            connectionDiscoveryStatus.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        } else {
            form.layout(connectionDiscoveryStatus).indentX(-CPLayout.SPACING_TEXT);
        }
        // Spacer
        form.skip();
        form.skip();
        // Bandwidth rates
        form.createNoteLabel("bandwidthRate.high");
        highBandwidthSelector = form.createBandwidthSelector();
        form.createNoteLabel("bandwidthRate.low");
        lowBandwidthSelector = form.createBandwidthSelector();
        // Traffic Class
        form.createNoteLabel("bandwidthQOS.label");
        bandwidthQOS = form.createCombo("bandwidthQOS.values");
        form.layout(bandwidthQOS).indent(-2, 2);

        // Set values to match update models.
        revert();
    }

    public boolean isBackupDataLost() {
        return false;
    }

    /**
     * Compares each widget with the live config, and the first difference throws to end the checks
     * and return true. The rates are compared as exact floats, and any other Throwable is logged
     * at FINER and also counts as modified.
     */
    public boolean isModified() {
        ServiceConfig sc = config.getConfig();
        ServiceBackupConfig sbc = sc.serviceBackup;

        try {
            float highBandwidthRate = highBandwidthSelector.getRate();
            if (highBandwidthRate != sbc.highBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("highBandwidthRate");
            }

            float lowBandwidthRate = lowBandwidthSelector.getRate();
            if (lowBandwidthRate != sbc.lowBandwidthRate.getValue().floatValue()) {
                throw new SettingModifiedException("lowBandwidthRate");
            }

            TrafficClass configTrafficClass = sbc.tcpTrafficClass.get();
            TrafficClass selectedTrafficClass = getSelectedBandwidthQOS();
            if (!configTrafficClass.equals(selectedTrafficClass)) {
                throw new SettingModifiedException("bandwidthQOS");
            }

            return false;
        } catch (SettingModifiedException pe) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
            return true;
        } catch (Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
            return true;
        }
    }

    /**
     * Reuses the update handlers, so reverting also refreshes the addresses, the status and the
     * button from thisComputer, not just the config widgets.
     */
    public void revert() {
        handleModelUpdate(thisComputer);
        handleModelUpdate(config);
    }

    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!isModified()) {
            return;
        }
        ServiceConfig sc = event.createConfig();

        // A disabled widget means its setting is locked, so it is not written.
        if (highBandwidthSelector.isEnabled()) {
            float highBandwidthRate = highBandwidthSelector.getRate();
            sc.serviceBackup.highBandwidthRate.setValue(highBandwidthRate);
        }

        if (lowBandwidthSelector.isEnabled()) {
            float lowBandwidthRate = lowBandwidthSelector.getRate();
            sc.serviceBackup.lowBandwidthRate.setValue(lowBandwidthRate);
        }

        if (bandwidthQOS.isEnabled()) {
            TrafficClass qos = getSelectedBandwidthQOS();
            // The traffic class is stored through its toString form.
            sc.serviceBackup.tcpTrafficClass.setValue(qos.toString());
        }
    }

    public void validate(Set<CPErrors.Error> errors) {
        // nothing to validate for this yet
    }

    /**
     * The combo's item order must match 0 LOWCOST, 1 NORMAL, 2 RELIABILITY and 3 THROUGHPUT. Any
     * other index, including -1 when nothing is selected, falls back to LOWCOST.
     */
    private TrafficClass getSelectedBandwidthQOS() {
        int selected = bandwidthQOS.getSelectionIndex();
        if (selected == 0) {
            return TrafficClass.LOWCOST;
        } else if (selected == 1) {
            return TrafficClass.NORMAL;
        } else if (selected == 2) {
            return TrafficClass.RELIABILITY;
        } else if (selected == 3) {
            return TrafficClass.THROUGHPUT;
        } else {
            return TrafficClass.LOWCOST;
        }
    }

    /**
     * The inverse of getSelectedBandwidthQOS; a class not listed here selects index 0.
     */
    private void setSelectedBandwidthQOS(TrafficClass qos) {
        int index = 0;
        if (qos.equals(TrafficClass.LOWCOST)) {
            index = 0;
        } else if (qos.equals(TrafficClass.NORMAL)) {
            index = 1;
        } else if (qos.equals(TrafficClass.RELIABILITY)) {
            index = 2;
        } else if (qos.equals(TrafficClass.THROUGHPUT)) {
            index = 3;
        }
        bandwidthQOS.select(index);
    }

    /**
     * The button starts from the cpc computer's connection state. Addresses and status are
     * refreshed only when the updated model has this computer's guid; for any other model the
     * button follows the connection state alone.
     */
    public void handleModelUpdate(ComputerModel model) {

        boolean discoveryEnabled = cpcComputer.isConnected();
        boolean myComputer = thisComputer.getGuid() == model.getGuid();

        if (myComputer) {
            // Internal
            String fullAddress = model.getFullAddress();
            SWTUtil.setText(internalAddress, fullAddress);

            // External
            String publicDisplayAddress = model.getPublicDisplayAddress();
            // When no public address is set, the external field shows the internal full address.
            if (LangUtils.hasValue(publicDisplayAddress)) {
                SWTUtil.setText(externalAddress, publicDisplayAddress);
            } else {
                // default to on-link when off-link was not set for whatever reason...
                SWTUtil.setText(externalAddress, fullAddress);
            }

            // Status
            ConnectionDiscoveryStatus status = model.getConnectionDiscoveryStatus();
            // The button stays disabled while a discovery is running; a null status counts as not
            // running.
            discoveryEnabled = discoveryEnabled && ((status == null) || !status.isRunning());
            String statusText = ConnectionDiscoveryStatusText.getStatusLine(status);
            SWTUtil.setText(connectionDiscoveryStatus, statusText);
        }

        // Discovery Button
        connectionDiscoveryButton.setEnabled(discoveryEnabled);
    }

    /**
     * Reads from the config field captured in the constructor, not from the model parameter.
     */
    public void handleModelUpdate(ConfigModel model) {
        ServiceConfig sc = config.getConfig();
        ServiceBackupConfig sbc = sc.serviceBackup;

        float highRate = sbc.highBandwidthRate.getValue().floatValue();
        highBandwidthSelector.setRate(highRate);
        highBandwidthSelector.setEnabled(!sbc.highBandwidthRate.isLocked());

        float lowRate = sbc.lowBandwidthRate.getValue().floatValue();
        lowBandwidthSelector.setRate(lowRate);
        lowBandwidthSelector.setEnabled(!sbc.lowBandwidthRate.isLocked());

        TrafficClass qos = sbc.tcpTrafficClass.get();
        setSelectedBandwidthQOS(qos);
        bandwidthQOS.setEnabled(!sbc.tcpTrafficClass.isLocked());
    }

}
