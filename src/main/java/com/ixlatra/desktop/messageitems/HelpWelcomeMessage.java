/*
 * Shows the welcome help alert in the welcome style. It chooses between the standard and the
 * channel-partner text keys and fills them with button captions, the CPC display name and the
 * application name.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.backup.BackupFilesPortlet;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;

public class HelpWelcomeMessage extends MessageItem {

    /**
     * MessageItemFactory sets this from AppModel.isProClient().
     */
    private final boolean channelPartner;

    public HelpWelcomeMessage(final Composite parent, final HelpWelcomeAlert alert, final boolean channelPartner) {
        super(parent, 64, alert);
        this.channelPartner = channelPartner;
    }

    @Override
    public String generateBody() {
        final String startBackupButtonName = CPText.getString("button.startBackup");
        // Reads the singleton SocialNetworkModel, so that model must already hold a CPC when the
        // body is built.
        final String cpc = SocialNetworkModel.getInstance().getCpc().getDisplayName();
        final String changeButtonText = CPText.getString(BackupFilesPortlet.ID + ".changeButton");
        // true gives "alert.helpWelcome.channelPartner.message" and false gives
        // "alert.helpWelcome.message"; the title key follows the same rule.
        final String name = MessageFormat.format("alert.helpWelcome{0}.message", (this.channelPartner ? ".channelPartner" : ""));
        final String message = CPText.getString(name, startBackupButtonName, cpc, changeButtonText);
        return message;
    }

    @Override
    public String generateTitle() {
        final String name = MessageFormat.format("alert.helpWelcome{0}.title", (this.channelPartner ? ".channelPartner" : ""));
        final String appName = CPText.getAppName();
        final String title = CPText.getString(name, appName);
        return title;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.WELCOME_STYLE;
    }

}
