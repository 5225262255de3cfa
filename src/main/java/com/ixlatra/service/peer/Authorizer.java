/*
 * Runs login, registration, reauthorization and forced social-network sync against the CPC on a
 * background worker, then reports the outcome to the UI when a UI request started it. The static
 * entry points check the input, wait for the peer layer, connect to the CPC and start a worker;
 * doWork then fetches auth rules, checks registration input, sends a login message (or uses a
 * response it was given), handles error codes, reconciles config by date and applies the license,
 * keys and social network through the shared service. Errors collect in one UI response that
 * handleResponse, handleException and the error branches fill and finish reads. A static lock lets
 * only one worker run this sequence at a time.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.common.peer.PeerAppController;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.model.AppState;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.validation.rules.EmailRule;

import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Authorizer extends AWorker {

    private static final Logger log = Logger.getLogger(Authorizer.class.getName());

    /**
     * Shared by every instance and the static entry points; each constructor overwrites it, so
     * setApp or a constructor must run before any static method dereferences it.
     */
    private static CPService app;

    /**
     * Started when the worker is built; finish reads it to log how long the whole authorization
     * took.
     */
    private final Stopwatch sw = new Stopwatch();

    private final boolean autoAuthorize;
    /**
     * True only when registration was requested and a password is present, so a reauthorization
     * can never register.
     */
    private final boolean register;
    /**
     * True for registrations started without a UI request that carry a username, password and
     * registration key, as autoRegister produces; it lets a deferred password through with LDAP
     * rules and counts as manual in app.authorize.
     */
    private final boolean autoRegister;
    private final String username;
    private final String password;
    private final String firstName;
    private final String lastName;
    private final String regKey;

    private final LoginRequestMessage uiRequest;
    private final RemotePeer cpcPeer;
    /**
     * Set only by forceAuthorize; when present, doWork skips building and sending its own login
     * message.
     */
    private final CPCLoginResponseMessage cpcLoginResponse;
    /**
     * Collects every error found along the way; its success state steers doWork, the config
     * exchange and finish.
     */
    private final LoginResponseMessage uiResponse = new LoginResponseMessage();

    /**
     * Throttles autoRegister to one attempt per 30 seconds across all callers; stays null until
     * the first attempt passes the checks.
     */
    private static Stopwatch lastAutoRegister = null;

    /**
     * Held for the whole of doWork so two workers never exchange with the CPC or change the model
     * at once.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();

    /**
     * Builds a login, registration or reauthorization worker; which of these it is follows from
     * the password, the register flag and the request.
     */
    private Authorizer(boolean register, String username, String password, String regKey, String firstName, String lastName,
                    LoginRequestMessage requestMessage, RemotePeer cpcPeer, CPService app) {
        super("Authorizer");
        // Without a password this is a reauthorization with the stored login key.
        this.autoAuthorize = !LangUtils.hasValue(password);

        this.username = username;
        this.password = password;
        this.uiRequest = requestMessage;
        this.register = register && LangUtils.hasValue(password);
        this.firstName = firstName;
        this.lastName = lastName;
        this.regKey = regKey;
        this.cpcPeer = cpcPeer;
        Authorizer.app = app;
        this.cpcLoginResponse = null;
        // Example: autoRegister calls register with a null request, a username, a password and a
        // key, so this is true; the same call from the UI has a request and yields false.
        this.autoRegister = (uiRequest == null && this.register && LangUtils.hasValue(this.password)
                        && LangUtils.hasValue(this.username) && LangUtils.hasValue(this.regKey));
    }

    /**
     * Builds a worker from an existing login response, taking the username from its social network
     * and the peer from the message; no password means the login request is skipped.
     */
    private Authorizer(CPCLoginResponseMessage msg, CPService app) {
        super("Authorizer");
        this.autoAuthorize = false;

        this.username = msg.getSocial().getUser(msg.getUserId()).getUsername();
        this.password = null;
        this.uiRequest = null;
        this.register = false;
        this.firstName = null;
        this.lastName = null;
        this.regKey = null;
        this.cpcPeer = msg.getRemotePeer();
        Authorizer.app = app;
        this.cpcLoginResponse = msg;
        this.autoRegister = false;
    }

    /**
     * Must be called before reauthorize, isAutoRegister or autoRegister if no worker has been
     * built yet, since those read the static service.
     */
    public static void setApp(CPService service) {
        app = service;
    }

    /**
     * Registers a new user at the CPC. The result is sent to the UI by the worker when a request message is given.
     * 
     * @param firstName
     * @param lastName
     * @param username
     * @param password
     * @param registrationKey
     * @param requestMessage
     * @return the error if the worker could not be started, otherwise null
     */
    public static CPErrors.Error register(String firstName, String lastName, String username, String password, String registrationKey,
                    LoginRequestMessage requestMessage) {
        log.info("AUTH: REGISTER");
        return authorize(username, password, requestMessage, true, firstName, lastName, registrationKey);
    } // register

    /**
     * Logs in an existing user at the CPC. The result is sent to the UI by the worker when a request message is given.
     */
    public static CPErrors.Error login(String username, String passwordHash, LoginRequestMessage requestMessage) {
        // The hash passed here goes through doWork, which sends it as given or hashes it again per
        // the CPC's auth rules.
        log.info("AUTH: LOGIN");
        return authorize(username, passwordHash, requestMessage, false, null, null, null);
    } // login

    /**
     * Reauthorizes the current user with the stored login key, if reauthorization is enabled.
     */
    public static void reauthorize() {
        // Reauthorization is a no-op when the model disables it.
        if (!app.getModel().isReauthorize()) {
            log.info("SKIP reauthorize");
            return;
        }

        // get the current pro user
        User user = app.getMyUser();
        String username = (user != null) ? user.getUsername() : null;

        // If we can't get a username from the model, fall back to the identity.
        if (!LangUtils.hasValue(username)) {
            log.info("AUTH: REAUTH - username NOT FOUND from model, trying identity");
            username = app.getComputerUniqueId().getUsername();
        }
        log.info("AUTH: REAUTH - username=" + username);

        // A null password makes the worker use the stored login key instead of credentials, and
        // the null request means no UI reply is sent.
        authorize(username, null, null, false, null, null, null);

    } // reauthorize

    /**
     * Used to synchronize the SocialNetwork without reauthorizing.
     */
    public static void forceAuthorize(CPCLoginResponseMessage msg) {
        // No connection check here: the worker reuses the peer the message arrived on.
        log.info("AUTH: FORCE AUTH");
        Authorizer loginWorker = new Authorizer(msg, app);
        loginWorker.start();
    } // forceAuthorize

    /**
     * True only when the model is neither authenticated nor locally licensed, this is a channel
     * partner, the configured authority allows auto registration and no authorization has ever
     * been recorded (last time 0).
     */
    public static boolean isAutoRegister() {

        // already authenticated or licensed locally, nothing to register
        if (app.getModel().isAuthenticated()) {
            return false;
        }
        if (app.getModel().isLocalLicense()) {
            return false;
        }

        boolean serviceProvider = app.getConfig().channelPartner.getValue().booleanValue();
        AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        boolean authValid = auth.isAutoRegister();
        long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
        return (serviceProvider && authValid && lastAuthTime == 0);
    } // isAutoRegister

    /**
     * Registers with the credentials of the configured authority.
     */
    public static void autoRegister() {
        // Only registers with authority credentials once isAutoRegister allows it, no attempt
        // started within 30 seconds and the authority has all its params.
        log.info("AUTH: AUTO REGISTER");

        // if we recently attempted an autoRegister, skip until that operation times out (30 seconds).
        if (lastAutoRegister != null && lastAutoRegister.getElapsed() < 30000L) {
            log.info("  SKIP AutoRegister, already attempting to auto register.");
            return;
        }

        if (!isAutoRegister()) {
            boolean authenticated = app.getModel().isAuthenticated();
            boolean localLicense = app.getModel().isLocalLicense();
            long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
            boolean serviceProvider = app.getConfig().channelPartner.getValue().booleanValue();
            AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
            // Recomputes the inputs of isAutoRegister only to log why it refused.
            log
                            .log(
                                    Level.INFO,
                                    "  SKIP AutoRegister, not necessary or available  (proClient={0}, authenticated={1}, auth={2}, lastAuthTime={3}).",
                                    new Object[] { serviceProvider, authenticated || localLicense, auth.toString(),
                                            lastAuthTime > 0 });
            return;
        }

        AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        if (auth.isMissingParam()) {
            log.info("  SKIP AutoRegister, must wait for a param (likely username from CPD). auth=" + auth);
            return;
        }

        // The stopwatch is reset only after all skip checks pass, so skipped calls do not push
        // back the next attempt.
        if (lastAutoRegister == null) {
            lastAutoRegister = new Stopwatch();
        }
        lastAutoRegister.reset();

        String username = auth.getUsername();
        String password = auth.getPassword();
        String regKey = auth.getRegistrationKey();

        // Marking the login deferred here is what lets authorize accept the ${deferred} password
        // placeholder below, since that check requires the model's deferred flag.
        if (auth.isPasswordDeferred() && !app.getModel().isLoginDeferred()) {
            app.getModel().setLoginDeferred(true);
            app.getModel().save();
            log.config("ServiceModel.loginDeferred=true");
        }

        log.info("  AutoRegister based on authority config (username=" + username + ", password=" + "****" + ", regKey=" + regKey
                        + ").");
        // Null request: the worker sends no UI reply and sets its autoRegister flag.
        register(null, null, username, password, regKey, null);
    } // autoRegister

    /**
     * Shared path for register, login and reauthorize; returns an error if the input is rejected
     * or the CPC cannot be reached, otherwise null once the worker has started, with the real
     * result coming later from the worker.
     */
    private static CPErrors.Error authorize(final String username, final String password, final LoginRequestMessage requestMessage,
                    final boolean register, final String firstName, final String lastName, final String registrationKey) {
        // The password is masked when present; an empty or null value is logged as is.
        Object[] params = new Object[] { "username=" + username, "password=" + (LangUtils.hasValue(password) ? "****" : password),
                "requestMessage=" + requestMessage, "register=" + register, "firstName=" + firstName, "lastName=" + lastName,
                "registrationKey=" + registrationKey };
        log.entering("Authorizer", "authorize", params);
        CPErrors.Error error = null;
        try {
            // Sanity Checks
            if (!LangUtils.hasValue(username)) {
                DebugException e = new DebugException("Unable to auth user, missing username. Deauthorizing! ", params);
                log.log(Level.WARNING, e.getMessage(), e);
                // A missing username clears the saved automatic auth params, so later
                // reauthorizations stop too.
                app.deauthorize("Attempt to authorize without an username."); // this is a serious problem, clear out the automatic auth params.
                error = new CPErrors.Error(3002);
                return error;
            }
            if (register) {
                if (!LangUtils.hasValue(password)) {
                    DebugException e = new DebugException("Unable to register, missing password. ", params);
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                    error = new CPErrors.Error(3002);
                    return error;
                }
                // The literal placeholder is only allowed after autoRegister has set the model's
                // deferred flag.
                if (LangUtils.equals("${deferred}", password) && !app.getModel().isLoginDeferred()) {
                    DebugException e = new DebugException("Unable to register, password may not be ${deferred}.", params);
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                    error = new CPErrors.Error(3002);
                    return error;
                }
                // Channel partners must supply a registration key; other clients may register
                // without one.
                if (app.getConfig().channelPartner.getValue()) {
                    if (!LangUtils.hasValue(registrationKey)) {
                        DebugException e = new DebugException("Unable to register, missing registration key. ", params);
                        log.log(Level.WARNING, "" + e.getMessage(), e);
                        error = new CPErrors.Error(3002);
                        return error;
                    }
                }
            }

            // A login sent as soon as the UI socket opens waits for the peer layer to start.
            app.awaitPeerStarted(30000L);
            // With no peer, a stored disconnect error for the CPC is preferred, else a generic
            // 3001 carrying the CPC address.
            RemotePeer cpcPeer = app.getPeer().connectCPC(true);
            if (cpcPeer == null) {
                error = app.getPeer().getDisconnectedError(app.getCPC().getGuid(), app.getCPC().getFullAddress());
                if (error != null) {
                    log.fine("Unable to login/register, disconnect error.");
                } else {
                    log.fine("Unable to login/register, failed to connect to CPC.");
                    error = new CPErrors.Error(3001, app.getCPC().getFullAddress());
                }
                return error;
            }

            // The worker gets the connected peer so every later request in doWork goes to the same
            // CPC.
            Authorizer loginWorker = new Authorizer(register, username, password, registrationKey, firstName, lastName, requestMessage, cpcPeer,
                            app);
            loginWorker.start();
        } finally {
            if (error != null) {
                log.info("AUTH: " + error);
            }
        }
        return error;
    } // authorize

    /**
     * Attempt a login & get a license/key-exchange from the CPC.
     * Send the username and password (hashed if the auth rules say so) to the CPC<br/>
     * --> Get back:<br/>
     * ---- errors or the license, keys and social network
     */
    @Override
    protected void doWork() throws Throwable {
        // Waits up to 30 seconds for a running worker; on timeout it reports 3002 without
        // contacting the CPC.
        boolean locked = inprogress.tryLock(30L, TimeUnit.SECONDS);
        if (!locked) {
            log.log(Level.WARNING, "AUTH: Another auth is already in progress.");
            uiResponse.addError(3002);
            return;
        }
        try {
            log.info("AUTH: *** START *** with " + this);

            AuthorizeRules rules = null;
            // The first flag is true for logins and false for registrations; the rules returned
            // decide email, password and hashing checks below.
            CPCAuthRulesRequestMessage cpcRequest = new CPCAuthRulesRequestMessage(!register, username, regKey);
            log.info("AUTH: Getting auth rules. " + cpcRequest);
            BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage> requester = new BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage>(
                            app.getPeer(), cpcPeer, cpcRequest);
            CPCAuthRulesResponseMessage resp = requester.sendAndBlock();
            // A null response becomes error 3001 with the CPC address, so the worker stops before
            // using the rules.
            handleResponse(resp);
            if (!uiResponse.isSuccess()) {
                return;
            }
            rules = resp.getRules();
            log.info("AUTH: " + rules);
            if (register) {
                if (!LangUtils.hasValue(password)) {
                    uiResponse.addError(3002);
                    return;
                }
                // Matches only the exact ${deferred} placeholder.
                boolean deferred = password.matches("\\$\\{deferred\\}");
                // A deferred password skips both email and password validation, but only with LDAP
                // rules on an automatic registration; otherwise the username must be an email when
                // the rules say so, and the password must pass the rule check.
                if (rules.isLdap() && autoRegister && deferred) {
                    // this is acceptable
                } else if (rules.isUsernameIsAnEmail() && !EmailRule.isValidEmail(username)) {
                    boolean serviceProvider = app.getConfig().channelPartner.getValue().booleanValue();
                    // The same email failure gets a different code for channel partners (1014)
                    // than for other clients (1002).
                    int error = serviceProvider ? 1014 : 1002;
                    uiResponse.addError(error);
                    return;
                } else {
                    boolean validPass = CPValidation.isValidPassword(password, rules);
                    if (!validPass) {
                        uiResponse.addError(1003);
                        return;
                    }
                }
            }

            CPCLoginResponseMessage msg = cpcLoginResponse;
            if (msg == null) {
                long myGuid = app.getGuid();
                // The assert only runs with assertions on; otherwise a missing computer for this
                // GUID fails at c.getName() and is handled by handleException.
                Computer c = app.getModel().getSocial().getComputer(myGuid);
                assert c != null;
                int port = app.getPeer().getPeer().getLocation().getPort();
                String address = getLocalAddress();
                boolean proClient = app.getConfig().channelPartner.getValue().booleanValue();
                CPCLoginMessage request;
                if (!autoAuthorize) {
                    // A fresh key pair is made for each credential login; the public key is built
                    // from the private key and the password, and its checksum goes along so the
                    // CPC can check it.
                    PrivateKey privateKey = new PrivateKey();
                    PublicKey publicKey = PublicKey.create(privateKey, password);
                    MD5Value checksum = privateKey.getChecksum();
                    String passwordHash = getAuthorizePassword(password, rules);

                    request = new CPCLoginMessage(username, passwordHash, myGuid, app.getAppCode(), register, firstName, lastName, regKey,
                                    c.getName(), address, port, proClient, privateKey, publicKey, checksum);
                } else {
                    // Reauthorization with the stored login key.
                    ComputerUniqueId guid = app.getComputerUniqueId();
                    // Reauthorization sends the login key saved by an earlier success instead of a
                    // password; the checksum is sent only when the identity holds a private key.
                    PrivateKey loginKey = app.getModel().getLoginKey();
                    MD5Value checksum = guid.isPrivateKey() ? guid.getPrivateKey().getChecksum() : null;

                    request = new CPCLoginMessage(username, loginKey, myGuid, app.getAppCode(), c.getName(), address, port, proClient, checksum);
                }
                // Filled by the service with this computer's properties and sent with the login.
                Properties props = new Properties();
                app.addComputerProperties(props);
                request.setProperties(props);
                log.info("AUTH: " + request);
                BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage> loginRequester = new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(
                                app.getPeer(), cpcPeer, request);
                msg = loginRequester.sendAndBlock();
                handleResponse(msg);
                // handleResponse has already recorded 3001 for a null response, so the UI still
                // learns why.
                if (msg == null) {
                    log.warning("Failed to get a login response from server.");
                    return;
                }
                log.info("AUTH: " + msg);
            }

            Set<Integer> errors = msg.errorSet();

            // Checked only with assertions enabled: a success must carry a license.
            assert (!msg.isSuccess() || msg.getLicense() != null);

            // The order of these checks matters: blocks and configuration errors end the worker
            // first, then deauthorizing reauth errors, then the identity reset and redirect that
            // ask the caller to try again.
            if (errors.contains(1020)) {
                log.warning("Unable to register, cpc blocked registration.");
                return;
            }

            if (errors.contains(1001)) {
                app.deauthorize("Blocked by authority."); // this is a serious problem, clear out the automatic auth params.
                log.warning("Unable to authorize, blocked username. DEAUTHORIZED!");
                return;
            }

            if (errors.contains(1017)) {
                DebugException e = new DebugException(
                                "*** CONFIGURATION ERROR ***  "
                                                + "Using a deferred password requires LDAP! config.servicePeerConfig.authority.password=${deferred}");
                log.log(Level.SEVERE, "*** CONFIGURATION ERROR ***  Using a deferred password requires LDAP!", e);
                return;
            }

            if (errors.contains(1023)) {
                // Sets the reauthorize interval to 900000 ms (15 minutes) for the stated CPC
                // block.
                app.getModel().getAppState().setReauthorizeInterval(900000L);
                log.warning("Unable to reauthorize, cpc blocked auto reauthorization until DB reload.");
                return;
            }

            /* Important when connected to the wrong server. */
            Integer reauthError = CPErrors.Error.getReauthorizeError(errors);
            // Returns one of the reauthorization error codes in the set, or null when none is
            // present.
            if (reauthError != null) {
                app.deauthorize("Failed to authorize, " + reauthError.toString()); // this is a serious problem, clear out the automatic auth params.
                log.warning("Unable to reauthorize, invalid reauthorization. Might be hitting wrong server. DEAUTHORIZED!");
                return;
            }

            // Duplicate GUID at the CPC: set up a new identity and report it so the login can be reattempted.
            if (errors.contains(1006)) {
                long oldGuid = app.getGuid();
                app.setupNewIdentity(null);
                long newGuid = app.getGuid();
                // Earlier errors are dropped so the UI sees only 1022 and can retry with the new
                // GUID.
                uiResponse.clearErrors();
                uiResponse.addError(1022);
                log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
                return;
            }

            // Connected to slave cluster. Redirect.
            if (errors.contains(1024)) {
                String masterPrimaryAddress = msg.getProperty("cpc.masterHostPort");
                // Without a master address the redirect is not reported and handling continues
                // with the remaining checks.
                if (LangUtils.hasValue(masterPrimaryAddress)) {
                    uiResponse.clearErrors();
                    uiResponse.addError(new CPErrors.Error(1024));
                    uiResponse.getProperties().setProperty("cpc.masterHostPort", masterPrimaryAddress);
                    log.info("Connected to Slave cluster. Reattempt CPC login to masterPrimaryAddress=" + masterPrimaryAddress);
                    return;
                }
            }

            // A successful login with a social network that fails validation is refused before
            // anything is stored.
            if (msg.isSuccess() && !PeerController.validateSocialNetwork(msg.getSocial())) {
                uiResponse.addError(3002);
                return;
            }

            // Only for non-LDAP: report an alternate error instead of meta:1012.
            if (!rules.isLdap() && errors.contains(1012)) {
                uiResponse.clearErrors();
                uiResponse.addError(1021);
            }

            if (!msg.isSuccess()) {
                return;
            }

            // Config check
            Date ourConfigDate = app.getConfig().configDate.getValue();
            Date cpcConfigDate = msg.getConfigDate();
            // The newer config wins: example, ours dated later than the CPC's means we store ours;
            // an earlier one means we fetch the CPC's; equal dates need no exchange.
            if (ourConfigDate != null && cpcConfigDate != null) {
                if (cpcConfigDate.getTime() < ourConfigDate.getTime()) {
                    log.fine("Config: CPC config is OLDER; store at CPC - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                    sendStoreConfig();
                } else if (cpcConfigDate.getTime() > ourConfigDate.getTime()) {
                    log.fine("Config: CPC config is NEW; get CPC config - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                    sendGetConfig();
                } else {
                    log.info("AUTH: Configs match.");
                }
            } else if (cpcConfigDate == null) {
                log.fine("Config: No CPC config; store ours at CPC - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                String defaultConfigXml = msg.getDefaultConfigXml();
                if (defaultConfigXml != null) {
                    app.getConfig().applyConfig(defaultConfigXml, true);
                }
                sendStoreConfig();
            } else {
                log.fine("Config: CPC config exists; get CPC config - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                sendGetConfig();
            }

            if (!msg.isSuccess()) {
                return;
            }

            // Set the current state
            AppState appState = app.getModel().getAppState();
            // Keeps the CPC's interval for later reauthorizations.
            appState.setReauthorizeInterval(msg.getReauthorizeInterval());

            app.getModel().setAdFeedUrl(msg.getProperty("cpc.adFeedUrl"));
            app.getModel().setTwitterConsumer(msg.getProperty("cpc.twitterConsumerKey"), msg.getProperty("cpc.twitterConsumerSecret"));
            app.getModel().setSenderEmail(msg.getProperty("cpc.senderEmail"));

            app.getModel().save();

            boolean configChanged = false;
            Properties cpcProps = msg.getProperties();
            String websiteHost = cpcProps.getProperty("cpc.websiteHost");
            // The website host is written into config only when the CPC sends one, and config is
            // saved once for both changes.
            if (websiteHost != null) {
                app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
                configChanged = true;
            }
            if (app.getConfig().serviceUI.autoLogin.getValue()) {
                app.getConfig().serviceUI.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                configChanged = true;
            }
            if (configChanged) {
                app.getConfig().save();
            }

            // Capture any changes to the social network.
            CPCSocialNetworkChangedMessage socialMsg = msg.getSocial();
            // The social network is updated before app.authorize so the user and computers exist
            // when the license and keys are applied.
            app.updateSocialNetwork(msg.getUserId(), socialMsg.getUsers(), socialMsg.getComputers(), socialMsg.getTargetComputerUsages(),
                            socialMsg.isReset(), false);
            app.getModel().setAuthRules(rules);

            boolean manual = uiRequest != null;
            // Auto registrations count as manual together with UI requests; reauthorizations and
            // forced syncs do not.
            app.authorize(msg.getUserId(), msg.getLicense(), msg.getLoginKey(), msg.getPrivateKey(), msg.getPublicKey(), msg.getPassword(),
                            manual || autoRegister);

            // Marks the CPC session as logged in for code that reads this session key.
            if (cpcPeer.getSession() != null) {
                cpcPeer.getSession().put(PeerAppController.SessionKeys.LOGGED_IN, true);
            }
            app.getBackupController().wakeupConnector();
        } finally {
            // The lock is released and the worker stopped on every path past the lock, including
            // early returns and exceptions.
            inprogress.unlock();
            stop();
        }

    } // doWork()

    /**
     * Any throwable from doWork is logged and reported to the UI as 3002.
     */
    @Override
    protected boolean handleException(Throwable e) {
        log.log(Level.WARNING, e.getMessage(), e);
        uiResponse.addError(3002);
        return false;
    } // handleException()

    /**
     * Runs after the worker completes; UI-started requests get the collected response, and a
     * successful one clears the deferred login flag.
     */
    @Override
    protected void finish() throws Exception {
        try {
            for (CPErrors.Error e : uiResponse.getErrors()) {
                log.log(Level.INFO, "AUTH: " + e);
            }
            if (uiRequest != null) {
                if (uiResponse.isSuccess() && app.getModel().isLoginDeferred()) {
                    log.config("ServiceModel.loginDeferred=false");
                    app.getModel().setLoginDeferred(false);
                    app.getModel().save();
                }
                app.getUI().sendMessage(uiRequest, uiResponse);
            }
        } finally {
            // Success or failure is logged even if sending to the UI throws.
            String result = (uiResponse.isSuccess() ? "Success" : "Failed");
            log.info("AUTH: *** END *** " + result + " after " + Formatter.getDurationString(sw.getElapsed()));
        }
    } // finish()

    //
    // P R I V A T E
    //

    private void sendStoreConfig() throws Exception {
        // Sends our config and its date to the CPC and applies the XML it returns, so both ends
        // end up with the CPC's copy; a failed or missing reply adds errors and leaves our config
        // unchanged.
        log.info("AUTH: Sending client config to server.");
        ServiceConfig config = app.getConfig();
        String configXml = config.toXmlString();
        CPCStoreConfigMessage request = new CPCStoreConfigMessage(config.configDate.getValue(), configXml);
        BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> requester = new BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage>(
                        app.getPeer(), cpcPeer, request);
        CPCConfigResponseMessage response = requester.sendAndBlock();
        handleResponse(response);
        if (!uiResponse.isSuccess()) {
            return;
        }

        String xml = response.getConfigXml();
        app.getConfig().applyConfig(xml, false);
    } // sendStoreConfig()

    /**
     * Fetches the CPC's config and applies it; on a failed or missing reply errors are added and
     * nothing is applied.
     */
    private void sendGetConfig() {
        log.info("AUTH: Get client config from server.");
        CPCGetConfigMessage request = new CPCGetConfigMessage();
        BlockingRequester<CPCGetConfigMessage, CPCConfigResponseMessage> requester = new BlockingRequester<CPCGetConfigMessage, CPCConfigResponseMessage>(
                        app.getPeer(), cpcPeer, request);
        CPCConfigResponseMessage response = requester.sendAndBlock();
        handleResponse(response);
        if (!uiResponse.isSuccess()) {
            return;
        }
        String xml = response.getConfigXml();
        app.getConfig().applyConfig(xml, false);
    } // sendGetConfig

    /**
     * Turns a CPC reply into UI errors: each error code of a failed reply is added, and a null
     * reply (no answer) adds 3001 with the CPC address.
     */
    private void handleResponse(final CPCResponseMessage msg) {
        if (msg != null) {
            if (!msg.isSuccess()) {
                for (Object o : msg.errorSet()) {
                    Integer e = (Integer) o;
                    uiResponse.addError(e.intValue());
                }
            }
        } else {
            uiResponse.addError(3001, app.getCPC().getFullAddress());
        }
    } // handleResponse

    /**
     * Decides what doWork sends as the password for credential logins.
     */
    private String getAuthorizePassword(String password, AuthorizeRules rules) {
        if (rules.isLdap() || !rules.isHashPassword()) {
            // don't prehash passwords going to LDAP
            // or if the auth rules say to send in clear text.
            return password;
        }

        // With a salt from the rules the hash is salted; otherwise the unsalted form of the same
        // hasher is used.
        if (rules.getSalt() != null) {
            String hash = StringHasher.C42.hash(password, rules.getSalt());
            return hash;
        } else {
            String hash = StringHasher.C42.hash(password);
            return hash;
        }
    } // getAuthorizePassword

    // Address of this peer; falls back to the local address of the CPC session when the peer has none or listens on 0.0.0.0.
    private String getLocalAddress() {
        // Returns null when this peer has no location, or when it has none usable and no CPC
        // session local address is available.
        if (app.getPeer().getPeer() != null) {
            String address = app.getPeer().getPeer().getLocation().getAddress();
            if (LangUtils.hasValue(address) && !"0.0.0.0".equals(address)) {
                return address;
            }
            if (cpcPeer != null) {
                Session session = cpcPeer.getSession();
                if (session != null) {
                    Location localLocation = session.getLocalLocation();
                    if (localLocation != null) {
                        return localLocation.getAddress();
                    }
                }
            }
        }

        return null;
    } // getLocalAddress()

    /**
     * Describes the worker's mode for the log; the password is shown only as whether one is
     * present.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@").append(hashCode());
        builder.append("[ ");
        if (register) {
            builder.append("REGISTER");
            builder.append(", username=");
            builder.append(username);
            builder.append(", password=");
            builder.append(LangUtils.hasValue(password));
            builder.append(", regKey=");
            builder.append(regKey);
            builder.append(", autoRegister=");
            builder.append(autoRegister);
            builder.append(", firstName=");
            builder.append(firstName);
            builder.append(", lastName=");
            builder.append(lastName);
        } else if (!autoAuthorize) {
            builder.append("LOGIN");
            builder.append(", username=");
            builder.append(username);
            builder.append(", password=");
            builder.append(LangUtils.hasValue(password));
        } else {
            builder.append("REAUTH");
            builder.append(", username=");
            builder.append(username);
        }
        builder.append("]");
        return builder.toString();
    } // toString()
} // Authorizer
