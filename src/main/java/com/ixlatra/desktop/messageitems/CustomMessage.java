/*
 * Closable message item for a CustomAlert. Title and body come straight from the alert, and when a
 * sender is known the body is formatted with it.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A message someone sent, shown with its own title and text and the sender's name.
 */
public class CustomMessage extends MessageItem {

    public CustomMessage(final Composite parent, final CustomAlert alert) {
        super(parent, SWT.CLOSE, alert);
    }

    private CustomAlert getAlert() {
        // The constructor accepts only a CustomAlert, so this cast holds as long as the alert
        // field is not replaced.
        return (CustomAlert) alert;
    }

    @Override
    public String generateTitle() {
        return getAlert().getTitle();
    }

    @Override
    public String generateBody() {
        final String sender = getAlert().getSender();
        if (LangUtils.hasValue(sender)) {
            // Arguments are the message first, then the sender; with a null or empty sender the
            // message is shown as it is.
            return CPText.getString("alert.custom.message", getAlert().getMessage(), sender);
        }
        return getAlert().getMessage();
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
