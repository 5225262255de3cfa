/*
 * Adapts a Computer to the backup layer's IBackupIdentity: identity and role questions are
 * answered by the Computer, while pause, archive folder and allotted space come from settings.
 * Each setting is read from the computer's ComputerConfig when one exists and holds a value, and
 * otherwise from a copy kept in this object. Each setter writes both, so the local copy still
 * answers when the ComputerConfig is absent. The config entry is looked up on every call, so a
 * ComputerConfig added or removed later takes effect at once.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.utils.LangUtils;

/**
 * A computer of the social network as the backup layer sees it. The computer gives the identity and roles; the
 * per-computer settings (pause, archive folder, allotted space) come from its ComputerConfig when there is one.
 */
public class ComputerBackupIdentity implements IBackupIdentity {

    private final Computer computer;
    private final ServiceConfig config;
    private long resumeTime;
    private String manifestPath;
    /**
     * Starts at -1, the no-limit value, so a computer that was never given an allotment and has no
     * configured capacity is unlimited.
     */
    private long allotted = -1;
    /**
     * Kept only here; unlike the other settings, it is never written to or read from the
     * ComputerConfig.
     */
    private boolean allottedForAllRelated;

    public ComputerBackupIdentity(Computer computer, ServiceConfig config) {
        this.computer = computer;
        this.config = config;
    }

    private ComputerConfig getComputerConfig() {
        // Looked up by the computer's guid each time; null when the social network config has no
        // entry for it.
        return config.socialNetwork.computerConfigs.get(computer.getGuid());
    }

    public long getGuid() {
        return computer.getGuid();
    }

    public String getName() {
        return computer.getDisplayName();
    }

    public boolean isCpc() {
        return computer.isCpc();
    }

    /**
     * Archives on the authority are hosted ones.
     */
    public boolean isHosted() {
        return computer.isCpc();
    }

    public boolean isTarget() {
        return computer.isTarget();
    }

    /**
     * A child (folder archive) is in use as this computer's destination; the engine reads that here when it keeps the
     * child's archive.
     */
    public boolean isSource() {
        // For a child, the target flag is reported as the source flag; any other computer reports
        // its own source flag.
        return computer.isChild() ? computer.isTarget() : computer.isSource();
    }

    public long getResumeTime() {
        final ComputerConfig cc = getComputerConfig();
        // The config value wins only when it is set; otherwise the local field is used, which
        // stays 0 until setResumeTime is called.
        return cc != null && cc.resumeTime.getValue() != null ? cc.resumeTime.getValue().longValue() : resumeTime;
    }

    public void setResumeTime(long time) {
        final ComputerConfig cc = getComputerConfig();
        if (cc != null) {
            cc.resumeTime.setValue(time);
        }
        this.resumeTime = time;
    }

    /**
     * The computer's own archive folder, else the configured one for all archives.
     */
    public String getManifestPath() {
        final ComputerConfig cc = getComputerConfig();
        // Three levels apply: a folder set in the ComputerConfig wins; without one, a folder set
        // through setManifestPath is used; with neither, the service-wide backup manifestPath is
        // returned.
        if (cc != null && LangUtils.hasValue(cc.manifestPath.getValue())) {
            return cc.manifestPath.getValue();
        }
        if (LangUtils.hasValue(manifestPath)) {
            return manifestPath;
        }
        return config.serviceBackup.backup.manifestPath.getValue();
    }

    public void setManifestPath(String manifestPath) {
        final ComputerConfig cc = getComputerConfig();
        if (cc != null) {
            cc.manifestPath.setValue(manifestPath);
        }
        this.manifestPath = manifestPath;
    }

    /**
     * Bytes this computer may use here; -1 for no limit.
     */
    public long getAllotted() {
        final ComputerConfig cc = getComputerConfig();
        if (cc != null && cc.allocatedCapacity.getValue() != null) {
            return cc.allocatedCapacity.getValue().longValue();
        }
        return allotted;
    }

    public boolean isAllottedForAllRelated() {
        return allottedForAllRelated;
    }

    public void setAllotted(long allotted, boolean forAllRelated) {
        final ComputerConfig cc = getComputerConfig();
        if (cc != null) {
            cc.allocatedCapacity.setValue(allotted);
        }
        this.allotted = allotted;
        this.allottedForAllRelated = forAllRelated;
    }

    public Long getParentGuid() {
        return computer.getParentGuid();
    }

    public boolean isChild() {
        return computer.isChild();
    }

    public Computer getComputer() {
        return computer;
    }

    @Override
    public String toString() {
        return "ComputerBackupIdentity[guid=" + getGuid() + ", name=" + getName() + ", source=" + isSource()
                + ", target=" + isTarget() + ", cpc=" + isCpc() + "]";
    }
}
