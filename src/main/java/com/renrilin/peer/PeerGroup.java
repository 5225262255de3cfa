/*
 * Keeps the set of remote peers known to one local peer, keyed by peer guid, and drives their
 * connections with two background threads. ConnectWorker wakes every 15 s, or sooner when woken,
 * but starts passes at least 2 s apart. Each pass reconnects disconnected peers through
 * PeerConnector in host, public or traversal mode. NAT traversals go through an ordered queue, and
 * only one started from that queue runs at a time. ConnectedWorker sends keep-alives to connected
 * peers every 120 s and disconnects those with no session, a failed send or long silence; passive
 * peers stay in the map but are hidden from lookups.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PeerGroup
{

    private static final Logger log = Logger.getLogger(PeerGroup.class.getName());

    /**
     * Connect timing: an idle ConnectWorker runs a pass every 15 s and a wakeup runs one sooner,
     * but passes start at least 2 s after the previous one ended. ConnectedWorker checks connected
     * peers every 120 s.
     */
    private static final long CONNECT_INTERVAL = 15 * 1000; // 15 sec
    private static final long CONNECT_MIN_INTERVAL = 2 * 1000; // 2 sec
    private static final long CONNECTED_INTERVAL = 120 * 1000; // 120 sec

    /**
     * A single keep-alive instance is reused for every session send.
     */
    private static final IMessage KEEP_ALIVE_MESSAGE = new KeepAliveMessage();

    // Reference back to the Peer.
    private Peer owner;

    /**
     * Performs the actual listen, connect and NAT-traversal calls; shared by both workers and
     * closed in stop().
     */
    private final PeerConnector connector;
    /**
     * This group's own location; replaced by listen(PeerLocation), used by cancelListen(), and its
     * host flag selects INFO logging in manageConnectedRemotePeers().
     */
    private PeerLocation location;
    private final ConnectWorker connectWorker;
    private final ConnectedWorker connectedWorker;
    // PEERGUID -> RemotePeer
    private final Map<Long, RemotePeer> peers = new HashMap<>();
    // PeerGuid -> RemotePeer (preserve insertion order)
    private final LinkedHashMap<Long, RemotePeer> traverseQueue = new LinkedHashMap<>();
    /**
     * Peer whose NAT traversal was last started from the queue; while it still reports
     * isTraversing(), no other queued traversal is started.
     */
    private RemotePeer traversing;

    private final String name;
    private final IMessageProvider provider;
    /**
     * When false, connect passes only try peers still in state NEW; peers that have been tried
     * before are left alone.
     */
    private boolean reconnectPeers = true;
    private boolean randomRetryDelay = true;

    /**
     * Passed to RemotePeer.shouldConnect on every pass, which decides what the limit means,
     * including the default of zero.
     */
    private int maxAttempts;

    /**
     * Package-private; builds the connector and both workers but starts no thread, see start() and
     * connectPeer().
     */
    PeerGroup(String name, Peer owner, PeerLocation location, IMessageProvider provider) {
        this.name = name;
        this.provider = provider;
        this.owner = owner;
        connector = new PeerConnector(owner, provider);
        this.location = location;
        connectWorker = new ConnectWorker();
        connectedWorker = new ConnectedWorker();
    }

    boolean isRandomRetryDelay() {
        return randomRetryDelay;
    }

    public void setRandomRetryDelay(boolean randomRetryDelay) {
        this.randomRetryDelay = randomRetryDelay;
    }

    public void setMaxAttempts(int maxAttempts) {
        log.info(msg("maxAttempts=" + maxAttempts));
        this.maxAttempts = maxAttempts;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * Clears every peer's attempt count, then wakes both workers so peers that had run out of
     * attempts are tried on the next connect pass rather than after the 15 s wait.
     */
    public void resetConnectAttempts() {
        List<RemotePeer> peers = getPeers();
        for (RemotePeer remotePeer : peers) {
            remotePeer.resetConnectAttempts();
        }
        wakeup();
        connectedWorker.wakeup();
    }

    /**
     * Adds a peer or refreshes an existing one under the peers lock. Lookup goes through getPeer,
     * which hides passive entries, so a passive entry with the same id is replaced by a fresh
     * RemotePeer. With addOnly an existing peer is returned untouched; otherwise changed private
     * or public addresses are copied in and attempts reset. Example: peer 7 known at one port and
     * re-added at another gets its location replaced and its attempts reset, so the new address is
     * tried again.
     */
    private RemotePeer putPeer(PeerLocation location, ILocation publicLocation, boolean addOnly) {
        assert location != null : "location is null when putting a remote peer!";
        boolean added = false;
        RemotePeer remote = null;
        synchronized (peers) {
            remote = getPeer(location.getPeerId());
            if (remote == null) {
                added = true;
                remote = new RemotePeer(owner, location);
                remote.setPublicLocation(publicLocation);
                peers.put(new Long(location.getPeerId()), remote);
            }
            else if (!addOnly) {
                boolean locationChanged = remote.isAddressDifferent(location);
                if (locationChanged) {
                    remote.setLocation(location);
                }
                boolean pubLocationChanged = remote.isPublicAddressDifferent(publicLocation);
                if (pubLocationChanged) {
                    remote.setPublicLocation(publicLocation);
                }
                if (locationChanged || pubLocationChanged) {
                    // If the location for this peer changed then reset the attempts to try again.
                    remote.resetConnectAttempts();
                }
            }
        }
        // Logging is done after the lock is released.
        if (added) {
            log.fine(msg("RemotePeer added: " + remote));
        }
        else {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("RemotePeer updated: " + remote));
            }
        }
        return remote;
    }

    /**
     * Runs on ConnectedWorker: checks each connected peer in a snapshot of the map and counts how
     * many keepAlive() disconnected. Logs at INFO when this group's location is a host, otherwise
     * at FINER.
     */
    private final void manageConnectedRemotePeers() {
        List<RemotePeer> peers = getPeers();
        Level lvl = location.isHost() ? Level.INFO : Level.FINER;
        log.log(lvl, msg("Managing connected remote peers - total #peers=" + peers.size()));
        long start = System.currentTimeMillis();
        int numConnected = 0;
        int numFailedConnectedCheck = 0;
        for (RemotePeer remotePeer : peers) {
            if (remotePeer.isConnected()) {
                numConnected++;
                if (keepAlive(remotePeer)) {
                    numFailedConnectedCheck++;
                }
            }
        }
        long duration = System.currentTimeMillis() - start;
        log.log(
            lvl,
            msg("DONE Managing connected remote peers. numConnected=" + numConnected + ", numFailedConnectedCheck="
                + numFailedConnectedCheck + ", duration(ms)=" + duration));
    }

    /**
     * Attempts to send a keep alive. If that fails then it will just disconnect the remote peer. The sender will need
     * to retry or fail. $returns true if the attempt failed OR false otherwise
     */
    private final boolean keepAlive(RemotePeer remotePeer) {
        Session session = remotePeer.getSession();
        // A connected peer without an open session cannot be pinged, so it is disconnected at once
        // and counted as failed.
        if (session == null || session.isClosed()) {
            log.info(msg("RemotePeer is connected but there is no Session!!  Disconnecting. " + remotePeer + ", "
                + session));
            remotePeer.disconnect();
            return true;
        }

        // RemotePeer decides whether a keep-alive is due; the sent time is recorded only after a
        // successful send.
        boolean sendKeepAlive = remotePeer.shouldSendKeepAlive();
        if (sendKeepAlive) {
            if (log.isLoggable(Level.FINEST))
                log.finest(msg("Sending keep alive to " + remotePeer));
            try {
                session.sendMessage(KEEP_ALIVE_MESSAGE);
                remotePeer.setKeepAliveSentTime();
            }
            catch (MessageException e) {
                log.info(msg("Failed to send keep alive, disconnecting remote peer. " + remotePeer + ", " + session
                    + ", " + e));
                remotePeer.disconnect();
                return true;
            }
        }
        // We may not have sent a keep-alive, or we may have sent one without an exeption
        // BUT if we have not received a message in some time, then we need to assume
        // that the peer is gone so we can reconnect
        if (remotePeer.shouldDisconnectSilent()) {
            log.info(msg("Disconnecting inactive peer. " + remotePeer));
            remotePeer.disconnect();
            return true;
        }
        return false;
    }

    /**
     * One connect pass on ConnectWorker. Works from a snapshot, so the contains() check skips
     * peers removed or made passive since it was taken. A peer stalled connecting or traversing is
     * disconnected before the shouldConnect check. Peers in state NEW are tried whenever
     * shouldConnect allows; others only while reconnectPeers is set. The traversal queue is
     * serviced once at the end of each pass.
     */
    private final void connectRemotePeers() {
        List<RemotePeer> peers = getPeers();
        int numPeers = peers.size();
        log.finer(msg("Managing disconnected remote peers - #peers=" + numPeers));

        for (RemotePeer remotePeer : peers) {
            if (contains(remotePeer)) {

                if (remotePeer.shouldDisconnectStalled()) {
                    log.info(msg("Disconnecting RemotePeer that is stalled connecting or traversing. " + remotePeer));
                    remotePeer.disconnect();
                }

                if (remotePeer.shouldConnect(maxAttempts)) {
                    if (remotePeer.getState() == RemotePeer.State.NEW || reconnectPeers) {
                        connect(remotePeer);
                    }
                }
                // Runs for every contained peer, whether or not a connect was attempted this pass.
                remotePeer.getNATConnector().clearStoppedContinuations();
            }
        }
        manageTraversals();
        log.finer(msg("DONE Managing disconnected remote peers - #peers=" + numPeers));
    }

    /**
     * Starts one attempt by the peer's mode: HOST publishes a ConnectingEvent and connects to the
     * peer's address, PUBLIC connects to its public location, TRAVERSE only queues it for
     * manageTraversals(). Any exception, including the RuntimeException for an unknown mode,
     * disconnects the peer and records a failed attempt.
     */
    private final void connect(RemotePeer remotePeer) {
        try {
            // A NEW peer leaves NEW on its first attempt, so later passes treat it as a reconnect
            // that depends on reconnectPeers.
            if (remotePeer.getState() == RemotePeer.State.NEW) {
                remotePeer.setState(RemotePeer.State.DISCONNECTED);
            }
            RemotePeer.Mode mode = remotePeer.getMode();
            if (mode == RemotePeer.Mode.HOST) {
                owner.publish(new ConnectingEvent(remotePeer.getConnectAttempts(), owner, remotePeer));
                connector.connect(remotePeer, remotePeer.getConnectTimeout());
            }
            else if (mode == RemotePeer.Mode.PUBLIC) {
                ILocation publicLocation = remotePeer.getPublicLocation();
                log.finer(msg("Attempting PUBLIC connect to " + publicLocation.getFullAddress() + ", " + remotePeer));
                connector.connectAtLocation(remotePeer, publicLocation, remotePeer.getConnectTimeout());
            }
            else if (mode == RemotePeer.Mode.TRAVERSE) {
                log.finer(msg("Adding to TRAVERSE queue. " + remotePeer));
                enqueueForTraverse(remotePeer);
            }
            else {
                throw new RuntimeException(msg("Unexpected connect mode! - " + remotePeer));
            }
        }
        catch (PeerException e) {
            log.warning(msg("PeerException attempting to connect. " + remotePeer + " e=" + e));
            remotePeer.disconnect();
            remotePeer.connectionFailed();
        }
        catch (Exception e) {
            log.log(Level.WARNING, msg("Unexcepted exception trying to connect! " + remotePeer + ", " + e));
            remotePeer.disconnect();
            remotePeer.connectionFailed();
        }
    }

    /**
     * Queues a peer for traversal under the queue lock, keyed by guid, so a peer is queued at most
     * once and peers are taken in the order first queued. A peer that is no longer disconnected is
     * not queued.
     */
    private void enqueueForTraverse(RemotePeer remotePeer) {
        synchronized (traverseQueue) {
            if (remotePeer.isDisconnected()) {
                Long key = remotePeer.getGuid();
                if (!traverseQueue.containsKey(key)) {
                    traverseQueue.put(key, remotePeer);
                }
                else {
                    log.finer(msg("Traversals: Remote peer is already in the traverse queue. " + remotePeer));
                }
            }
            else {
                log.fine(msg("Traversals: Skip enqueuing peer that is no longer disconnected. " + remotePeer));
            }
        }
    }

    /**
     * Starts at most one NAT traversal per call, and nothing while the last started peer is still
     * traversing. Otherwise entries are taken from the front of the queue; peers no longer in
     * TRAVERSE mode or already connected are dropped. If connectNAT starts, that peer becomes
     * traversing and the loop ends; if not, the next entry is tried. Example: queue [A connected,
     * B not started, C started] leaves an empty queue with C traversing, and B waits until a later
     * pass queues it again.
     */
    private void manageTraversals() {
        if (traversing != null && traversing.isTraversing()) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("Traversals: Traversing peer in-progress. " + traversing));
            }
            return;
        }
        traversing = null;
        synchronized (traverseQueue) {
            if (!traverseQueue.isEmpty()) {

                // Loop thru until we've exhausted the queue OR we've found one to traverse
                boolean shouldAttempt = true;
                while (shouldAttempt) {
                    // Only loop again if a traverse could not be started
                    shouldAttempt = false;
                    RemotePeer remote = null;
                    Iterator<RemotePeer> iter = traverseQueue.values().iterator();
                    while (iter.hasNext()) {
                        RemotePeer tmp = iter.next();
                        // Removal happens before the checks, so each dequeued peer is consumed
                        // whether it is used or skipped.
                        iter.remove();
                        // SANITY CHECK - if we're connected or no longer in traverse mode, then lets remove
                        if (!(tmp.getMode() == RemotePeer.Mode.TRAVERSE) || tmp.isConnected()) {
                            log.finer(msg("Traversals: Skipping peer that is no longer traverse OR is connected. "
                                + tmp));
                            continue;
                        }
                        remote = tmp;
                        break;
                    }
                    // remote is null once the queue is empty, which leaves shouldAttempt false and
                    // ends the loop.
                    if (remote != null) {
                        if (remote.isDisconnected() && remote.getMode() == RemotePeer.Mode.TRAVERSE) {
                            log.finer(msg("Traversals: Attempting TRAVERSE connect. " + remote));
                            boolean started = connector.connectNAT(remote);
                            if (started) {
                                traversing = remote;
                                log.fine(msg("Traversals: Setting traversing peer. " + traversing));
                                // shouldAttempt is still false here, so this continue ends the
                                // outer loop.
                                continue;
                            }
                            shouldAttempt = true;
                        }
                        else {
                            // Such a peer has already been removed from the queue, and the loop
                            // ends without trying another.
                            log.finer(msg("RemotePeer is already traversing. " + remote));
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes each peer from a snapshot one by one, disconnecting it outside the map lock.
     */
    private void removeAndDisconnectAllPeers() {
        List<RemotePeer> peers = getPeers();
        for (RemotePeer peer : peers) {
            removeAndDisconnectPeer(peer.getGuid());
        }
    }

    /**
     * This is the location of the Peer itself
     * 
     * @return PeerLocation
     */
    final PeerLocation getLocation() {
        return location;
    }

    /**
     * Shuts down in order: stop listening, close the connector, stop both workers, then disconnect
     * and drop every peer before stopping the provider. Only Errors are caught and printed;
     * exceptions reach the caller and skip the remaining steps.
     */
    void stop() {
        String m =
            msg("Stopping RemotePeerList.  Stopping workers and removing all peers. #peers=" + size() + ", location="
                + location);
        log.info(m);
        SystemOut.info(PeerGroup.class, "stop", m);
        try {
            cancelListen();
            connector.close();
            connectWorker.stop();
            connectedWorker.stop();
            removeAndDisconnectAllPeers();
            provider.stop();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts only the provider and the connected-peer worker; the connect worker is started by
     * connectPeer().
     */
    void start() {
        provider.start();
        connectedWorker.start();
    }

    /**
     * Returns false without doing anything when no location has been set.
     */
    final boolean cancelListen() {
        log.info(msg("cancelListen() location=" + location));
        if (connector != null && location != null) {
            connector.cancelListen(location);
            return true;
        }
        return false;
    }

    /**
     * Replaces this group's own location before listening, so a later cancelListen() targets the
     * new one.
     */
    void listen(PeerLocation location) throws PeerException {
        this.location = location;
        listen();
    }

    void listen() throws PeerException {
        log.info(msg("listen() location=" + location));
        connector.listen(location);
    }

    final PeerConnector getConnector() {
        return connector;
    }

    /**
     * Dumps the peers and worker state at CONFIG level.
     */
    void log() {
        List<RemotePeer> peers = getPeers();
        for (RemotePeer rp : peers) {
            log.config("PG.peer=" + rp);
        }
        log.config("PG.connectWorker=" + connectWorker);
        log.config("PG.connectedWorker=" + connectedWorker);
        log.config("PG.#traverseQueue=" + traverseQueue.size());
        log.config("PG.traversing=" + traversing);
    }

    void wakeup() {
        connectWorker.wakeup();
    }

    public void setReconnectPeers(boolean b) {
        this.reconnectPeers = b;
    }

    /**
     * Sends to a snapshot of connected, non-passive peers; a failed send to one peer is logged and
     * the rest still receive the message.
     */
    public void broadcastMessage(IMessage message) {
        List<RemotePeer> remotePeers = getConnectedPeers();
        for (RemotePeer rp : remotePeers) {
            try {
                rp.sendMessage(message);
            }
            catch (PeerException e) {
                log.log(Level.WARNING, msg("Unable to send message to " + rp), e);
            }
        }
    }

    public RemotePeer addPeer(PeerLocation location) {
        return addPeer(location, false);
    }

    /**
     * Registers a peer without waking the connect worker. A newly seen id is set DISCONNECTED and
     * marked not reconnectable; an id already present keeps its state and flags, and is only
     * refreshed when addOnly is false.
     */
    public RemotePeer addPeer(PeerLocation location, boolean addOnly) {
        boolean exists = contains(location.getPeerId());
        RemotePeer remote = putPeer(location, null, addOnly);
        if (!exists) {
            try {
                remote.setState(RemotePeer.State.DISCONNECTED);
            }
            catch (InvalidConnectStateException e) {
                // can't happen - we just created this
                e.printStackTrace();
            }
            remote.setReconnectable(false);

            // don't wake up or anything, we don't want this peer
            // overwriting the existing peer entry in the list
        }
        return remote;
    }

    public RemotePeer connectPeer(PeerLocation location) {
        return connectPeer(location, null);
    }

    /**
     * Adds or refreshes the peer, marks it reconnectable, makes sure the connect thread is running
     * and asks for an immediate pass, which still waits out the 2 s minimum gap.
     */
    public RemotePeer connectPeer(PeerLocation location, ILocation publicLocation) {
        RemotePeer remote = putPeer(location, publicLocation, false);
        remote.setReconnectable(true);
        connectWorker.start();
        connectWorker.wakeup();
        return remote;
    }

    /**
     * Passive entries are reported as absent; size() and getNumPeers() still count them.
     */
    public RemotePeer getPeer(long uid) {
        synchronized (peers) {
            RemotePeer remote = peers.get(uid);
            if (remote == null || remote.isPassive()) {
                return null;
            }
            else {
                return remote;
            }
        }
    }

    public boolean contains(RemotePeer peer) {
        return contains(peer.getGuid());
    }

    /**
     * True only for a present, non-passive entry.
     */
    public boolean contains(long uid) {
        synchronized (peers) {
            RemotePeer remote = peers.get(uid);
            if (remote == null || remote.isPassive()) {
                return false;
            }
            return remote != null;
        }
    }

    public int size() {
        synchronized (peers) {
            return peers.size();
        }
    }

    /**
     * Removes the entry whether or not it is passive or connected, then disconnects it outside the
     * lock; returns null if the id was unknown.
     */
    public RemotePeer removeAndDisconnectPeer(long uid) {
        RemotePeer remote = null;
        synchronized (peers) {
            remote = peers.remove(new Long(uid));
        }
        if (remote != null) {
            remote.disconnect();
            log.fine(msg("RemotePeer removed and disconnected: " + remote));
        }
        return remote;
    }

    /**
     * Removes the entry only if it is disconnected; a connected or unknown peer is left alone.
     */
    public void removeDisconnectedPeer(long uid) {
        RemotePeer remote = null;
        synchronized (peers) {
            Long key = new Long(uid);
            remote = peers.get(key);
            if (remote != null && remote.isDisconnected()) {
                peers.remove(key);
                log.fine(msg("Disconnected RemotePeer removed: " + remote));
            }
        }
    }

    /**
     * The copy is built under the lock, so callers can iterate it while the map changes.
     */
    public List<RemotePeer> getConnectedPeers() {
        ArrayList<RemotePeer> peers;
        synchronized (this.peers) {
            peers = new ArrayList<>();
            Collection<RemotePeer> values = this.peers.values();
            for (RemotePeer p : values) {
                if (p.isConnected() && !p.isPassive()) {
                    peers.add(p);
                }
            }
        }
        return peers;
    }

    /**
     * Non-passive peers whose proxy location carries the given peer id.
     */
    public List<RemotePeer> getProxiedPeers(long guid) {
        ArrayList<RemotePeer> peers;
        synchronized (this.peers) {
            peers = new ArrayList<>();
            Collection<RemotePeer> values = this.peers.values();
            for (RemotePeer p : values) {
                PeerLocation proxyLocation = p.getProxyLocation();
                if (!p.isPassive() && proxyLocation != null && proxyLocation.getPeerId() == guid) {
                    peers.add(p);
                }
            }
        }
        return peers;
    }

    /**
     * Snapshot that includes passive peers, unlike getPeer() and contains().
     */
    public List<RemotePeer> getPeers() {
        synchronized (peers) {
            return new ArrayList<>(peers.values());
        }
    }

    public int getNumPeers() {
        synchronized (peers) {
            return peers.size();
        }
    }

    public final String getName() {
        return name;
    }

    /**
     * Prefixes every log line with this group's name.
     */
    private String msg(String m) {
        return "PG::" + name + " " + m;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("PeerGroup-" + name + "[");
        buffer.append("maxAttempts = ").append(maxAttempts);
        synchronized (peers) {
            buffer.append(", peers = ").append(peers);
        }
        buffer.append(", traverseQueue = ").append(traverseQueue);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Connect loop on its own thread, with its state guarded by the worker's monitor. start()
     * makes a new thread when the worker was stopped or its thread died, and a thread that finds t
     * pointing elsewhere exits, so only the latest thread runs passes.
     */
    private class ConnectWorker implements Runnable
    {
        /**
         * Starts true so the first start() creates the thread without touching t, which is still
         * null.
         */
        private boolean stopped = true;
        private volatile Thread t;
        /**
         * Set by wakeup() so the next pass skips the 15 s wait; cleared at the start of each pass.
         */
        private boolean notified;
        /**
         * Wall-clock end of the last pass, used to keep passes 2 s apart; 0 before the first pass.
         */
        private long lastRuntime;

        /**
         * Only flags the loop; the thread leaves at its next check, which may come after the 2 s
         * minimum wait.
         */
        public synchronized void stop() {
            stopped = true;
            notifyAll();
        }

        public synchronized void start() {
            if (stopped || !t.isAlive()) {
                stopped = false;
                t = new Thread(this, "RPConnWrk-" + name);
                t.start();
            }
        }

        /**
         * A wakeup during a pass is remembered in notified, so another pass follows soon after.
         */
        public void wakeup() {
            synchronized (this) {
                notified = true;
                notifyAll();
            }
        }

        public void run() {
            while (!stopped && t == Thread.currentThread()) {
                try {
                    synchronized (this) {
                        if (!notified) {
                            long delay = CONNECT_INTERVAL;

                            try {
                                wait(delay);
                            }
                            catch (InterruptedException e) {
                                Thread.interrupted();
                            }
                        }
                        // wait here for CONNECT_MIN_INTERVAL if we were notified but the min time interval hasn't past.
                        long diff;
                        // Enforces the 2 s gap from the end of the last pass. Example: a wakeup
                        // 500 ms after the last pass gives diff 500 and a wait of 1500 ms. The
                        // clamps keep each wait between 1 ms and 2 s; the upper one covers a
                        // negative diff if the clock moves back.
                        while ((diff = System.currentTimeMillis() - lastRuntime) < CONNECT_MIN_INTERVAL) {
                            long delay = CONNECT_MIN_INTERVAL - diff;
                            // make sure delay is less than the CONNECT_MIN_INTERVAL and more than 1 ms
                            if (delay < 1)
                                delay = 1;
                            if (delay > CONNECT_MIN_INTERVAL)
                                delay = CONNECT_MIN_INTERVAL;
                            try {
                                wait(delay);
                            }
                            catch (InterruptedException e) {
                                Thread.interrupted();
                            }
                        }
                        // A thread replaced by a later start() ends here and leaves the pass to
                        // the new thread.
                        if (stopped || t != Thread.currentThread()) {
                            break;
                        }
                        // Cleared while the lock is still held, so wakeups that arrive during the
                        // pass are kept for the next one.
                        notified = false;
                    }
                    // The pass runs outside the monitor, so wakeup() and stop() never wait for it.
                    connectRemotePeers();
                    lastRuntime = System.currentTimeMillis();
                }
                catch (Throwable e) {
                    // Any failure is logged and the loop goes on to the next pass.
                    log.warning(msg("Unable to connect/reconnect peers due to " + e));
                }
            }
            log.fine(msg("ReconnectWorker stopped for peer " + owner.getGuid()));
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
            buffer.append("stopped = ").append(stopped);
            buffer.append(", t = ").append(t);
            buffer.append(", notified = ").append(notified);
            buffer.append(", lastRuntime = ").append(lastRuntime);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Keep-alive loop built on AWorker: each doWork() call checks connected peers and then waits
     * up to 120 s on this worker's monitor.
     */
    private final class ConnectedWorker extends AWorker
    {
        public ConnectedWorker() {
            super("RPCtdWrk-" + name);
        }

        @Override
        protected void doWork() throws Throwable {
            // Connected peers are managed here, apart from the connect attempts in ConnectWorker
            manageConnectedRemotePeers();
            synchronized (this) {
                long delay = CONNECTED_INTERVAL;
                try {
                    this.wait(delay);
                }
                catch (InterruptedException e) {
                    Thread.interrupted();
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            // Logs the failure with its stack trace and returns true.
            DebugException d = new DebugException(msg("Exception in ConnectedWorker " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            return true;
        }
    }
}
