/*
 * Response with two flags for the client: the constructor sets both, fromObject copies them after
 * the base response fields, and toString adds them to the base text.
 */
package com.ixlatra.service.ui.message;

/**
 * Answer to a StatusQueryMessage: whether the service runs as a pro client and whether this is the
 * first start after the install.
 */
public class StatusResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3241189007916406969L;

    private boolean proClient;
    private boolean firstInstall;

    /**
     * With this constructor both flags stay false until fromObject fills them.
     */
    public StatusResponseMessage() {
    }

    public StatusResponseMessage(boolean proClient, boolean firstInstall) {
        this.proClient = proClient;
        this.firstInstall = firstInstall;
    }

    public boolean isProClient() {
        return proClient;
    }

    public boolean isFirstInstall() {
        return firstInstall;
    }

    @Override
    public void fromObject(Object o) {
        // Base response fields are copied first, then the two flags from the argument of the same
        // type.
        super.fromObject(o);
        final StatusResponseMessage msg = (StatusResponseMessage) o;
        this.proClient = msg.proClient;
        this.firstInstall = msg.firstInstall;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Gives, for example, the base text followed by [ proClient=true, firstInstall=false ].
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("proClient=").append(proClient);
        buffer.append(", firstInstall=").append(firstInstall);
        buffer.append(" ]");
        return buffer.toString();
    }
}
