/*
 * Keeps the users, computers and target computer usages in insertion-ordered maps and a list, all
 * read and written under the instance lock. They are serialized, but the service config is
 * transient and has to be supplied again through init after loading. reset builds the starting
 * network from the app and the config, and update merges or replaces what the authority sends. The
 * getters either return copies or search the maps for the first entry with a flag such as cpc or
 * self.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The users and computers this service knows: its own user and computer, the authority (CPC) and the friends and
 * computers the authority sends. Until the first authorization it holds only the local user, this computer and an
 * authority computer built from the configured authority address.
 */
public class SocialNetworkModel extends Model implements Serializable {
    private static final long serialVersionUID = -6283312744305236951L;
    private static final Logger log = Logger.getLogger(SocialNetworkModel.class.getName());

    /** User id of the local user until the authority assigns one. */
    public static final int LOCAL_USER_ID = 0;
    /** User id of the authority computer until the authority sends the real social network. */
    public static final int AUTHORITY_USER_ID = -1;

    /**
     * Keyed by user id. A later put with the same id replaces the user but keeps the original
     * position in iteration order.
     */
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    /**
     * Keyed by guid. getCPC and getMyComputer return the first computer with the matching flag in
     * this map's insertion order.
     */
    private final Map<Long, Computer> computers = new LinkedHashMap<Long, Computer>();
    private final List<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();
    private boolean localDevLicense;

    /**
     * Transient, so a deserialized model has a null config until init is called; reset copes with
     * that by falling back to app.getConfig().
     */
    private transient ServiceConfig config;

    public SocialNetworkModel(ServiceConfig config) {
        this.config = config;
    }

    public void init(ServiceConfig config) {
        this.config = config;
    }

    /**
     * True when either map is empty. A reset always leaves at least the local user and this
     * computer, so the model reads as empty only before any reset, or after an update with reset
     * that brought no users or no computers.
     */
    public synchronized boolean isEmpty() {
        return users.isEmpty() || computers.isEmpty();
    }

    /**
     * Starts over with the local user, this computer and the configured authority.
     */
    public synchronized void reset(CPService app) {
        users.clear();
        computers.clear();
        targetComputerUsages.clear();

        final User me = new User();
        me.setUserId(LOCAL_USER_ID);
        // The username comes from the computer's unique id when there is one, otherwise from the
        // configured authority; if neither has a value, the local user keeps no username.
        String username = app.getComputerUniqueId() != null ? app.getComputerUniqueId().getUsername() : null;
        final ServiceConfig conf = config != null ? config : app.getConfig();
        final AuthorityLocation authority = conf != null ? conf.servicePeer.authority.getValue() : null;
        if (!LangUtils.hasValue(username) && authority != null) {
            username = authority.getUsername();
        }
        if (LangUtils.hasValue(username)) {
            me.setUsername(username);
        }
        users.put(me.getUserId(), me);

        final Computer self = new Computer(app.getGuid(), getHostName(), LOCAL_USER_ID, true, false, true, false, false,
                true);
        computers.put(self.getGuid(), self);

        // The authority computer is added only when an address is configured, so without one
        // getCPC returns null after a reset.
        if (authority != null && LangUtils.hasValue(authority.getAddress())) {
            final Computer cpc = new Computer(IComputer.INITIAL_CPC_GUID, null, AUTHORITY_USER_ID, false, true, false,
                    false, false, false);
            cpc.setAddress(authority.getFullAddress());
            // The secondary address becomes the public address only when it has a value; otherwise
            // the computer's public address is left untouched.
            if (LangUtils.hasValue(authority.getSecondaryAddress())) {
                cpc.setPublicAddress(authority.getSecondaryAddress());
            }
            computers.put(cpc.getGuid(), cpc);
        }
        log.info("Social network reset. " + this);
    }

    /**
     * Takes the users, computers and usages the authority sent. With reset the old network is replaced, otherwise
     * the given entries replace those with the same id.
     */
    public synchronized void update(Collection<User> newUsers, Collection<Computer> newComputers,
            Collection<TargetComputerUsage> newUsages, boolean reset) {
        // With reset the old network is dropped first, so an update that carries no users leaves
        // the model without even the local user.
        if (reset) {
            users.clear();
            computers.clear();
            targetComputerUsages.clear();
        }
        if (newUsers != null) {
            // Entries whose id already exists replace the old entry; unrelated entries stay when
            // reset is false.
            for (User u : newUsers) {
                users.put(u.getUserId(), u);
            }
        }
        if (newComputers != null) {
            for (Computer c : newComputers) {
                computers.put(c.getGuid(), c);
            }
        }
        if (newUsages != null) {
            // Whenever a collection is given, the usages are replaced as a whole, with or without
            // reset. Null keeps the current usages, and an empty collection clears them.
            targetComputerUsages.clear();
            targetComputerUsages.addAll(newUsages);
        }
    }

    public synchronized User getUser(int userId) {
        return users.get(userId);
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    public synchronized Computer getComputer(long guid) {
        return computers.get(guid);
    }

    public synchronized List<Computer> getComputers() {
        return new ArrayList<Computer>(computers.values());
    }

    /**
     * Scans every computer and returns an empty list, never null, when the user has none.
     */
    public synchronized List<Computer> getUserComputers(int userId) {
        final List<Computer> list = new ArrayList<Computer>();
        for (Computer c : computers.values()) {
            if (c.getUserId() == userId) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * The authority computer, null if none is known.
     */
    public synchronized Computer getCPC() {
        for (Computer c : computers.values()) {
            if (c.isCpc()) {
                return c;
            }
        }
        return null;
    }

    public synchronized Computer getMyComputer() {
        for (Computer c : computers.values()) {
            if (c.isSelf()) {
                return c;
            }
        }
        return null;
    }

    public synchronized List<TargetComputerUsage> getTargetComputerUsages() {
        return new ArrayList<TargetComputerUsage>(targetComputerUsages);
    }

    /**
     * True when another person's computer (not one of ours, not the authority) is a backup destination.
     */
    public synchronized boolean hasDestinationsInUse() {
        // Returns at the first computer that is a target and has none of the own, cpc or self
        // flags; an empty network gives false.
        for (Computer c : computers.values()) {
            if (!c.isOwn() && !c.isCpc() && !c.isSelf() && c.isTarget()) {
                return true;
            }
        }
        return false;
    }

    public void setLocalDevLicense(boolean localDevLicense) {
        this.localDevLicense = localDevLicense;
    }

    public synchronized void log() {
        log.config("SocialNetworkModel.users=" + users.size() + ", computers=" + computers.size()
                + ", targetComputerUsages=" + targetComputerUsages.size() + ", localDevLicense=" + localDevLicense);
        for (User u : users.values()) {
            log.config("SocialNetworkModel.user=" + u);
        }
        for (Computer c : computers.values()) {
            log.config("SocialNetworkModel.computer=" + c);
        }
    }

    /**
     * Falls back to the literal "localhost" on any exception, so reset still builds this computer
     * when the host name cannot be resolved.
     */
    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    @Override
    public synchronized String toString() {
        // Shows every computer but only the number of users; reset logs this string each time it
        // runs.
        return "SocialNetworkModel[users=" + users.size() + ", computers=" + computers.values() + "]";
    }
}
