package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * An action to instruct MainWindow to redirect to the FriendPanel.
 *
 */
public class ShowFriendsAction extends AbstractAction {
    /**
     * Null means no friend is selected; it is boxed so the no-argument constructor can leave it
     * unset.
     */
    private final Integer userId;

    /**
     * When instantiating this action, the FriendPanel will be shown and no
     * specific friend will be selected.
     */
    public ShowFriendsAction() {
        userId = null;
    }

    /**
     * When instantiating this action, the FriendPanel will be shown with the given
     * userId selected.
     */
    public ShowFriendsAction(final int userId) {
        this.userId = userId;
    }

    /**
     * Returns null when the action was created without a userId.
     */
    public Integer getUserId() {
        return this.userId;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(FriendPanel.class, this);
    }
}
