/*
 * Keeps the client's users as UserModel objects keyed by user id, plus one separate UserModel for
 * the signed-in user, and tells observers when that set or any member changes. setUsers is the
 * main entry point. It asks isChanging whether membership differs, then either rebuilds the map
 * while reusing existing models or updates them in place. It notifies each changed UserModel
 * before notifying list observers. Readers get sorted copies or filtered lists built while holding
 * the map's lock, so callers never iterate the live map. getInstance returns whichever instance
 * was constructed last, so it must not be called before one exists.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.User;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class UserListModel extends Model {
    private static final Logger log = Logger.getLogger(UserListModel.class.getName());

    /**
     * Marked as self and starts with no User. setUsers stores this same object in the map under
     * the caller's own id, so observers attached to it survive list rebuilds.
     */
    private final UserModel myUser = new UserModel(null, true);
    /**
     * Iterating a synchronized map is only safe inside synchronized (users), which is why the
     * loops below lock it explicitly.
     */
    private final Map<Integer, UserModel> users = Collections.synchronizedMap(new HashMap<Integer, UserModel>());

    private static UserListModel self;

    public UserListModel() {
        self = this;
    }

    public static UserListModel getInstance() {
        assert (self != null) : "Unable to get UserListModel, instance not created yet.";
        return self;
    }

    public UserModel getMyUser() {
        return myUser;
    }

    public void setMyUser(User user) {
        log.config("UserListModel.myUser=" + user);
        myUser.setUser(user);
    }

    public UserModel getUser(int userId) {
        return users.get(userId);
    }

    /**
     * Linear scan that returns the first match in map order, or null when none matches;
     * LangUtils.equals decides how a null username compares.
     */
    public UserModel getUserByUsername(String username) {
        synchronized (users) {
            for (UserModel u : users.values()) {
                if (LangUtils.equals(u.getUsername(), username)) {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Copies under the lock and sorts outside it. Callers get a private list ordered by
     * UserModel.compareTo: display name, then username, then hash code.
     */
    public List<UserModel> getUserModelsClone() {
        List<UserModel> userList = null;
        synchronized (users) {
            userList = new ArrayList<UserModel>(users.values());
        }
        Collections.sort(userList);
        return userList;
    }

    public List<UserModel> getFriends() {
        List<UserModel> userList = new ArrayList<UserModel>();

        synchronized (users) {
            for (UserModel u : users.values()) {
                // A model with no User reports invited and initiator as true, so empty models are
                // dropped here along with invitations this user started.
                final boolean inviter = u.isInvited() && u.isFriendshipInitiator();
                // Excludes the own-user model and the entry whose user id is 1.
                if (!u.isSelf() && (u.getUserId() != 1) && !inviter) {
                    userList.add(u);
                }
            }
        }

        Collections.sort(userList);
        return userList;
    }

    @Override
    public void modelUpdate(Model model) {
        notifyUpdate();
    }

    /**
     * True when the incoming count differs from the map size, when myUserId differs from the id
     * myUser holds, or when any incoming id is absent from the map. Example: with map {5, 7} and
     * myUser id 5, input [5, 7] gives false, while input [5, 8] gives true because 8 is missing.
     */
    private boolean isChanging(int myUserId, User... userList) {
        final List<UserModel> current = getUserModelsClone();
        if (current.size() != userList.length) {
            return true;
        }
        if (myUserId != myUser.getUserId()) {
            return true;
        }
        for (User u : userList) {
            if (!users.containsKey(u.getUserId())) {
                return true;
            }
        }
        return false;
    }

    public void setUsers(int myUserId, User... array) {
        // Computed before anything is modified, so it reflects the map as it was on entry.
        final boolean listChanging = isChanging(myUserId, array);
        final List<UserModel> notifyTheseUsers = new ArrayList<UserModel>();

        if (listChanging) {
            final Map<Integer, UserModel> existingUsers = new HashMap<Integer, UserModel>();

            synchronized (users) {
                // Old models are set aside so a user present before and after keeps the same
                // UserModel object and its observers.
                existingUsers.putAll(users);
                users.clear();
            }

            synchronized (users) {

                for (User user : array) {
                    UserModel model = null;
                    if (user != null) {
                        model = existingUsers.get(user.getUserId());
                        // The own user always maps to myUser, even if a different model was stored
                        // under that id.
                        if (user.getUserId() == myUserId) {
                            model = myUser;
                        }
                        else {
                            if (model == null) {
                                model = new UserModel();
                            }
                        }
                        // Captured before setUser so that comparing toProperty() output can tell
                        // whether this user's data actually changed.
                        final User oldUser = model.getUserObject();
                        model.setUser(user);
                        users.put(user.getUserId(), model);

                        // only notify users whose properties changed
                        if (oldUser == null || !oldUser.toProperty().equals(user.toProperty())) {
                            notifyTheseUsers.add(model);
                        }
                    }
                }

            }
        } else {
            // The ids are the same as before, so each incoming user updates its existing model in
            // place without touching the map; null entries are skipped.
            for (User u : array) {
                if (u != null) {
                    UserModel model = users.get(u.getUserId());
                    final User oldUser = model.getUserObject();
                    model.setUser(u);

                    // only notify users whose properties changed
                    if (oldUser == null || !oldUser.toProperty().equals(u.toProperty())) {
                        notifyTheseUsers.add(model);
                    }
                }
            }
        }

        assert ((myUser.getUserId() == myUserId)) : "We were not given my user.";
        // Per-user observers hear first. List observers hear afterwards, and only when membership
        // or at least one user's properties changed.
        for (UserModel um : notifyTheseUsers) {
            um.notifyUpdate();
        }

        if (listChanging || !notifyTheseUsers.isEmpty()) {
            log();
            notifyUpdate();
        }
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * Applies the same filter as getFriends and returns true as soon as one of those users is
     * offered.
     */
    public boolean hasOffered() {
        synchronized (users) {
            for (UserModel u : users.values()) {
                final boolean inviter = u.isInvited() && u.isFriendshipInitiator();
                if (!u.isSelf() && (u.getUserId() != 1) && !inviter) {
                    if (u.isOffered()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the own user, the map size and each model at config level.
     */
    public void log() {
        final String cls = getClass().getSimpleName();

        log.config(cls + ".myUser=" + myUser);
        log.config(cls + ".users=" + users.size());
        for (UserModel u : users.values()) {
            log.config("  " + u);
        }
    }

}
