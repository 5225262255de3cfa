/*
 * Keeps the desktop's list of known computers as ComputerModel objects keyed by guid, plus two
 * fixed models for this machine and for the cpc computer. setComputers takes each new Computer
 * array and reuses existing models by guid, so references held elsewhere stay valid. It notifies
 * each model whose toProperty() form changed, then notifies the list itself. Queries such as
 * isConnected, getUserComputers and getRestorableComputers scan the map while holding its lock.
 * The constructor publishes the instance that getInstance returns, so it must run before
 * getInstance is called.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ComputerListModel extends Model {
    private static final Logger log = Logger.getLogger(ComputerListModel.class.getName());

    /**
     * setComputers reuses this same object for whichever Computer is marked isSelf, so a holder of
     * this reference sees later updates without looking it up again.
     */
    private final ComputerModel myComputer = new ComputerModel();
    /**
     * The same reuse rule as myComputer, for the Computer marked isCpc; setComputers checks isSelf
     * first, so a Computer flagged as both ends up in myComputer.
     */
    private final ComputerModel cpc = new ComputerModel();
    /**
     * Guid-to-model map. The synchronized wrapper guards single calls only; iterating it needs the
     * map's own lock, which the synchronized blocks below take.
     */
    private final Map<Long, ComputerModel> computers = Collections.synchronizedMap(new HashMap<Long, ComputerModel>());

    // ---------- SINGLETON ----------

    private static ComputerListModel self;

    /**
     * This is only an assertion; with assertions disabled it returns null until the constructor
     * has run.
     */
    public static ComputerListModel getInstance() {
        assert self != null : "Unable to get ComputerListModel, instance not created yet.";
        return self;
    }

    // ---------- PUBLIC ----------

    public ComputerListModel() {
        self = this;

    }

    public boolean isConnected() {
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.isConnected())
                    return true;
            }
        }
        return false;
    }

    public ComputerModel getMyComputer() {
        return myComputer;
    }

    public ComputerModel getCpc() {
        return cpc;
    }

    /**
     * Copies the values under the lock and sorts the copy outside it using
     * ComputerModel.compareTo: this machine first, then targets, then cpc, then by name. Callers
     * may change the returned list freely.
     */
    public List<ComputerModel> getComputerModelsClone() {
        List<ComputerModel> computerList = null;
        synchronized (computers) {
            computerList = new ArrayList<ComputerModel>(computers.values());
        }
        Collections.sort(computerList);
        return computerList;
    }

    /**
     * Reports a change when the count differs, when any entry is null, or when any guid is not
     * already a key. Example: with keys {1, 2}, an array with guids 1 and 3 gives true because 3
     * is missing; guids 2 and 1 give false, since order is ignored.
     */
    private boolean isChanging(Computer[] computerArray) {
        List<ComputerModel> current = getComputerModelsClone();
        if (current.size() != computerArray.length)
            return true;

        for (Computer c : computerArray) {
            if (c == null || !computers.containsKey(c.getGuid()))
                return true;
        }
        return false;
    }

    /**
     * Null entries are skipped. A Computer counts as changed when its model held none before or
     * when its toProperty() result differs from the old one.
     */
    public void setComputers(Computer... computers) {
        boolean listChanging = isChanging(computers);
        List<ComputerModel> notifyTheseComputers = new ArrayList<ComputerModel>();

        if (listChanging) {
            // Snapshot of the old map, so models can be reused by guid after the live map is
            // cleared; guids missing from the new array are dropped.
            Map<Long, ComputerModel> existingComputers = new HashMap<Long, ComputerModel>();
            synchronized (this.computers) {
                existingComputers.putAll(this.computers);
                this.computers.clear();
            }
            synchronized (this.computers) {
                for (Computer computer : computers) {
                    if (computer != null) {
                        ComputerModel model = existingComputers.get(computer.getGuid());
                        // Self and cpc always map to their fixed models, whatever model their guid
                        // had before.
                        if (computer.isSelf())
                            model = myComputer;
                        else if (computer.isCpc())
                            model = cpc;
                        else if (model == null)
                            model = new ComputerModel();
                        Computer oldComputer = model.getComputerObject();
                        model.setComputer(computer);
                        this.computers.put(computer.getGuid(), model);
                        if (oldComputer == null || !oldComputer.toProperty().equals(computer.toProperty()))
                            notifyTheseComputers.add(model);
                    }
                }
            }
        } else {
            // Reached only when every guid is already a key, so get is expected to find a model.
            for (Computer computer : computers) {
                if (computer != null) {
                    ComputerModel model = this.computers.get(computer.getGuid());
                    Computer oldComputer = model.getComputerObject();
                    model.setComputer(computer);
                    if (oldComputer == null || !oldComputer.toProperty().equals(computer.toProperty()))
                        notifyTheseComputers.add(model);
                }
            }
        }

        assert myComputer.isEmpty() == false : "We were not given my computer.";

        // Runs after the map locks are released, so listener code is not called while holding
        // them; per-model notices come before the list notice.
        for (ComputerModel cm : notifyTheseComputers) {
            cm.notifyUpdate();
        }

        // If the computer list is changing or at least one computer's information was changed...
        if (listChanging || !notifyTheseComputers.isEmpty()) {
            log();
            notifyUpdate();
        }
    }

    public ComputerModel getComputer(long guid) {
        return computers.get(guid);
    }

    /**
     * Returns the guids of the user's computers that have at least one restore target recorded
     * through ComputerModel.addUsage; it is a Set, so each guid appears once.
     */
    public Collection<Long> getRestorableComputers(int userId) {
        final Set<Long> result = new HashSet<Long>();
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.getUserId() == userId && !cm.getRestoreTargets().isEmpty()) {
                    result.add(cm.getGuid());
                }
            }
        }
        return result;
    }

    public Collection<Long> getRestoreLocations(final long sourceComputerGuid) {
        ComputerModel c = getComputer(sourceComputerGuid);
        return c.getRestoreTargets();
    }

    public int size() {
        return computers.size();
    }

    public void clearUsages() {
        synchronized (computers) {
            for (ComputerModel computer : computers.values()) {
                if (computer != null)
                    computer.clearUsages();
            }
        }
    }

    public boolean isEmpty() {
        return computers.isEmpty();
    }

    public boolean isDestination() {
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.isTarget())
                    return true;
            }
        }
        return false;
    }

    public List<ComputerModel> getUserComputers(int userId) {
        List<ComputerModel> userComputers = new ArrayList<ComputerModel>();
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.getUserId() == userId)
                    userComputers.add(cm);
            }
        }
        return userComputers;
    }

    /**
     * Writes at CONFIG level: the two fixed models, the map size and then each entry.
     */
    public void log() {
        String cls = getClass().getSimpleName();
        log.config(cls + ".myComputer=" + myComputer);
        log.config(cls + ".cpc=" + cpc);
        log.config(cls + ".computers=" + computers.size());
        for (ComputerModel c : computers.values()) {
            log.config("  " + c);
        }
    }

}
