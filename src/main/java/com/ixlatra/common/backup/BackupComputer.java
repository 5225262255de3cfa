/*
 * Presents a wrapped Computer through the backup identity and computer interfaces. Identity,
 * address and status getters read straight from the wrapped object. The manifest path, allotted
 * amount, allotted-for-all-related flag and resume time are kept here and changed only through
 * their setters. isSource is the one getter that changes the wrapped value, and only for child
 * computers. toString combines both kinds of value for logs.
 */
package com.ixlatra.common.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Properties;

public class BackupComputer implements IBackupIdentity, IComputer, Serializable {

    private static final long serialVersionUID = 7635643737652531579L;
    // get all "computer" values from here
    private final Computer computer;
    private String manifestPath;
    private long allotted;
    /**
     * Starts true while allotted starts at 0; only setAllotted changes either field, and it always
     * sets both together.
     */
    private boolean allottedForAllRelated = true;
    private long resumeTime;

    public BackupComputer(Computer client) {
        computer = client;
    }

    public Computer getComputer() {
        return computer;
    }

    public String getKey() {
        // The key is the guid as decimal text; for example, guid 42 gives "42".
        return "" + getGuid();
    }

    @Override
    public boolean isSource() {
        // For a child, the target flag is reported as the source flag; any other computer reports
        // its own source flag. For example, a child whose isTarget is true is a source here even
        // if its own isSource is false.
        return computer.isChild() ? computer.isTarget() : computer.isSource();
    }

    @Override
    public boolean isTarget() {
        return computer.isTarget();
    }

    public long getAllotted() {
        return allotted;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public void setAllotted(long allotted, boolean allottedForAllRelated) {
        // No range check is made, so any long, including a negative one, is stored as given.
        this.allotted = allotted;
        this.allottedForAllRelated = allottedForAllRelated;
    }

    public boolean isAllottedForAllRelated() {
        return allottedForAllRelated;
    }

    public void setManifestPath(String manifestPath) {
        this.manifestPath = manifestPath;
    }

    @Override
    public long getGuid() {
        return computer.getGuid();
    }

    @Override
    public Long getParentGuid() {
        return computer.getParentGuid();
    }

    @Override
    public boolean isChild() {
        return computer.isChild();
    }

    @Override
    public String getAddress() {
        return computer.getAddress();
    }

    public String getFullAddress() {
        return computer.getFullAddress();
    }

    @Override
    public int getPort() {
        return computer.getPort();
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("guid=").append(getGuid());

        final Long parentGuid = getParentGuid();
        // parentGuid is printed only when it is non-null, so an entry without a parent shows no
        // parentGuid field at all.
        if (parentGuid != null) {
            buffer.append(", parentGuid=").append(parentGuid);
        }
        buffer.append(", name=").append(getName());
        buffer.append(", userId=").append(getUserId());
        buffer.append(", target=").append(isTarget());
        buffer.append(", isAvailableTarget=").append(isAvailableTarget());
        buffer.append(", source=").append(isSource());
        buffer.append(", resumeTime=").append(getResumeTime());
        buffer.append(", manifestPath=").append(getManifestPath());
        buffer.append(", allotted=").append(getAllotted());
        buffer.append(", allottedForAllRelated=").append(isAllottedForAllRelated());
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public String getName() {
        return computer.getName();
    }

    @Override
    public Properties getProperties() {
        return computer.getProperties();
    }

    @Override
    public int getUserId() {
        return computer.getUserId();
    }

    @Override
    public boolean isAvailableTarget() {
        return computer.isAvailableTarget();
    }

    @Override
    public boolean isConnected() {
        return computer.isConnected();
    }

    @Override
    public boolean isHosted() {
        // The interface method isHosted is answered by Computer's isHost, which has a different
        // name.
        return computer.isHost();
    }

    @Override
    public boolean isDeleted() {
        return computer.isDeleted();
    }

    @Override
    public boolean isCpc() {
        return computer.isCpc();
    }

    @Override
    public boolean isOwn() {
        return computer.isOwn();
    }

    @Override
    public boolean isSelf() {
        return computer.isSelf();
    }
}
