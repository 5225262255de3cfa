/*
 * Wraps one Computer, which may be absent, and exposes its fields with fixed defaults when it is:
 * null for text, 0 for numbers, false for flags, an empty Properties and DisconnectedCode.NONE.
 * setComputer swaps the wrapped Computer in place, which lets ComputerListModel keep a single
 * model per guid across list updates. Beside the Computer it keeps its own state that setComputer
 * leaves alone: the guids of restore targets added through addUsage and a
 * ConnectionDiscoveryStatus. compareTo defines the order used when the computer list is sorted.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ILocation;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ComputerModel extends Model implements IComputer, Comparable<ComputerModel> {

    /**
     * Null means empty. The getters that delegate to it check it first, and the three setters that
     * forward to it do nothing while it is null.
     */
    private Computer computer;

    // This field helps us make remembering when we have tried to establish a p2p connection recently.
    private ConnectionDiscoveryStatus connectionDiscoveryStatus;

    // List of all the computers that we have restore locations on this computer
    private final Set<Long> restoreTargets = new HashSet<Long>();

    // ----------
    // CONSTRUCTORS
    // ----------

    public ComputerModel() {
    }

    public ComputerModel(Computer computer) {
        this.computer = computer;
    }

    // ----------
    // COMPUTER IMPL
    // ----------

    @Override
    public String getName() {
        return (computer != null) ? computer.getName() : null;
    }

    /**
     * Falls back to getAddress when the name has no value, so the result is null when that happens
     * and the address is also null.
     */
    public String getDisplayName() {
        if (!LangUtils.hasValue(getName())) {
            return getAddress();
        } else {
            return getName();
        }
    }

    @Override
    public String getAddress() {
        return (computer != null) ? computer.getAddress() : null;
    }

    public String getFullAddress() {
        return (computer != null) ? computer.getFullAddress() : null;
    }

    public String getPublicDisplayAddress() {
        if (computer != null) {
            final ILocation l = computer.getPublicLocation();
            if (l != null) {
                final String address = l.getAddress();
                if (LangUtils.hasValue(address)) {
                    final int port = l.getPort();
                    if (port > 0) {
                        return address + ':' + port;
                    } else {
                        return address;
                    }
                }
            }
        }
        return null;
    }

    public int getPort() {
        return (computer != null) ? computer.getPort() : 0;
    }

    public Properties getProperties() {
        return (computer != null) ? computer.getProperties() : new Properties();
    }

    @Override
    public long getGuid() {
        return (computer != null) ? computer.getGuid() : 0L;
    }

    /**
     * Returns 0 boxed as a Long when empty, not null.
     */
    public Long getParentGuid() {
        return (computer != null) ? computer.getParentGuid() : 0L;
    }

    public boolean isChild() {
        return (computer != null) ? computer.isChild() : false;
    }

    public int getUserId() {
        return (computer != null) ? computer.getUserId() : 0;
    }

    public boolean isSource() {
        return (computer != null) ? computer.isSource() : false;
    }

    public boolean isTarget() {
        return (computer != null) ? computer.isTarget() : false;
    }

    /**
     * This machine never counts as an available target, even when its Computer says it is one.
     */
    public boolean isAvailableTarget() {
        return (computer != null) ? (!computer.isSelf() && computer.isAvailableTarget()) : false;
    }

    public long getOfferedBytesOnTarget() {
        return (computer != null) ? computer.getOfferedBytesOnTarget() : 0;
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        if (!isEmpty())
            computer.setConnectedTimeInMillis(connectedTimeInMillis);
    }

    public DisconnectedCode getDisconnectedCode() {
        return (computer != null) ? computer.getDisconnectedCode() : DisconnectedCode.NONE;
    }

    public void setDisconnectedCode(DisconnectedCode dcode) {
        if (!isEmpty())
            computer.setDisconnectedCode(dcode);
    }

    public long getReconnectTime() {
        return (computer != null) ? computer.getReconnectTime() : 0L;
    }

    public void setReconnectTime(long time) {
        if (!isEmpty())
            computer.setReconnectTime(time);
    }

    public boolean isDeleted() {
        return (computer != null) ? computer.isDeleted() : false;
    }

    @Override
    public boolean isConnected() {
        return computer != null && computer.isConnected();
    }

    public long getConnectedTimeInMillis() {
        return (!isEmpty()) ? computer.getConnectedTimeInMillis() : 0;
    }

    // ----------

    public void setComputer(Computer computer) {
        this.computer = computer;
    }

    public boolean isSelf() {
        return computer != null && computer.isSelf();
    }

    public boolean isCpc() {
        return computer != null && computer.isCpc();
    }

    public boolean isRestoreServer() {
        return computer != null && computer.isRestoreServer();
    }

    public String getFriendCode() {
        return computer != null ? computer.getBackupCode() : null;
    }

    @Override
    public boolean isOwn() {
        return computer != null && computer.isOwn();
    }

    /**
     * Returns a copy, so callers cannot change the recorded targets.
     */
    public Collection<Long> getRestoreTargets() {
        return new ArrayList<Long>(restoreTargets);
    }

    /**
     * Records the usage's target guid; the assertion checks that the usage's source is this
     * computer. A repeated target is stored once.
     */
    public void addUsage(TargetComputerUsage usage) {
        assert usage.getSourceGuid() == computer.getGuid();
        restoreTargets.add(usage.getTargetGuid());
    }

    public void clearUsages() {
        restoreTargets.clear();
    }

    // ----------
    // COMPARABLE IMPL
    // ----------

    @Override
    public int compareTo(ComputerModel another) {
        // Order: null sorts last and the same guid compares equal. Otherwise self comes before
        // others, targets before non-targets and cpc before non-cpc, then names decide when both
        // have one, and hashCode decides after that.
        if (another == null)
            return 1;
        if (getGuid() == another.getGuid())
            return 0;

        // The arguments are reversed so that true sorts first. For this self and another not self,
        // false.compareTo(true) is -1, so this sorts earlier.
        int compare = new Boolean(another.isSelf()).compareTo(isSelf());
        if (compare != 0) {
            return compare;
        }

        compare = new Boolean(another.isTarget()).compareTo(isTarget());
        if (compare != 0) {
            return compare;
        }

        compare = new Boolean(another.isCpc()).compareTo(isCpc());
        if (compare != 0) {
            return compare;
        }

        // Names are compared only when both have a value; otherwise the order falls through to
        // hashCode.
        if (LangUtils.hasValue(getName()) && LangUtils.hasValue(another.getName())) {
            compare = getName().compareTo(another.getName());
            if (compare != 0)
                return compare;
        }

        // Distinct models that match on every earlier test are ordered by hashCode.
        return new Integer(hashCode()).compareTo(new Integer(another.hashCode()));
    }

    // ---------- PUBLIC ----------

    public Computer getComputerObject() {
        return computer;
    }

    public boolean isEmpty() {
        return (computer == null);
    }

    /**
     * Unlike getFriendCode, this supplies a fixed placeholder code when none is set and
     * SystemProperties reports a development environment.
     */
    public String getBackupCode() {
        if (computer != null) {
            String code = computer.getBackupCode();
            if (!LangUtils.hasValue(code) && SystemProperties.isDevEnv()) {
                code = "QWERTY";
            }
            return code;
        }
        return null;
    }

    public MD5Value getPrivateKeyChecksum() {
        MD5Value md5 = (computer != null) ? computer.getPrivateKeyChecksum() : null;
        return md5;
    }

    /**
     * Kept on the model rather than on the Computer, so it survives setComputer replacing the
     * wrapped Computer.
     */
    public ConnectionDiscoveryStatus getConnectionDiscoveryStatus() {
        return connectionDiscoveryStatus;
    }

    public void setConnectionDiscoveryStatus(final ConnectionDiscoveryStatus connectionDiscoveryStatus) {
        this.connectionDiscoveryStatus = connectionDiscoveryStatus;
    }

    @Override
    public String toString() {
        return (computer != null) ? computer.toString() : "null";
    }

}
