/*
 * Defines what a backup application exposes: its app code, its backup manager and peer controller,
 * its own guid and computer, lookup of other computers by guid, and whether and where it listens
 * for backups.
 */
package com.ixlatra.common;

import com.ixlatra.common.peer.PeerAgentController;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.peer.PeerLocation;

public interface IBackupApp {

    public String getAppCode();

    public TargetBackupManager getBackup();

    public PeerAgentController getPeer();

    public long getGuid();

    public Computer getMyComputer();

    public Computer getComputer(long guid);

    public boolean isListenForBackup();

    public PeerLocation getListenLocation();
}
