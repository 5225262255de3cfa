/*
 * Base for peer controllers: it holds the backup app and the local peer, which subclasses create
 * in start and release in stop. SessionKeys names the session attributes the controllers share.
 */
package com.ixlatra.common.peer;

import com.ixlatra.common.IBackupApp;
import com.renrilin.peer.Peer;
import com.renrilin.peer.exception.PeerException;

public abstract class PeerAppController {
    /** The local peer this controller manages **/
    protected Peer peer;

    protected final IBackupApp app;

    /**
     * Each key is prefixed with this interface's fully qualified name, which keeps it apart from
     * session attributes such as the plain "REMOTE_PEER" key.
     */
    public interface SessionKeys {
        public static final String VALID = SessionKeys.class.getName() + ".VALID";
        public static final String VERSION = SessionKeys.class.getName() + ".VERSION";
        public static final String REQUEST = SessionKeys.class.getName() + ".REQUEST";
        public static final String LOGGED_IN = SessionKeys.class.getName() + ".LOGGED_IN";
        public static final String AUTO_REGISTER = SessionKeys.class.getName() + ".AUTO_REGISTER";
        public static final String AUTHORIZED = SessionKeys.class.getName() + ".AUTHORIZED";
    }

    protected PeerAppController(IBackupApp app) {
        this.app = app;
    }

    public abstract void start() throws PeerException;

    public abstract void stop();

    public Peer getPeer() {
        return peer;
    }
}
