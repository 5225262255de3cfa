/*
 * Runs the service's peer network on top of the base peer agent controller. start brings up the
 * local peer, registers a connection discovery agent, connects the social network's computers and
 * subscribes to social model changes, then registers the system checks and starts SystemWatcher;
 * stop undoes all of this before stopping the base. While it runs, modelUpdated keeps the peer
 * group in step with the model, and the CPC methods add, connect, redirect and remove the
 * authority's peer. startUp wires each new session's messages, and onJoined sends our version to
 * each peer that joins.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCSlaveVersionMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsRequestMessage;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.ixlatra.common.net.ConnectionDiscoveryStatusEvent;
import com.ixlatra.common.peer.PeerAgentController;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.CPCAlertCheck;
import com.ixlatra.service.backup.SystemSleepCheck;
import com.ixlatra.service.model.Model;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service's peer agent. It starts the local peer on the configured location, adds the authority (CPC) and the
 * known computers to the peer group, routes authority messages to CPCReceiver, checks versions with every peer that
 * joins, and keeps the CPC connection alive through the system checks it registers with SystemWatcher.
 */
public class PeerController extends PeerAgentController implements ConnectionDiscoveryClient.IConnectionTestProvider,
        Model.IModelObserver {
    private static final Logger log = Logger.getLogger(PeerController.class.getName());

    /** Default time connectCPC(boolean) waits for a validated CPC connection. */
    private static final long CPC_CONNECT_WAIT = 30000L;

    private final CPService service;
    private final CPCReceiver cpcReceiver;
    /**
     * Records each check this controller registered, so stop removes only these from the shared
     * SystemWatcher.
     */
    private final List<ISystemCheck> systemChecks = new ArrayList<ISystemCheck>();
    /**
     * Created in start and set to null in stop. The getter, the wakeup and stop all allow for null
     * while the controller is not running.
     */
    private ConnectionDiscoveryClient connectionDiscoveryClient;

    public PeerController(CPService app, MessageProvider provider) {
        super(app, provider);
        this.service = app;
        // A single receiver serves every session; startUp wraps it in a new proxy for each
        // session.
        this.cpcReceiver = new CPCReceiver(app);
    }

    /**
     * Starts the peer network: the local peer (listening when backups are accepted), the authority and known
     * computers, connection discovery and the system checks.
     */
    @Override
    public void start() throws PeerException {
        // The base start runs before peer.getPeerGroup() is used below.
        super.start();

        final ServiceConfig config = service.getConfig();
        // If this setting is null, the peer group keeps its own attempt limit.
        final Integer maxAttempts = config.servicePeer.maxConnectAttempts.getValue();
        if (maxAttempts != null) {
            peer.getPeerGroup().setMaxAttempts(maxAttempts.intValue());
        }

        connectionDiscoveryClient = new ConnectionDiscoveryClient(peer, this);
        // A duplicate registration is only logged, so start goes on to connect peers and register
        // the checks.
        try {
            peer.addAgent(connectionDiscoveryClient);
        } catch (AgentExistsException e) {
            log.log(Level.WARNING, "Connection discovery agent already registered. " + e, e);
        }

        addComputerPeers();
        // After this subscription, later social network changes reach modelUpdated, which drops
        // stale peers and connects new ones.
        service.getModel().getSocial().addObserver(this);

        addSystemCheck(new CPCConnectCheck(service));
        addSystemCheck(new CPCSafetyConnectCheck(service));
        addSystemCheck(new ReauthorizeCheck(service));
        addSystemCheck(new CPCAlertCheck(service));
        addSystemCheck(new SystemSleepCheck(service));
        // The auto-register retry check is added only when Authorizer reports auto registration.
        if (Authorizer.isAutoRegister()) {
            addSystemCheck(new CPCAutoRegisterRetry(service));
        }
        SystemWatcher.start();

        log.info("PeerController started. location=" + service.getListenLocation());
    }

    @Override
    public void stop() {
        // Unsubscribes first, so a model change during shutdown cannot trigger addComputerPeers on
        // a peer group that is being torn down.
        service.getModel().getSocial().removeObserver(this);
        for (ISystemCheck check : systemChecks) {
            SystemWatcher.removeSystemCheck(check);
        }
        // Cleared so that the list only holds checks that are currently registered with
        // SystemWatcher.
        systemChecks.clear();
        if (connectionDiscoveryClient != null) {
            connectionDiscoveryClient.stop();
            connectionDiscoveryClient = null;
        }
        super.stop();
    }

    private void addSystemCheck(ISystemCheck check) {
        systemChecks.add(check);
        SystemWatcher.addSystemCheck(check);
    }

    /**
     * The social network changed: the peers of computers no longer in it leave the peer group, its computers are
     * added.
     */
    public void modelUpdated(Model model) {
        // Before start the peer is null and changes are ignored; start connects the computers
        // itself when it runs.
        if (peer != null) {
            for (RemotePeer p : peer.getPeerGroup().getPeers()) {
                // A peer is disconnected and removed when the service no longer resolves its guid
                // to a computer, so computers that were dropped from the network lose their
                // connection.
                if (service.getComputer(p.getGuid()) == null) {
                    peer.getPeerGroup().removeAndDisconnectPeer(p.getGuid());
                }
            }
            // The authority is skipped there when it is already in the group, so its live
            // connection is not disturbed.
            addComputerPeers();
        }
    }

    /**
     * Connects every computer of the social network but this one, and keeps it connected (the authority only when
     * it is not yet in the peer group).
     */
    private void addComputerPeers() {
        final long myGuid = service.getGuid();
        for (Computer c : service.getModel().getSocial().getComputers()) {
            // Skips this computer, matched by guid or by the self flag, any computer without an
            // address, and an authority that is already in the peer group. For example, with self,
            // a grouped authority and two friends that have addresses, only the two friends get
            // connectPeer.
            if (c.getGuid() == myGuid || c.isSelf() || !LangUtils.hasValue(c.getAddress())
                    || (c.isCpc() && peer.getPeerGroup().contains(c.getGuid()))) {
                continue;
            }
            // Each computer's location and its public location are both handed to the peer group.
            peer.getPeerGroup().connectPeer(toPeerLocation(c), c.getPublicLocation());
        }
    }

    private static PeerLocation toPeerLocation(Computer c) {
        return c.getLocation();
    }

    /**
     * Removes every peer but the authority and marks the authority session logged out.
     */
    public void deauthorize() {
        if (peer == null) {
            return;
        }
        final Computer cpc = service.getCPC();
        // If no authority is known, cpcGuid is -1 and every peer whose guid differs from it is
        // removed.
        final long cpcGuid = cpc != null ? cpc.getGuid() : -1;
        for (RemotePeer p : peer.getPeerGroup().getPeers()) {
            if (p.getGuid() != cpcGuid) {
                peer.getPeerGroup().removeAndDisconnectPeer(p.getGuid());
            }
        }
        // The authority peer stays connected but its session is marked logged out. isCPCLoggedIn
        // then returns false, so sendCPCStoreConfig and sendCPCGetConfig stop sending until the
        // flag is set again.
        final RemotePeer cpcPeer = getCPC();
        if (cpcPeer != null && cpcPeer.getSession() != null) {
            cpcPeer.getSession().put(SessionKeys.LOGGED_IN, false);
        }
    }

    // ////////////////////////////////////////////
    // CPC
    // ////////////////////////////////////////////

    /**
     * The authority's remote peer, null before start or when no authority is known.
     */
    public RemotePeer getCPC() {
        final Computer cpc = service.getCPC();
        if (cpc == null || peer == null) {
            return null;
        }
        // Looks the peer up by the model authority's guid, so it also returns null when the
        // authority is known but not yet in the peer group.
        return peer.getPeerGroup().getPeer(cpc.getGuid());
    }

    public RemotePeer connectCPC(boolean evenIfDeauthorized) {
        return connectCPC(evenIfDeauthorized, CPC_CONNECT_WAIT);
    }

    /**
     * Connects to the authority and waits up to waitTime for the version check to pass.
     *
     * @return the authority's peer when connected and valid, else null
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized, long waitTime) {
        // Unless evenIfDeauthorized is set, an unauthorized model never touches the peer group;
        // redirectCPC and resetAuthorityAddress pass true, so they reconnect either way.
        if (!evenIfDeauthorized && !service.getModel().isAuthorized()) {
            log.fine("Not connecting to CPC, not authorized.");
            return null;
        }
        final Computer cpc = service.getCPC();
        if (cpc == null || peer == null || !LangUtils.hasValue(cpc.getAddress())) {
            log.info("Unable to connect to CPC, unknown CPC or peer not started. cpc=" + cpc);
            return null;
        }
        // An authority that is not yet in the group is first added with its location, plus its
        // public location when it has one.
        RemotePeer remote = peer.getPeerGroup().getPeer(cpc.getGuid());
        if (remote == null) {
            remote = peer.getPeerGroup().addPeer(toPeerLocation(cpc));
            if (cpc.getPublicLocation() != null) {
                remote.setPublicLocation(cpc.getPublicLocation());
            }
        }
        // If the authority is already connected, it is returned at once without waiting.
        if (isConnected(cpc.getGuid())) {
            return remote;
        }
        // connect is given the guid and waitTime; when it returns false the caller gets null.
        final boolean connected = connect(cpc.getGuid(), waitTime, false);
        return connected ? remote : null;
    }

    public void disconnectAndRemoveCPC() {
        final Computer cpc = service.getCPC();
        if (cpc != null && peer != null) {
            log.info("Disconnect and remove CPC " + cpc.getGuid());
            // Only the peer is dropped and the model's authority computer stays, so a later
            // connectCPC can add the peer again.
            peer.getPeerGroup().removeAndDisconnectPeer(cpc.getGuid());
        }
    }

    /**
     * The authority asked to be reached at another address: the model's authority computer gets it and is
     * reconnected there.
     */
    public void redirectCPC(String address) {
        final Computer cpc = service.getCPC();
        if (cpc == null) {
            return;
        }
        log.info("REDIRECT CPC from " + cpc.getFullAddress() + " to " + address);
        // Order matters: the old peer is removed while it still has the old address, the new
        // address is saved with the model, and then connectCPC, with evenIfDeauthorized true and a
        // wait time of 0, adds a new peer at that address.
        disconnectAndRemoveCPC();
        cpc.setAddress(address);
        service.getModel().save();
        connectCPC(true, 0);
    }

    /**
     * Puts the configured authority address back on the authority computer and reconnects.
     */
    public void resetAuthorityAddress() {
        final Computer cpc = service.getCPC();
        final AuthorityLocation authority = service.getConfig().servicePeer.authority.getValue();
        if (cpc == null || authority == null || !LangUtils.hasValue(authority.getAddress())) {
            log.info("Unable to reset authority address. cpc=" + cpc + ", authority=" + authority);
            return;
        }
        log.info("RESET authority address of " + cpc + " to " + authority);
        disconnectAndRemoveCPC();
        cpc.setAddress(authority.getFullAddress());
        // The public address is set here even when the secondary address has no value.
        cpc.setPublicAddress(authority.getSecondaryAddress());
        service.getModel().save();
        connectCPC(true, 0);
    }

    public boolean isCPCLoggedIn() {
        final RemotePeer cpc = getCPC();
        if (cpc != null && cpc.isConnected() && cpc.getSession() != null) {
            // A missing LOGGED_IN entry counts as logged out; the peer must also be connected and
            // have a session.
            final Boolean loggedIn = (Boolean) cpc.getSession().get(SessionKeys.LOGGED_IN);
            return loggedIn != null && loggedIn.booleanValue();
        }
        return false;
    }

    /**
     * Stores our config at the authority; its answer (CPCConfigResponseMessage) goes to CPCReceiver.
     */
    public void sendCPCStoreConfig() {
        if (!isCPCLoggedIn()) {
            log.fine("Not logged in to CPC, config not stored.");
            return;
        }
        try {
            final ServiceConfig config = service.getConfig();
            // The config date travels with the XML. Any failure while building or sending the
            // message is logged, not thrown.
            sendRequest(getCPC(), new CPCStoreConfigMessage(config.configDate.getValue(), config.toXmlString()));
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to send config to CPC. " + e, e);
        }
    }

    /**
     * Asks the authority for our config; context TRUE stores it back once applied.
     */
    public void sendCPCGetConfig(Boolean context) {
        if (!isCPCLoggedIn()) {
            log.fine("Not logged in to CPC, config not requested.");
            return;
        }
        // The context is passed with the request so CPCReceiver can act on it when the answer
        // comes back.
        sendRequest(getCPC(), new CPCGetConfigMessage(), context);
    }

    public void sendCPCAlert(IAlert alert) {
        final RemotePeer cpc = getCPC();
        if (cpc != null) {
            // Unlike the config requests, an alert is sent whenever the authority peer exists,
            // whether or not it is logged in.
            sendMessage(cpc, new CPCAlertMessage(alert));
        }
    }

    /**
     * A social network counts as valid only when some computer has the self flag, some computer
     * has the cpc flag, and the user collection has elements. For example, a message with the
     * authority and friends but no self computer is rejected.
     */
    public static boolean validateSocialNetwork(CPCSocialNetworkChangedMessage msg) {
        if (msg == null) {
            log.warning("INVALID social network, none given.");
            return false;
        }
        final Collection<Computer> computers = msg.getComputers();
        boolean self = false;
        boolean cpc = false;
        if (computers != null) {
            for (Computer c : computers) {
                // With |= each flag stays true once any computer sets it, so the order of the
                // computers does not matter.
                self |= c.isSelf();
                cpc |= c.isCpc();
            }
        }
        final boolean valid = self && cpc && LangUtils.hasElements(msg.getUsers());
        if (!valid) {
            log.warning("INVALID social network, self=" + self + ", cpc=" + cpc + ", msg=" + msg);
        }
        return valid;
    }

    // ////////////////////////////////////////////
    // Connection discovery
    // ////////////////////////////////////////////

    public ConnectionDiscoveryClient getConnectionDiscoveryClient() {
        return connectionDiscoveryClient;
    }

    public void wakeupConnectionDiscovery() {
        if (connectionDiscoveryClient != null) {
            connectionDiscoveryClient.start();
        }
    }

    public boolean isPortMappingEnabled() {
        // Unboxes the setting directly, so this expects portMappingEnabled to have a value.
        return service.getConfig().servicePeer.portMappingEnabled.getValue().booleanValue();
    }

    public RemotePeer getServerRemotePeer() {
        // Connection discovery uses the authority peer as its server peer; this is null when no
        // authority is known or the peer is not started.
        return getCPC();
    }

    public void handleEvent(ConnectionDiscoveryStatusEvent event) {
        service.getUI().sendConnectionDiscoveryStatus(event.getStatus());
    }

    // ////////////////////////////////////////////
    // Peer agent
    // ////////////////////////////////////////////

    public Computer getComputer(RemotePeer remotePeer) {
        // Returns null for a null peer; otherwise the service resolves the peer's guid to a
        // computer.
        return remotePeer != null ? service.getComputer(remotePeer.getGuid()) : null;
    }

    /**
     * Every new session gets this controller for keep-alives and versions, and CPCReceiver for what the authority
     * sends.
     */
    @Override
    public void startUp(Session session) throws AgentStartUpException {
        try {
            // One proxy over this controller takes keep-alives and versions. Any Throwable while
            // wiring is rethrown as an AgentStartUpException with its cause kept.
            final MessageReceiverProxy proxy = new MessageReceiverProxy(this);
            session.setMessageReceiver(proxy, KeepAliveMessage.class);
            session.setMessageReceiver(proxy, VersionMessage.class);

            final MessageReceiverProxy cpcProxy = new MessageReceiverProxy(cpcReceiver);
            // CPCReceiver handles every ICPCSourceMessage and the two CPS path requests.
            session.setMessageReceiver(cpcProxy, ICPCSourceMessage.class);
            session.setMessageReceiver(cpcProxy, CPSGetRootPathsRequestMessage.class);
            session.setMessageReceiver(cpcProxy, CPSGetChildrenPathsRequestMessage.class);
        } catch (Throwable e) {
            throw new AgentStartUpException(getClass() + " unable to receive peer messages!", e);
        }
    }

    /**
     * A joined peer gets our version: the authority a CPCVersionMessage2 with our computer properties, a storage
     * server a CPCSlaveVersionMessage with our login key, anyone else a VersionMessage.
     */
    @Override
    protected void onJoined(RemotePeer remotePeer) {
        // Peers that the service cannot resolve to a computer fall through to the plain
        // VersionMessage branch.
        final Computer computer = getComputer(remotePeer);
        if (computer != null && computer.isCpc()) {
            final CPCVersionMessage2 msg = new CPCVersionMessage2(CPVersion.getVersion());
            final Properties props = new Properties();
            service.addComputerProperties(props);
            for (String name : props.stringPropertyNames()) {
                msg.setProperty(name, props.getProperty(name));
            }
            // minimumVersion is set after the computer properties, so it overrides any property
            // with the same name.
            msg.setProperty("minimumVersion", "" + CPVersion.getMinimumVersion());
            log.fine("Sending " + msg + " to CPC " + remotePeer);
            sendMessage(remotePeer, msg);
        } else if (computer != null && computer.isSlaveServer()) {
            final Computer cpc = service.getCPC();
            // Our login key goes to the storage server with the authority's guid, or 0 when no
            // authority is known.
            final CPCSlaveVersionMessage msg = new CPCSlaveVersionMessage(CPVersion.getVersion(),
                    CPVersion.getMinimumVersion(), service.getModel().getLoginKey(), cpc != null ? cpc.getGuid() : 0,
                    true);
            final Properties props = new Properties();
            service.addComputerProperties(props);
            for (String name : props.stringPropertyNames()) {
                msg.setProperty(name, props.getProperty(name));
            }
            // Sent as a request, unlike the messages in the other two branches.
            sendRequest(remotePeer, msg);
        } else {
            sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
        }
    }

    @Override
    public void receiveMessage(KeepAliveMessage message) {
        // receiving it is enough to keep the connection active
    }

    /**
     * Version of a peer that is not the authority. A valid one is reported connected and backup is told; an
     * invalid one is reported disconnected with its reason.
     */
    @Override
    public void receiveMessage(VersionMessage message) {
        final RemotePeer remotePeer = getRemotePeer(message);
        if (remotePeer == null) {
            log.warning("VersionMessage without a remote peer. " + message);
            return;
        }
        final long guid = remotePeer.getGuid();
        // When checkVersions passes, the UI is told first, then the backup controller receives the
        // peer's session, and then its connector is woken, in that order.
        final boolean valid = checkVersions(guid, message);
        if (valid) {
            service.getUI().sendComputerConnected(guid);
            service.getBackupController().peerConnected(guid, message.getSession());
            service.getBackupController().wakeupConnector();
        } else {
            // The reason reported to the UI is the base's disconnected code for this guid.
            final IComputer.DisconnectedCode dcode = getDisconnectedCode(guid);
            log.info("Version check failed with guid=" + guid + ", code=" + dcode);
            service.getUI().sendComputerDisconnected(guid, dcode, 0);
        }
    }

    @Override
    public void handleEvent(DisconnectedEvent event) {
        // The base handles the event first. The UI is told only when the event names a peer and a
        // UI is present.
        super.handleEvent(event);
        final RemotePeer remotePeer = event.getTargetPeer();
        if (remotePeer != null && service.getUI() != null) {
            service.getUI().sendComputerDisconnected(remotePeer.getGuid(), getDisconnectedCode(remotePeer.getGuid()), 0);
        }
    }
}
