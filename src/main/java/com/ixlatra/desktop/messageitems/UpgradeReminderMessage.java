/*
 * Shows an upgrade reminder, with no alert behind it. The title comes from a fixed key. The body
 * template gets the free and plus product names as its two arguments, and getMessageId returns the
 * same id as SuggestUpgradeMessage.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;

import org.eclipse.swt.widgets.Composite;

public class UpgradeReminderMessage extends MessageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public UpgradeReminderMessage(Composite parent) {
        super(parent, 64, null);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("Backup.UpgradeReminder.title");
    }

    @Override
    public String generateBody() {
        // Product names are resolved first so the template gets localized names as its arguments,
        // free then plus.
        final String free = CPText.getString("Product.B42_FREE");
        final String plus = CPText.getString("Product.B42_PLUS");
        return CPText.getString("Backup.UpgradeReminder.message", free, plus);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public String getMessageId() {
        // Uses SuggestUpgradeMessage's class name, not this class's, so both classes report the
        // same message id.
        return SuggestUpgradeMessage.class.getName();
    }

}
