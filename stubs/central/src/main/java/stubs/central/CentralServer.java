package stubs.central;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCInviteMessage;
import com.ixlatra.common.cpc.message.CPCInviteRequestMessage;
import com.ixlatra.common.cpc.message.CPCLogMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCSendNotificationRequestMessage;
import com.ixlatra.common.cpc.message.CPCSetupTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteRequestMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.common.cpc.message.ICPCLogCopyMessage;
import com.ixlatra.common.cpc.message.ICPCMessage;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.net.ConnectionDiscoveryServer;
import com.ixlatra.common.net.ConnectionDiscoverySuccessMessage;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for the central server (the authority) the backup service signs in to. It is a plain
 * peer on the program's own peer protocol and message classes (secured sessions, guid 42, the
 * guid the service gives its authority until it knows better), listening on this machine, and it
 * answers what the service sends from what it keeps in a properties file in its data folder:
 * <ul>
 * <li>the version check (the client's version stands, no patches),</li>
 * <li>the auth rules, registration and login: a user id, a login key per computer, the account's
 * data keys and the free licence the program defines (never a paid permission; a registration or
 * licence key is always refused; a wrong password gets the login error the code handles),</li>
 * <li>config store and get, per computer; the config kept and answered carries the date it is kept
 * under,</li>
 * <li>the social network: the user's computers with their addresses, folder archives (child
 * computers), friends and the computers offered through a backup code, sent with the login and
 * again to every signed-in computer whose network changed,</li>
 * <li>friends, destinations, password and security key changes, invites, connection discovery,
 * alerts and log copies (kept in the data folder's logs folder),</li>
 * <li>account changes (name, username, email; every licence key refused), the user's key for the
 * website, and notifications, delivered as lines of notifications.txt in the data folder.</li>
 * </ul>
 * Usage: CentralServer [[host:]port] [dataFolder], by default 127.0.0.1:4280 and central-data.
 */
public class CentralServer implements IPeerAgent {

    private static final Logger log = Logger.getLogger(CentralServer.class.getName());

    /** The stand-in's peer guid: the guid the service uses for its authority before the first login. */
    static final long GUID = IComputer.INITIAL_CPC_GUID;

    /** Session key of the guid of the computer signed in on that session. */
    private static final String SESSION_GUID = "central.guid";

    private static final String APP_NAME = System.getProperty("appBaseName", "Backup");

    private final PeerLocation location;
    private final CentralStore store;
    private final CPCLogCopier logCopier;
    /** The notifications delivered, one entry a line, standing in for the mail and Twitter hosts. */
    private final File notifications;
    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);
    /** Connects back to the port a computer advertises, so it learns whether it can be reached. */
    private ConnectionDiscoveryServer discovery;
    /** Signed-in computers: guid to session. */
    private final Map<Long, Session> online = new HashMap<Long, Session>();
    private Peer peer;

    public CentralServer(PeerLocation location, File dataDir) throws Exception {
        this.location = location;
        this.store = new CentralStore(dataDir);
        this.logCopier = new CPCLogCopier(new File(dataDir, "logs").getPath());
        this.notifications = new File(dataDir, "notifications.txt");
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s - %5$s%6$s%n");
        String host = Location.LOCALHOST;
        int port = 4280;
        if (args.length > 0) {
            final int i = args[0].lastIndexOf(':');
            if (i >= 0) {
                host = args[0].substring(0, i);
            }
            port = Integer.parseInt(args[0].substring(i + 1));
        }
        final File dataDir = new File(args.length > 1 ? args[1] : "central-data");
        final CentralServer server = new CentralServer(new PeerLocation(GUID, host, port, true), dataDir);
        server.start();
        log.info("Central stand-in listening on " + host + ":" + port + ", data in " + dataDir.getAbsolutePath());
        final CountDownLatch forever = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        forever.await();
    }

    public void start() throws Exception {
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = "Central";
        options.numWorkers = 2;
        options.securityEnabled = true;
        peer = PeerFactory.getInstance().create(location, new MessageProvider(options));
        peer.getPeerGroup().setReconnectPeers(false);
        peer.addAgent(this);
        discovery = new ConnectionDiscoveryServer(peer, true);
        discovery.start();
        peer.addAgent(discovery);
        peer.listen();
    }

    public void stop() {
        if (discovery != null) {
            discovery.stop();
        }
        if (peer != null) {
            PeerFactory.getInstance().closePeer(peer);
            peer = null;
        }
    }

    // ////////////////////////////////////////////
    // Peer agent
    // ////////////////////////////////////////////

    public void startUp(Session session) {
        session.setMessageReceiver(proxy, ICPCMessage.class);
        session.setMessageReceiver(proxy, KeepAliveMessage.class);
        // the discovery server takes the advertise message itself, and its success message from here
        session.setMessageReceiver(new MessageReceiverProxy(discovery), ConnectionDiscoverySuccessMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(logCopier), ICPCLogCopyMessage.class);
    }

    public synchronized void tearDown(Session session) {
        online.values().removeIf(s -> s == session);
    }

    public void receiveMessage(KeepAliveMessage msg) {
        // receiving it keeps the session active
    }

    /** Anything else the service sends: nothing to answer. */
    public void receiveMessage(Message msg) {
        log.fine("Not handled: " + msg);
    }

    public void receiveMessage(CPCAlertMessage msg) {
        log.info("Alert from guid=" + msg.getRemoteGuid() + ": " + msg.getAlert());
    }

    public void receiveMessage(CPCLogMessage msg) {
        final Level level = msg.getLevel() != null ? msg.getLevel() : Level.INFO;
        log.log(level, "Log from guid=" + msg.getRemoteGuid() + ": " + msg.getMessage(), msg.getException());
    }

    // ////////////////////////////////////////////
    // Version, rules, login
    // ////////////////////////////////////////////

    /** The client's version stands: the answer repeats it, with no patch. */
    public void receiveMessage(CPCVersionMessage2 msg) {
        final CPCVersionResponseMessage2 response = new CPCVersionResponseMessage2(msg.getVersion());
        response.setProperty("minimumVersion", "" + msg.getMinimumVersion());
        response.setPatchRequired(false);
        log.info("VERSION of guid=" + msg.getRemoteGuid() + ": " + msg.getVersion() + ", " + msg.getProperties());
        send(msg.getSession(), response);
    }

    /**
     * Hashed passwords with a salt that is always the same for a username; no registration key. The
     * username is the user's e-mail address, as the login panel asks for it.
     */
    public synchronized void receiveMessage(CPCAuthRulesRequestMessage msg) {
        final CPCAuthRulesResponseMessage response = new CPCAuthRulesResponseMessage();
        if (!msg.isLogin() && hasText(msg.getRegistrationKey())) {
            response.addError(1005);
        } else if (!hasText(msg.getUsername())) {
            response.addError(3002);
        } else {
            final AuthorizeRules rules = new AuthorizeRules(false, true);
            rules.setSalt(store.salt(msg.getUsername()));
            response.setRules(rules);
        }
        reply(msg, response);
    }

    public synchronized void receiveMessage(CPCLoginMessage msg) {
        final CPCLoginResponseMessage response = new CPCLoginResponseMessage();
        final int error = login(msg);
        if (error != 0) {
            log.info("LOGIN refused, error=" + error + ", " + msg);
            response.addError(error);
            reply(msg, response);
            return;
        }
        final long guid = msg.getGuid();
        final Session session = msg.getSession();
        fillLogin(response, guid, session);
        session.put(SESSION_GUID, guid);
        online.put(guid, session);
        log.info("LOGIN guid=" + guid + ", userId=" + response.getUserId() + ", register=" + msg.isRegister());
        reply(msg, response);
        pushNetworks(Arrays.asList(store.owner(guid)), guid);
    }

    /** Checks the login and keeps the user and computer; 0 or the error. */
    private int login(CPCLoginMessage msg) {
        final String username = msg.getUsername();
        final long guid = msg.getGuid();
        if (!hasText(username) || guid <= 0 || guid == GUID) {
            return 3002;
        }
        if (msg.getRemotePeer() != null && msg.getRemoteGuid() != guid) {
            return 1008;
        }
        Integer userId = store.findUser(username);
        final boolean keyLogin = msg.isAutoLoginViaSecurityKey();
        if (msg.isRegister()) {
            if (hasText(msg.getRegistrationKey())) {
                return 1005;
            }
            if (userId != null) {
                return 1004;
            }
            if (!hasText(msg.getPassword())) {
                return 1003;
            }
        } else if (keyLogin) {
            if (userId == null) {
                return 2001;
            }
            if (!userId.equals(store.owner(guid))) {
                return 2003;
            }
            final String key = store.computer(guid, "loginKey");
            if (key == null || !new PrivateKey(key).equals(msg.getLoginKey())) {
                return 2000;
            }
        } else {
            if (userId == null) {
                return 1012;
            }
            if (!hasText(msg.getPassword()) || !msg.getPassword().equals(store.user(userId, "password"))) {
                return 1013;
            }
        }
        final Integer owner = store.owner(guid);
        if (owner != null && !owner.equals(userId)) {
            // another user's computer: the service takes a new guid and tries again
            return 1006;
        }

        if (msg.isRegister()) {
            userId = store.addUser(username);
            store.user(userId, "firstName", msg.getFirstName());
            store.user(userId, "lastName", msg.getLastName());
            store.user(userId, "password", msg.getPassword());
            if (msg.getPrivateKey() != null) {
                store.user(userId, "privateKey", msg.getPrivateKey().encode());
            }
            if (msg.getPublicKey() != null) {
                store.user(userId, "publicKey", new String(msg.getPublicKey().array(), StandardCharsets.UTF_8));
            }
        }
        store.computer(guid, "user", userId);
        if (hasText(msg.getComputerName())) {
            store.computer(guid, "name", msg.getComputerName());
        }
        String address = msg.getAddress();
        final ILocation remote = msg.getSession().getRemoteLocation();
        if ((!hasText(address) || Location.ALL_IPS.equals(address)) && remote != null) {
            address = remote.getAddress();
        }
        store.computer(guid, "address", address);
        store.computer(guid, "port", msg.getPort());
        if (store.computer(guid, "code") == null) {
            store.computer(guid, "code", store.newBackupCode());
        }
        if (!keyLogin) {
            store.computer(guid, "loginKey", new PrivateKey().encode());
        }
        store.save();
        return 0;
    }

    /** The login answer for a signed-in computer: free licence, keys, password hash, config date, network. */
    private void fillLogin(CPCLoginResponseMessage response, long guid, Session session) {
        final int userId = store.owner(guid);
        final String username = store.user(userId, "username");
        response.setUserId(userId);
        response.setLicense(CPLicense.createFree(APP_NAME));
        response.setLoginKey(new PrivateKey(store.computer(guid, "loginKey")));
        final String privateKey = store.user(userId, "privateKey");
        final String publicKey = store.user(userId, "publicKey");
        response.setBackupKeys(privateKey != null ? new PrivateKey(privateKey) : null,
                publicKey != null ? new PublicKey(publicKey.getBytes(StandardCharsets.UTF_8)) : null);
        response.setPassword(store.user(userId, "password"));
        response.setPasswordSalt(store.salt(username));
        final String configDate = store.get("config." + guid + ".date");
        if (configDate != null) {
            response.setConfigDate(new Date(Long.parseLong(configDate)));
        }
        response.setSocial(network(guid, session));
    }

    // ////////////////////////////////////////////
    // Config
    // ////////////////////////////////////////////

    public synchronized void receiveMessage(CPCStoreConfigMessage msg) {
        final CPCConfigResponseMessage response = new CPCConfigResponseMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final Date date = msg.getConfigDate() != null ? msg.getConfigDate() : new Date();
            final String xml = dated(msg.getConfigXml(), date);
            if (xml == null) {
                response.addError(3002);
            } else {
                store.set("config." + guid + ".xml", xml);
                store.set("config." + guid + ".date", date.getTime());
                store.save();
                response.setConfigXml(xml);
            }
        }
        reply(msg, response);
    }

    public synchronized void receiveMessage(CPCGetConfigMessage msg) {
        final CPCConfigResponseMessage response = new CPCConfigResponseMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final String xml = store.get("config." + guid + ".xml");
            if (xml == null) {
                response.addError(3002);
            } else {
                response.setConfigXml(xml);
            }
        }
        reply(msg, response);
    }

    /**
     * The config with its configDate set to the date it is kept under, so the computer that applies
     * the answer holds the date the login compares; null for no or unreadable XML.
     */
    private static String dated(String xml, Date date) {
        if (xml == null) {
            return null;
        }
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Element configDate = XmlTool.getElement(doc.getDocumentElement(), "configDate");
            if (configDate == null) {
                configDate = XmlTool.add(doc, doc.getDocumentElement(), "configDate");
            }
            configDate.removeAttribute("null");
            configDate.setTextContent(XmlTool.toDateXml(date));
            final StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            log.log(Level.INFO, "Unreadable config: " + e);
            return null;
        }
    }

    // ////////////////////////////////////////////
    // Computers and archives
    // ////////////////////////////////////////////

    /** A folder archive of the sending computer, known as a computer of its own that the parent backs up to. */
    public synchronized void receiveMessage(CPCSaveChildComputerMessage msg) {
        final CPCSaveChildComputerResponseMessage response = new CPCSaveChildComputerResponseMessage();
        final Long guid = signedIn(msg, response);
        final Computer child = msg.getChildComputer();
        if (guid != null && (child == null || child.getGuid() <= 0 || child.getGuid() == guid || child.getGuid() == GUID)) {
            response.addError(3002);
        } else if (guid != null) {
            final int me = store.owner(guid);
            final long childGuid = child.getGuid();
            final Integer owner = store.owner(childGuid);
            if (owner != null && owner != me) {
                response.addError(17002);
            } else {
                if (child.isDeleted()) {
                    store.removeComputer(childGuid);
                } else {
                    final Long oldParent = store.parent(childGuid);
                    if (oldParent != null && oldParent != guid.longValue()) {
                        store.usage(oldParent, childGuid, false);
                    }
                    store.computer(childGuid, "user", me);
                    store.computer(childGuid, "parent", guid);
                    if (child.hasName()) {
                        store.computer(childGuid, "name", child.getName());
                    }
                    store.computer(childGuid, "address", child.getAddress());
                    store.computer(childGuid, "port", child.getPort());
                    store.usage(guid, childGuid, true);
                }
                store.save();
                pushNetworks(Arrays.asList(me), 0);
            }
        }
        reply(msg, response);
    }

    /** The source computer (e.g. of an attached archive) backs up to the sending computer from now on. */
    public synchronized void receiveMessage(CPCEstablishNetworkRequestMessage msg) {
        final CPCEstablishNetworkResponseMessage response = new CPCEstablishNetworkResponseMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final int me = store.owner(guid);
            final long source = msg.getSrcGuid();
            final Integer owner = store.owner(source);
            if (owner == null || source == guid || (owner != me && !store.friends(me, owner))) {
                response.addError(17002);
            } else {
                store.usage(source, guid, true);
                if (owner != me) {
                    store.flag("offer.computer." + guid + "." + owner, true);
                }
                store.save();
                pushNetworks(Arrays.asList(me, owner), 0);
            }
        }
        reply(msg, response);
    }

    /**
     * Saves a computer: its name (own computers); an own computer sent without a backup code gets
     * a new one; startUsing/stopUsing make the sender back up to it or stop. A deleted own computer
     * leaves the user's computers, and is signed out (deauthorized) if it is signed in.
     */
    public synchronized void receiveMessage(CPCSaveComputerMessage msg) {
        final CPCSocialNetworkChangedMessage response = new CPCSocialNetworkChangedMessage();
        final Long guid = signedIn(msg, response);
        final Computer c = msg.getComputer();
        if (guid != null) {
            final int me = store.owner(guid);
            final Integer owner = c != null ? store.owner(c.getGuid()) : null;
            if (owner == null) {
                response.addError(3002);
            } else {
                final long cg = c.getGuid();
                if (owner == me && c.isDeleted()) {
                    store.removeComputer(cg);
                    send(online.remove(cg), new CPCDeauthorizeComputerMessage());
                } else if (owner == me) {
                    if (c.hasName()) {
                        store.computer(cg, "name", c.getName());
                    }
                    if (!hasText(c.getBackupCode()) && store.parent(cg) == null) {
                        store.computer(cg, "code", store.newBackupCode());
                    }
                }
                final boolean available = owner == me ? cg != guid : store.parent(cg) == null && store.offered(cg, me);
                if (msg.isStartUsing() && !available) {
                    response.addError(3002);
                } else if (msg.isStartUsing() || msg.isStopUsing()) {
                    store.usage(guid, cg, msg.isStartUsing());
                }
                if (response.isSuccess()) {
                    store.save();
                    pushNetworks(Arrays.asList(me, owner), 0);
                }
            }
        }
        reply(msg, response.isSuccess() && store.owner(guid) != null ? network(guid, msg.getSession()) : response);
    }

    // ////////////////////////////////////////////
    // Friends
    // ////////////////////////////////////////////

    /** A friend's backup code: the friend's computer is offered to the sender's user and becomes its destination. */
    public synchronized void receiveMessage(CPCAddFriendDestinationRequestMessage msg) {
        final CPCSocialNetworkChangedMessage response = new CPCSocialNetworkChangedMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final int me = store.owner(guid);
            final Long target = store.findComputerByCode(msg.getFriendOfferCode());
            if (target == null || store.parent(target) != null) {
                response.addError(16000);
            } else if (store.owner(target) == me) {
                response.addError(16001);
            } else {
                final int friend = store.owner(target);
                store.friends(me, friend, true);
                store.flag("offer.computer." + target + "." + me, true);
                store.usage(guid, target, true);
                store.save();
                pushNetworks(Arrays.asList(me, friend), 0);
            }
        }
        reply(msg, response.isSuccess() ? network(guid, msg.getSession()) : response);
    }

    /** Saves a friend, found by user id, username or email: the friendship and whether the sender offers space. */
    public synchronized void receiveMessage(CPCSaveFriendMessage msg) {
        final CPCSocialNetworkChangedMessage response = new CPCSocialNetworkChangedMessage();
        final Long guid = signedIn(msg, response);
        final User user = msg.getUser();
        if (guid != null) {
            final int me = store.owner(guid);
            Integer friend = null;
            if (user != null) {
                friend = user.getUserId() > 0 && store.friends(me, user.getUserId()) ? Integer.valueOf(user.getUserId())
                        : store.findUser(user.getUsername());
                if (friend == null) {
                    friend = store.findUser(user.getEmail());
                }
            }
            if (user == null || (!hasText(user.getUsername()) && !hasText(user.getEmail()) && user.getUserId() <= 0)) {
                response.addError(10001);
            } else if (friend == null || friend == me) {
                response.addError(10002);
            } else {
                store.friends(me, friend, true);
                store.flag("offer.user." + me + "." + friend, user.isOffered());
                store.save();
                pushNetworks(Arrays.asList(me, friend), 0);
            }
        }
        reply(msg, response.isSuccess() ? network(guid, msg.getSession()) : response);
    }

    public synchronized void receiveMessage(CPCRemoveFriendMessage msg) {
        final CPCRemoveFriendResponseMessage response = new CPCRemoveFriendResponseMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final int me = store.owner(guid);
            final int friend = msg.getUserId();
            if (store.friends(me, friend)) {
                store.unfriend(me, friend);
                store.save();
                pushNetworks(Arrays.asList(me, friend), 0);
            }
        }
        reply(msg, response);
    }

    /**
     * Keeps only the screen name, shown on the signed-in user, whatever Twitter user id comes with
     * it; the stand-in talks to no outside service.
     */
    public synchronized void receiveMessage(CPCSetupTwitterRequestMessage msg) {
        final CPCSocialNetworkChangedMessage response = new CPCSocialNetworkChangedMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final int me = store.owner(guid);
            store.user(me, "twitter", hasText(msg.getScreenName()) ? msg.getScreenName() : null);
            store.save();
            pushNetworks(Arrays.asList(me), 0);
        }
        reply(msg, response.isSuccess() ? network(guid, msg.getSession()) : response);
    }

    // ////////////////////////////////////////////
    // Account
    // ////////////////////////////////////////////

    /**
     * The current password (its hash, or as typed) must match; the new one gets the user's salt,
     * the account's data key is wrapped in it again, and every signed-in computer of the user gets
     * a new login answer.
     */
    public synchronized void receiveMessage(CPCChangePasswordMessage msg) {
        final CPCChangePasswordResponseMessage response = new CPCChangePasswordResponseMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final int me = store.owner(guid);
            final String stored = store.user(me, "password");
            final String current = msg.getCurrentPassword();
            if (!hasText(current) || !(current.equals(stored) || StringHasher.checkPassword(current, stored))) {
                response.addError(7000);
            } else if (msg.getNewPassword() == null || msg.getNewPassword().length() < 5) {
                response.addError(1003);
            } else {
                final String newHash = StringHasher.C42.hash(msg.getNewPassword(), store.salt(store.user(me, "username")));
                store.user(me, "password", newHash);
                final String privateKey = store.user(me, "privateKey");
                if (privateKey != null) {
                    final PublicKey key = PublicKey.create(new PrivateKey(privateKey), msg.getNewPassword());
                    store.user(me, "publicKey", new String(key.array(), StandardCharsets.UTF_8));
                }
                store.save();
            }
        }
        reply(msg, response);
        if (guid != null && response.isSuccess()) {
            final int me = store.owner(guid);
            for (Map.Entry<Long, Session> e : new ArrayList<Map.Entry<Long, Session>>(online.entrySet())) {
                if (store.owner(e.getKey()) == me) {
                    final CPCLoginResponseMessage login = new CPCLoginResponseMessage();
                    fillLogin(login, e.getKey(), e.getValue());
                    send(e.getValue(), login);
                }
            }
        }
    }

    /**
     * A data password (public key given) or a custom key (none given): the account's private data
     * key is no longer kept or sent, and the user's security key is locked.
     */
    public synchronized void receiveMessage(CPCSecurityKeyTypeRequestMessage msg) {
        final CPCSecurityKeyTypeResponseMessage response = new CPCSecurityKeyTypeResponseMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final int me = store.owner(guid);
            final PublicKey key = msg.getPublicKey();
            store.user(me, "privateKey", null);
            store.user(me, "publicKey", key != null ? new String(key.array(), StandardCharsets.UTF_8) : null);
            store.save();
        }
        reply(msg, response);
    }

    /**
     * Keeps the user's new name, username and email. A licence key is refused, every time: the
     * stand-in grants only the free licence.
     */
    public synchronized void receiveMessage(CPCAccountMessage msg) {
        final CPCAccountResponseMessage response = new CPCAccountResponseMessage();
        final Long guid = signedIn(msg, response);
        final User user = msg.getUser();
        if (guid != null) {
            final int me = store.owner(guid);
            final Integer other = user != null ? store.findUser(user.getUsername()) : null;
            if (hasText(msg.getLicenseKey())) {
                response.addError(6001);
            } else if (other != null && other != me) {
                response.addError(1004);
            } else if (user != null) {
                if (hasText(user.getUsername())) {
                    if (store.user(me, "saltName") == null) {
                        // the password hash stays made with the salt of the first username
                        store.user(me, "saltName", store.user(me, "username"));
                    }
                    store.user(me, "username", user.getUsername().trim());
                }
                store.user(me, "firstName", user.getFirstName());
                store.user(me, "lastName", user.getLastName());
                store.user(me, "email", hasText(user.getEmail()) ? user.getEmail().trim() : null);
                store.save();
                pushNetworks(Arrays.asList(me), 0);
            }
        }
        reply(msg, response);
    }

    /** The user's key for the website: made on the first request, then kept. */
    public synchronized void receiveMessage(CPCWebLoginKeyRequestMessage msg) {
        final CPCWebLoginKeyResponseMessage response = new CPCWebLoginKeyResponseMessage();
        final Long guid = signedIn(msg, response);
        if (guid != null) {
            final int me = store.owner(guid);
            if (store.user(me, "webLoginKey") == null) {
                store.user(me, "webLoginKey", UUID.randomUUID().toString());
                store.save();
            }
            response.setKey(store.user(me, "webLoginKey"));
        }
        reply(msg, response);
    }

    /**
     * Delivers a notification about one of the user's computers to the user's email address or
     * Twitter name: the composed message goes as one line to notifications.txt in the data folder.
     */
    public synchronized void receiveMessage(CPCSendNotificationRequestMessage msg) {
        final Long guid = signedIn(msg, null);
        final Integer me = guid != null ? store.owner(guid) : null;
        if (me == null || !me.equals(store.owner(msg.getGuid()))) {
            log.info("Notification refused: " + msg);
            return;
        }
        final boolean twitter = msg.getDeliveryMethod() == CPConstant.DeliveryMethod.TWITTER;
        final String to = twitter ? store.user(me, "twitter") : user(me).getEmail();
        if (!hasText(to)) {
            log.info("Notification not delivered, the user has no " + (twitter ? "Twitter name" : "email") + ": " + msg);
            return;
        }
        final Object status = msg.getNotificationParams().get(CPConstant.NotificationParams.BACKUP_STATUS);
        final String text = new Date() + " " + msg.getDeliveryMethod() + " to " + to + ": " + msg.getNotification()
                + (status != null ? " " + status : "") + " for computer " + store.computer(msg.getGuid(), "name")
                + " (" + msg.getGuid() + ")\n";
        try (OutputStream out = new FileOutputStream(notifications, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to write " + notifications + ": " + e);
        }
    }

    // ////////////////////////////////////////////
    // Invites
    // ////////////////////////////////////////////

    /** Tells a signed-in computer of the network to connect to the sender at its address. */
    public synchronized void receiveMessage(CPCInviteRequestMessage msg) {
        final Long guid = signedIn(msg, null);
        final Session target = guid != null && related(guid, msg.getTargetGuid()) ? online.get(msg.getTargetGuid()) : null;
        final ILocation remote = msg.getSession().getRemoteLocation();
        if (target != null && remote != null) {
            try {
                final byte[] address = InetAddress.getByName(remote.getAddress()).getAddress();
                if (address.length == 4) {
                    send(target, new CPCInviteMessage(guid, address, msg.getPort()));
                }
            } catch (Exception e) {
                log.fine("No invite, unknown address " + remote);
            }
        }
    }

    public synchronized void receiveMessage(CPCSpecialInviteRequestMessage msg) {
        final Long guid = signedIn(msg, null);
        final Session target = guid != null && related(guid, msg.getTargetGuid()) ? online.get(msg.getTargetGuid()) : null;
        if (target != null) {
            send(target, new CPCSpecialInviteMessage(guid));
        }
    }

    // ////////////////////////////////////////////
    // Social network
    // ////////////////////////////////////////////

    /**
     * The network as the given computer sees it: its user and the user's friends; the authority,
     * the user's own computers (folder archives included) and the friends' computers offered to the
     * user or backing up to this computer; and who backs up to whom among them.
     */
    private CPCSocialNetworkChangedMessage network(long guid, Session session) {
        final int me = store.owner(guid);
        final List<User> users = new ArrayList<User>();
        users.add(user(me));
        final List<Computer> computers = new ArrayList<Computer>();
        computers.add(authority(session));
        final List<Integer> friends = store.friendsOf(me);
        final Set<Long> included = new LinkedHashSet<Long>();
        for (long c : store.computers()) {
            final int owner = store.owner(c);
            final boolean own = owner == me;
            if (!own && !friends.contains(owner)) {
                continue;
            }
            final boolean source = store.usage(c, guid);
            final Long parent = store.parent(c);
            // an archive is a destination of its parent only
            final boolean available = own ? c != guid && (parent == null || parent == guid)
                    : parent == null && store.offered(c, me);
            if (!own && !available && !source) {
                continue;
            }
            final Computer computer = new Computer(c, store.computer(c, "name"), owner, c == guid, false, own, source,
                    available, false);
            computer.setTarget(available && store.usage(guid, c));
            computer.setAddress(store.computer(c, "address"));
            final String port = store.computer(c, "port");
            if (port != null) {
                computer.setPort(Integer.parseInt(port));
            }
            computer.setParentGuid(parent);
            if (own) {
                computer.setBackupCode(store.computer(c, "code"));
            }
            computers.add(computer);
            included.add(c);
        }
        for (int friend : friends) {
            final User u = user(friend);
            u.setFriendshipStatus(User.FriendshipStatus.ACCEPTED);
            boolean offered = store.flag("offer.user." + me + "." + friend);
            for (long c : store.userComputers(me)) {
                offered |= store.flag("offer.computer." + c + "." + friend);
            }
            u.setOffered(offered);
            users.add(u);
        }
        final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();
        for (long s : included) {
            for (long t : included) {
                if (s != t && store.usage(s, t)) {
                    usages.add(new TargetComputerUsage(s, t));
                }
            }
        }
        return new CPCSocialNetworkChangedMessage(users, computers, usages, true);
    }

    private User user(int userId) {
        final User u = new User();
        u.setUserId(userId);
        final String username = store.user(userId, "username");
        u.setUsername(username);
        if (store.user(userId, "email") != null) {
            u.setEmail(store.user(userId, "email"));
        } else if (username != null && username.indexOf('@') > 0) {
            u.setEmail(username);
        }
        u.setFirstName(store.user(userId, "firstName"));
        u.setLastName(store.user(userId, "lastName"));
        if (store.user(userId, "twitter") != null) {
            u.getProperties().setProperty(User.Property.TWITTER_SCREEN_NAME, store.user(userId, "twitter"));
        }
        if (store.user(userId, "privateKey") == null) {
            u.getProperties().setProperty(User.Property.LOCKED_SECURITY_KEY, "true");
        }
        return u;
    }

    /** This stand-in as a computer of the network, at the address the computer reached it on. */
    private Computer authority(Session session) {
        final Computer cpc = new Computer(GUID, "Central server", -1, false, true, false, false, false, true);
        final Location local = session != null ? session.getLocalLocation() : null;
        final boolean known = local != null && hasText(local.getAddress()) && !Location.ALL_IPS.equals(local.getAddress());
        cpc.setAddress(known ? local.getAddress() : location.getAddress());
        cpc.setPort(location.getPort());
        return cpc;
    }

    /** Sends each signed-in computer of these users (but the one left out) its network again. */
    private void pushNetworks(Collection<Integer> userIds, long except) {
        for (Map.Entry<Long, Session> e : new ArrayList<Map.Entry<Long, Session>>(online.entrySet())) {
            final Integer owner = store.owner(e.getKey());
            if (e.getKey() != except && owner != null && userIds.contains(owner)) {
                send(e.getValue(), network(e.getKey(), e.getValue()));
            }
        }
    }

    /** Same user or friends. */
    private boolean related(long a, long b) {
        final Integer ua = store.owner(a);
        final Integer ub = store.owner(b);
        return ua != null && ub != null && (ua.equals(ub) || store.friends(ua, ub));
    }

    // ////////////////////////////////////////////
    // Helpers
    // ////////////////////////////////////////////

    /** The guid signed in on the message's session; null, with error 3000 on the response, if none. */
    private Long signedIn(IMessage msg, CPCResponseMessage response) {
        final Session session = msg.getSession();
        final Long guid = session != null ? (Long) session.get(SESSION_GUID) : null;
        if (guid == null || store.owner(guid) == null) {
            if (response != null) {
                response.addError(3000);
            }
            return null;
        }
        return guid;
    }

    /** Answers on the request's session with the request's id. */
    private void reply(IRequestMessage request, IResponseMessage response) {
        response.setRequestId(request.getRequestId());
        send(request.getSession(), response);
    }

    private void send(Session session, IMessage msg) {
        if (session == null || session.isClosed()) {
            return;
        }
        try {
            session.sendMessage(msg);
        } catch (Exception e) {
            log.log(Level.INFO, "Unable to send " + msg + ": " + e);
        }
    }

    private static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
