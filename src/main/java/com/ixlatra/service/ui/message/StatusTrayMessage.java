package com.ixlatra.service.ui.message;

import com.ixlatra.service.CPText;
import com.renrilin.messaging.message.TokenMessage;

/**
 * Tray status message whose token array holds four strings in a fixed order: license flag,
 * updating flag, tag and application name.
 */
public class StatusTrayMessage extends TokenMessage implements ITrayMessage {
    private static final long serialVersionUID = -8985602035008727761L;

    public StatusTrayMessage(boolean hasLicense, boolean updating, String tag) {
        // The flags go in as "true" or "false" strings, so readers must parse them; the
        // application name is read when the message is built.
        super(new Object[] {
            new Boolean(hasLicense).toString(),
            new Boolean(updating).toString(),
            tag,
            CPText.getAppName()
        } );
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
