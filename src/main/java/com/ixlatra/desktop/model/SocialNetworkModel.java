/*
 * Joins the user list and computer list models into one social-network model. It observes both
 * child lists and re-broadcasts any change from either to its own observers; Model.invoke reaches
 * it through the handleModelUpdate overload matching each child's class. It also derives each
 * user's connected time from that user's connected computers. A nested Test class builds a sample
 * instance filled with users and computers.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.desktop.interfaces.IModelObserver;

import java.util.List;

public class SocialNetworkModel extends Model implements IModelObserver {

    private final ComputerListModel computerListModel;
    private final UserListModel userListModel;

    /**
     * The last constructed instance, assigned only after the child models are wired.
     */
    private static SocialNetworkModel self;

    public static SocialNetworkModel getInstance() {
        assert (self != null) : "Unable to get SocialNetworkModel, instance not created yet.";
        return self;
    }

    public SocialNetworkModel() {
        super();
        computerListModel = new ComputerListModel();
        userListModel = new UserListModel();
        // Registered inside the constructor, so every later update to either list reaches this
        // model.
        userListModel.addObserver(this);
        computerListModel.addObserver(this);
        self = this;
    }

    public UserModel getMyUser() {
        return userListModel.getMyUser();
    }

    public UserListModel getUsers() {
        return userListModel;
    }

    public ComputerModel getMyComputer() {
        return computerListModel.getMyComputer();
    }

    public ComputerListModel getComputers() {
        return computerListModel;
    }

    public ComputerModel getCpc() {
        return getComputers().getCpc();
    }

    public List<ComputerModel> getUserComputers(int userId) {
        return computerListModel.getUserComputers(userId);
    }

    // -------------------------
    // IModelObserver Interface
    // -------------------------

    public void handleModelUpdate(ComputerListModel model) {
        /*
         * If a child model (computerListModel) has changed then we should notify our "observers"
         * that we have also changed.
         */
        notifyUpdate();
    }

    /**
     * Same pattern as for the computer list: a user-list change is passed on to this model's
     * observers.
     */
    public void handleModelUpdate(UserListModel model) {
        notifyUpdate();
    }

    // --------------------------
    // Internal Classes, Methods
    // --------------------------

    public static class Test {
        /**
         * Builds a sample with four users, the first set as the local user, and five computers;
         * creating it also replaces the instance that getInstance returns.
         */
        public static SocialNetworkModel buildSample() {
            SocialNetworkModel social = new SocialNetworkModel();
            User alice = new User();
            alice.setUserId(2);
            alice.setFirstName("Alice");
            alice.setUsername("alice@acme.example");
            alice.setOrgName("Acme");
            alice.setOffered(true);

            User bob = new User();
            bob.setUserId(3);
            bob.setFirstName("Bob");
            bob.setUsername("bob@acme.example");
            bob.setOrgName("Acme");
            bob.setOffered(true);

            User carol = new User();
            carol.setUserId(4);
            carol.setFirstName("Carol");
            carol.setUsername("carol@acme.example");
            carol.setOrgName("Acme");

            User cpc = new User();
            cpc.setUserId(1);
            cpc.setFirstName("Backup Server");
            cpc.setUsername("cpc@acme.example");
            cpc.setOrgName("Acme");
            cpc.setOffered(true);

            social.getUsers().setMyUser(alice);
            // The first argument is the id of the local user, followed by all users including that
            // one.
            social.getUsers().setUsers(alice.getUserId(), alice, bob, carol, cpc);

            social.getComputers().setComputers(
                    new Computer(1L, "Laptop", alice.getUserId(), true, false, true, false, false, true), new Computer(2L, "Desktop",
                            alice.getUserId(), false, false, true, false, true, true), new Computer(3L, "Desktop", bob.getUserId(), false,
                            false, false, false, true, true), new Computer(4L, "Desktop", carol.getUserId(), false, false, false, true, false,
                            true), new Computer(42L, cpc.getDisplayName(), cpc.getUserId(), false, true, false, true, false, true));
            return social;

        }
    }

    /**
     * Determine if the user id is the same as the CPC user's id.
     */
    public boolean isCpcUser(int userId) {
        ComputerModel cpc = computerListModel.getCpc();
        // Without a CPC computer, no user id counts as the CPC user.
        if (cpc != null) {
            return userId == cpc.getUserId();
        } else {
            return false;
        }
    }

    public void notifyUserConnected(int userId) {
        // get oldest connection time of this user
        long oldest = Long.MAX_VALUE;
        List<ComputerModel> userComputers = getUserComputers(userId);
        for (ComputerModel c : userComputers) {
            // Only connected computers count: one connected at 5000, one at 3000 and one
            // disconnected give 3000.
            if (c.isConnected() && c.getConnectedTimeInMillis() < oldest) {
                oldest = c.getConnectedTimeInMillis();
            }
        }
        if (oldest == Long.MAX_VALUE) {
            // With no connected computer the marker is still in place, and it becomes 0 for the
            // user.
            oldest = 0;
        }

        UserModel u = getUsers().getUser(userId);
        // Unknown user ids are ignored.
        if (u != null) {
            u.setConnectedTimeInMillis(oldest);
            u.notifyConnectedUpdate();
        }
    }

    public void notifyAllUserConnected() {
        List<UserModel> users = getUsers().getUserModelsClone();
        for (UserModel u : users) {
            notifyUserConnected(u.getUserId());
        }
    }

    public boolean isEmpty() {
        // Empty when either list is empty, so both must have content.
        return userListModel.isEmpty() || computerListModel.isEmpty();
    }

    public void log() {
        userListModel.log();
        computerListModel.log();
    }
}
