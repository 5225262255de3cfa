/*
 * Presents a failed-patch alert as a desktop message item, supplying its localized title, body and
 * style through overrides of MessageItem.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;

public class PatchFailedMessage extends MessageItem {

    public PatchFailedMessage(Composite parent, PatchFailedAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateTitle() {
        // Title and body both come from CPText key lookups, and neither reads anything from the
        // alert, which is only handed to the superclass.
        return CPText.getString("alert.patchFailed.title");
    }

    @Override
    public String generateBody() {
        // Even with no arguments, the text still goes through MessageFormat, so doubled single
        // quotes show as one.
        return MessageFormat.format(CPText.getString("alert.patchFailed.message"), new Object[0]);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        // Returns the shared default style constant.
        return IMessageStyle.DEFAULT_STYLE;
    }

}
