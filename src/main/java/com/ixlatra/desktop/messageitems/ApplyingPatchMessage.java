/*
 * Shows the applying-patch alert as a message item whose title and body come from fixed CPText
 * keys, in the default style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;

public class ApplyingPatchMessage extends MessageItem {

    public ApplyingPatchMessage(final Composite parent, final ApplyingPatchAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateTitle() {
        final String title = CPText.getString("alert.applyingPatch.title");
        return title;
    }

    @Override
    public String generateBody() {
        // Formatting with no arguments still applies MessageFormat's quote rules, so a doubled
        // single quote in the resource comes out as one, and any {n} placeholder is left as
        // written.
        final String message = MessageFormat.format(CPText.getString("alert.applyingPatch.message"), new Object[0]);
        return message;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
