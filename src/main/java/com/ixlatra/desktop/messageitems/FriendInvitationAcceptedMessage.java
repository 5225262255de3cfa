/*
 * Shows a friend-invitation-accepted alert as a message item. The alert's history-message value is
 * the prefix of both text keys, and the friend passed in supplies the display name in the body.
 * MessageItemFactory builds this item only after finding the user in the app model. The main
 * method renders one item from a sample social model in a plain shell.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;
import java.util.Properties;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class FriendInvitationAcceptedMessage extends MessageItem implements Serializable {

    private static final long serialVersionUID = 8844014889565259987L;

    /**
     * Must be non-null, because generateBody dereferences it.
     */
    private final User friend;

    public FriendInvitationAcceptedMessage(final Composite parent, final FriendInvitationAcceptedAlert alert, final User friend) {
        super(parent, 64, alert);
        this.friend = friend;
    }

    @Override
    public String generateBody() {
        // For a history message "x", the key is "x.message", with the friend's display name as its
        // argument.
        String message = CPText.getString(this.alert.getHistoryMessage() + ".message", this.friend.getDisplayName());
        return message;
    }

    @Override
    public String generateTitle() {
        // Uses the same prefix with ".title"; no argument is passed.
        final String title = CPText.getString(this.alert.getHistoryMessage() + ".title");
        return title;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    public static void main(final String[] args) {
        final Display display = new Display();
        // Fonts are loaded with empty properties before any widget reads CPFont.
        CPFont.loadFonts(display, new Properties());

        final Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(0);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        final SocialNetworkModel social = SocialNetworkModel.Test.buildSample();

        final FriendInvitationAcceptedAlert alert = new FriendInvitationAcceptedAlert(social.getMyUser().getUserId(), social
                .getMyUser().getDisplayName());
        MessageItem mi = new FriendInvitationAcceptedMessage(shell, alert, social.getMyUser().getUserObject());
        // create() is called before the layout data is set, the same order the factory uses.
        mi.create();
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        shell.setSize(600, 200);
        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
