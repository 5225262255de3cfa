/*
 * Shows a message suggesting an upgrade, with no alert behind it. The title comes from a fixed
 * key. The body template gets the free and plus product names as its two arguments, and the
 * message id is this class's name.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;

import org.eclipse.swt.widgets.Composite;

public class SuggestUpgradeMessage extends MessageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public SuggestUpgradeMessage(Composite parent) {
        super(parent, 64, null);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("Backup.SuggestUpgrade.title");
    }

    @Override
    public String generateBody() {
        // Both product names are looked up first, so the template receives localized names in
        // free-then-plus order.
        final String free = CPText.getString("Product.B42_FREE");
        final String plus = CPText.getString("Product.B42_PLUS");
        return CPText.getString("Backup.SuggestUpgrade.message", free, plus);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public String getMessageId() {
        return SuggestUpgradeMessage.class.getName();
    }

}
