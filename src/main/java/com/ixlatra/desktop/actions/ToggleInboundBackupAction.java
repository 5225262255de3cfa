/*
 * Flips the service's listenForBackup setting and sends the change with updateConfig. It edits a
 * copy of the current configuration, made by writing the config to XML and parsing that into a new
 * ServiceConfig, so the model's own object is not edited. If the copy fails, it logs a warning and
 * stops. A locked setting is left as it is. Before it turns listening off while other computers
 * use this one as a backup source, it shows an OK/Cancel warning with their count and total
 * manifest size, and only OK lets the change go ahead.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.MessageBox;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToggleInboundBackupAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(ToggleInboundBackupAction.class.getName());

    @Override
    public void run() {
        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        // A locked setting can't be changed from here, so the action returns without any message.
        boolean locked = sc.servicePeer.listenForBackup.isLocked();
        if (!locked) {
            boolean listen = sc.servicePeer.listenForBackup.getValue();
            // When listen is true, this run turns listening off, which is the only direction that
            // can trigger the warning.
            if (listen) {
                /* if we are turning listen off, there are some things we should
                 * check if we have source backupsets that have any manifest 
                 */
                int count = 0;
                long bytes = 0;
                List<ComputerModel> computers = SocialNetworkModel.getInstance()
                        .getComputers().getComputerModelsClone();
                // Only computers other than this one that are sources are counted, and count goes
                // up even when a manifest is empty. Example: two such computers with manifests of
                // 0 and 2048 bytes give count 2 and bytes 2048.
                for (ComputerModel c : computers) {
                    if (!c.isSelf() && c.isSource()) {
                        BackupStatsModel stats = BackupStatsCollection
                                .getInstance().getSourceBackupStats(c.getGuid());
                        long used = stats.getManifestSize();
                        bytes += used;
                        count++;
                    }
                }

                if (bytes > 0 && count > 0) {
                    // warn the user
                    String usedText = CPFormatter
                            .getFileSizeString(bytes);
                    String title = CPText
                            .getString("warning.message.title");
                    String msg = CPText.getString(
                            "Settings.Backup.Inbound.warning.message", count,
                            usedText);
                    CPMessageBox mb = new CPMessageBox(MainWindow.getInstance()
                            .getShell());
                    mb.setTitle(title).setMessage(msg)
                            .setButtonStyle(MessageBox.ButtonStyle.OKCANCEL)
                            .setReverse(true);
                    mb.open();
                    MessageBox.ButtonId result = mb.getResult();
                    // Any result other than OK, such as Cancel, leaves the setting unchanged and
                    // sends nothing.
                    if (result != MessageBox.ButtonId.OK)
                        return;
                }
            }
            // The whole copied config is sent with the flag inverted, and null is passed as the
            // second argument.
            sc.servicePeer.listenForBackup.setValue(!listen);
            Services.getInstance().updateConfig(sc, null);
        }
    }
}
