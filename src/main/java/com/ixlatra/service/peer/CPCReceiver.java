/*
 * Handles messages from the CPC, with one overloaded receiveMessage per message type. Nearly every
 * handler first calls isMessageFromAuthority, which drops the message and disconnects any sender
 * whose guid differs from the current CPC. Handlers then update the service model, config or
 * backup controller, notify the UI, or reply directly. Requests that started in the UI carry the
 * UI session id in the message context, so the CPC's answer can be routed back to that session.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCInviteMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCServerConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCServiceCommand;
import com.ixlatra.common.cpc.message.CPCSlaveVersionResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteMessage;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsResponseMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsResponseMessage;
import com.ixlatra.common.peer.PeerAppController;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.net.Inet4Address;
import com.renrilin.os.file.RemotePath;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.utils.LangUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPCReceiver {
	private static final Logger log = Logger.getLogger(CPCReceiver.class.getName());

	private final CPService app;

	public CPCReceiver(CPService app) {
		this.app = app;
	}

	public void receiveMessage(IMessage message) {
	}

	/**
	 * Compares the sender's guid with the guid of app.getCPC(); on a mismatch it logs and
	 * disconnects the sending peer and returns false, and callers then return without acting on
	 * the message.
	 */
	private boolean isMessageFromAuthority(IPeerMessage msg) {
		long remoteGuid = msg.getRemoteGuid();
		long authorityGuid = app.getCPC().getGuid();
		boolean match = remoteGuid == authorityGuid;
		if (!match) {
			log.warning("Received CPC message from non-authority! Disconnect! authorityGuid=" + authorityGuid
						+ ", remoteGuid=" + remoteGuid
						+ ", msg=" + msg);
			msg.getRemotePeer().disconnect();
		}
		return match;
	}

	/**
	 * Order matters: patches are downloaded before a redirect is honoured, a redirect ends the
	 * handler before any UI update or authorization, and authorization and connector wake-ups are
	 * skipped while a patch is required.
	 */
	public void receiveMessage(CPCVersionResponseMessage2 msg) {
		if (!isMessageFromAuthority(msg)) {
			return;
		}
		long remoteVersion = msg.getVersion();
		long remoteMinimumVersion = msg.getMinimumVersion();

		// Check our versions with the CPC's
		boolean valid = this.app.getPeer().checkVersions(msg.getRemoteId(), msg);
		// Invalid versions alone are not reported; a warning is logged only when the CPC also sent
		// no patch files.
		if (!valid) {
			if (msg.getPatchFiles().isEmpty()) {
				DebugException e = new DebugException("We are an old version but CPC didn't give us any patches.",
						                              new Object[]{"ourVersion=" + CPVersion.getVersion(),
						                                           "remoteVersion=" + remoteVersion,
						                                           "cpcMinimumVersion=" + remoteMinimumVersion, msg});
				log.log(Level.WARNING, e.getMessage(), e);
			}
		}

		// Patch availability goes to the history log only for a known computer, but the patches
		// are downloaded regardless.
		if (msg.getPatchFiles().size() > 0) {
			Computer computer = app.getComputer(msg.getRemoteGuid());
			if (null != computer) {
				HistoryLogger.info(CPCVersionResponseMessage2.class.getSimpleName() + ".upgradesAvailable",
								               computer.getFullAddress());
			}
			app.downloadPatches(msg.getPatchFiles());
		}

		String redirect = msg.getRedirectAddress();
		// A non-empty redirect hands the connection to redirectCPC and returns, so this connection
		// is neither reported to the UI nor used for authorization.
		if (LangUtils.hasValue(redirect)) {
			this.app.getPeer().redirectCPC(redirect);
			return;
		}

		if (this.app.getPeer().isConnected(msg.getRemoteGuid())) {
			this.app.getUI().sendComputerConnected(msg.getRemoteGuid());
		} else {
			IComputer.DisconnectedCode dcode = this.app.getPeer().getDisconnectedCode(msg.getRemoteGuid());
			this.app.getUI().sendComputerDisconnected(msg.getRemoteGuid(), dcode, 0);
		}

		if (!msg.isPatchRequired()) {
			// Test if we need to send our authorize
			boolean reauth = this.app.getModel().isReauthorize();
			boolean autoRegister = Authorizer.isAutoRegister();

			// Reauthorize takes precedence over auto-register, so at most one of them runs per
			// version response.
			if (reauth) {
				log.info("REAUTHORIZE after connect to CPC...");
				Authorizer.reauthorize();
			} else if (autoRegister) {
				log.info("AutoRegister after connect to CPC...");
				Authorizer.autoRegister();
			}
			app.getBackupController().wakeupConnector();
			app.getPeer().wakeupConnectionDiscovery();
		}
	}

	/**
	 * The authorized flag is passed into checkVersions and stored in the session when one exists;
	 * the computer is reported connected only if versions are valid, it is authorized and the peer
	 * is connected, and otherwise the UI gets the disconnected code.
	 */
	public void receiveMessage(CPCSlaveVersionResponseMessage msg) {
		boolean authorized = msg.isAuthorized();

		boolean valid = this.app.getPeer().checkVersions(msg.getRemoteId(), msg, authorized);

		Session session = msg.getSession();
		if (null != session) {
			session.put(PeerAppController.SessionKeys.AUTHORIZED, authorized);
		}

		if (valid && authorized && this.app.getPeer().isConnected(msg.getRemoteGuid())) {
			this.app.getUI().sendComputerConnected(msg.getRemoteGuid());
		} else {
			IComputer.DisconnectedCode dcode = this.app.getPeer().getDisconnectedCode(msg.getRemoteGuid());
			this.app.getUI().sendComputerDisconnected(msg.getRemoteGuid(), dcode, 0);
		}

		// for good measure, wake up the backup controller to enable the stream backup processor
		this.app.getBackupController().wakeupConnector();
	}

	/**
	 * The CPC name is applied only when non-empty, but websiteHost is set and saved on every
	 * message with whatever value the message holds.
	 */
	public void receiveMessage(CPCServerConfigChangedMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		// update the SocialNetworkModel.myCPC.name
		String name = msg.getName();
		if (LangUtils.hasValue(name)) {
			SocialNetworkModel social = app.getModel().getSocial();
			social.getCPC().setName(name);
			social.notifyObservers();
		}

		// update the websiteHost config
		String websiteHost = msg.getWebsiteHostname();
		app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
		app.getConfig().save();
		app.getUI().sendConfigResponse(null);
	}

	/**
	 * Copies each error code from the CPC response into the UI response with no arguments;
	 * elements of the raw set are cast to Integer.
	 */
	@SuppressWarnings("unchecked")
	private void addErrors(CPCResponseMessage cpcResponse, AbstractServiceResponseMessage cpdResponse) {
		// transfer the errors
		Set errors = cpcResponse.errorSet();
		Iterator iter = errors.iterator();
		while (iter.hasNext()) {
			Integer e = (Integer) iter.next();
			cpdResponse.addError(e.intValue(), new String[0]);
		}
	}

	public void receiveMessage(CPCChangePasswordResponseMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		// The context carries the UI session id that made the request; without it there is nowhere
		// to send the result, so only a warning is logged.
		Long sessionId = (Long) msg.getContext(); // the cpd's session id
		if (sessionId != null) {
			ChangePasswordResultMessage response = new ChangePasswordResultMessage();
			// Success sends an empty result; failure first copies the CPC's error codes.
			if (msg.isSuccess()) {
				app.getUI().sendMessage(sessionId, response);
			} else {
				// transfer the errors
				addErrors(msg, response);
				app.getUI().sendMessage(sessionId, response);
			}
		} else {
			DebugException e = new DebugException("Unable to send ChangePasswordResultMessage to CPD, no ui session id in context. " + msg);
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	public void receiveMessage(CPCAlertListBroadcastMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		// Each alert is cast to CustomAlert and added; the model is saved and observers notified
		// even when the list is empty.
		AlertModel alertModel = app.getModel().getAlerts();
		List<?> alerts = msg.getAlerts();
		if (LangUtils.hasElements(alerts)) {
			for (Object alertObject : alerts) {
				CustomAlert alert = (CustomAlert) alertObject;
				alertModel.add(alert);
			}
		}
		app.getModel().save();
		alertModel.notifyObservers();
	}

	public void receiveMessage(CPCSocialNetworkChangedMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		// Social data is applied only when this computer is authorized and validateSocialNetwork
		// accepts the message, and it is passed our own user id.
		if (app.getModel().isAuthorized() && PeerController.validateSocialNetwork(msg)) {
			app.updateSocialNetwork(app.getMyUser().getUserId(), msg.getUsers(), msg.getComputers(),
					msg.getTargetComputerUsages(), msg.isReset(), true);
		}
	}

	public void receiveMessage(CPCRemoveFriendResponseMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		Long sessionId = (Long) msg.getContext(); //the cpd's sessionId
		if (sessionId != null) {
			// The response is sent whenever the session is known, carrying whatever error codes
			// the CPC returned, possibly none.
			RemoveFriendResponseMessage response = new RemoveFriendResponseMessage();
			//transfer the errors
			addErrors(msg, response);
			app.getUI().sendMessage(sessionId, response);
		} else {
			DebugException e = new DebugException("Unable to send RemoveFriendResponseMessage to CPD, no ui session id in context. " + msg);
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	public void receiveMessage(CPCAccountResponseMessage msg) {
		if (!isMessageFromAuthority(msg)) {
			return;
		}

		// The license is applied before replying, with reauthorization turned off; a missing
		// session id skips the reply without any warning.
		if (msg.isSuccess() && msg.getLicense() != null) {
			// apply the new license
			app.changeLicense(msg.getLicense(), msg.getPassword(), false/*do not reauthorize*/);
		}

		Long sessionId = (Long) msg.getContext(); //the cpd's sessionId
		if (sessionId != null) {
			AccountResponseMessage response = new AccountResponseMessage();
			response.setLicenseKeyComputerName(msg.getLicenseKeyComputerName());
			//transfer the errors
			addErrors(msg, response);
			app.getUI().sendMessage(sessionId, response);
		}
	}

	/**
	 * Records both a log line and a history entry, then deauthorizes with a reason naming this
	 * message type.
	 */
	public void receiveMessage(CPCDeauthorizeComputerMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		log.info("Received " + msg);
		HistoryLogger.info("History." + CPCDeauthorizeComputerMessage.class.getSimpleName());
		this.app.deauthorize("Authority forced a deauthorize, received a "
				             + CPCDeauthorizeComputerMessage.class.getSimpleName());
	}

	public void receiveMessage(CPCConfigResponseMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		// Apply the updated config.xml
		String xml = msg.getConfigXml();
		app.getConfig().applyConfig(xml, false);
		app.getUI().sendConfigResponse(null);

		// Store to CPC only when the context is set to TRUE
		Object context = msg.getContext();
		// A Boolean.TRUE context, as set by the CPCConfigChangedMessage handler, sends the applied
		// config back to the CPC; a null or FALSE context skips storing.
		if (context != null) {
			Boolean storeConfig = (Boolean) context;
			if (storeConfig.booleanValue()) {
				app.getPeer().sendCPCStoreConfig();
			}
		}
	}

	public void receiveMessage(CPCConfigChangedMessage msg) {
		// Logged before the authority check, so rejected messages also appear at FINER.
		if(log.isLoggable(Level.FINER)) {
			log.finer("Received CPCConfigChangedMessage");
		}
		if (!isMessageFromAuthority(msg))
			return;

		// Request our copy of the central config.xml and store it back once applied.
		Boolean context = Boolean.TRUE;
		// Requests the central config with a TRUE context, so the CPCConfigResponseMessage handler
		// stores it back after applying.
		this.app.getPeer().sendCPCGetConfig(context);
	}

	/**
	 * Runs the command text from the CPC after logging it.
	 */
	public void receiveMessage(CPCServiceCommand msg) {
		if (!isMessageFromAuthority(msg))
			return;

		log.info("Received " + msg.toString());
		this.app.runCommand(msg.getCommand());
	}

	public void receiveMessage(CPCSecurityKeyTypeResponseMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		log.info("Received " + msg.toString());
		// we are setting our local security key which may involve local work
		// and "modifications" to stored configuration
		Object[] context = (Object[]) msg.getContext();
		Long uiSessionId = (Long) context[0];
		SecurityKeyType securityKeyType = (SecurityKeyType) context[1];
		PublicKey publicKey = (PublicKey) context[2];
		PrivateKey customPrivateKey = (PrivateKey) context[3];

		@SuppressWarnings("unchecked")
		Set<Integer> errors = msg.errorSet();

		SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();

		try {
			if (msg.isSuccess()) {
				// success on CPC, do local work of setting the security type and persisting new keys etc...
				ComputerUniqueId guid = app.getComputerUniqueId();
				// A custom private key takes precedence; otherwise the private key of the
				// computer's unique id is used.
				PrivateKey privateKey = customPrivateKey != null ? customPrivateKey : guid.getPrivateKey();
				app.getBackupController().setSecurityKey(securityKeyType, privateKey, publicKey);
			}
		} catch (Throwable e) {
			log.log(Level.WARNING, e.getMessage(), e);
			// Code 3002 is added to the message's own error set before returning; the finally
			// block still runs, so the UI receives it along with the CPC's errors.
			errors.add(3002);
			return;
		}
		finally {

			// Runs after CPC success, CPC failure and local failure alike; with no UI session id
			// nothing is sent.
			if (uiSessionId != null) {
				// any error, set errors and send to the client UI
				for (Integer e : errors) {
					response.addError(e, new String[0]);
				}
				app.getUI().sendMessage(uiSessionId, response);
			}
		}

	}

	public void receiveMessage(CPCInviteMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		long sourceGuid = msg.getSourceGuid();
		// The address and port from the CPC become the source peer's public location, applied only
		// to a known peer that is not connected and followed by a connect.
		String remoteAddress = Inet4Address.getAddressString(msg.getAddress());
		int port = msg.getPort();
		ILocation publicLocation = new Location(remoteAddress, port);
		RemotePeer remotePeer = app.getPeer().getRemotePeer(sourceGuid);

		log.info("Received CPCInviteMessage from sourceGuid=" + sourceGuid + ", to use publicLocation=" + publicLocation + ", remotePeer=" + remotePeer);

		if (remotePeer != null && !remotePeer.isConnected()) {
			remotePeer.setPublicLocation(publicLocation);
			app.getPeer().connect(sourceGuid);
		}
	}

	public void receiveMessage(CPCSpecialInviteMessage msg) {
		if (!isMessageFromAuthority(msg)) {
			return;
		}

		long sourceGuid = msg.getSourceGuid();

		log.info("Received CPCSpecialInviteMessage from sourceGuid=" + sourceGuid + ", wakeup connection test");

		// A special invite carries no address, so it only restarts connection discovery.
		app.getPeer().wakeupConnectionDiscovery();
	}

	public void receiveMessage(CPCAuthRulesResponseMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		AuthorizeRules rules = msg.getRules();
		log.info("Received CPCAuthRulesResponseMessage - rules=" + rules);
		// Rules are stored and saved before sendComputerLicense(false) is called.
		app.getModel().setAuthRules(rules);
		app.getModel().save();
		app.getUI().sendComputerLicense(false);
	}

	public void receiveMessage(CPCLoginResponseMessage msg) {
		if (!isMessageFromAuthority(msg))
			return;

		// After the authority check, all login handling is delegated to Authorizer.forceAuthorize.
		Authorizer.forceAuthorize(msg);
	}

	public void receiveMessage(CPSGetRootPathsRequestMessage msg) throws MessageException {
		if (!isMessageFromAuthority(msg))
			return;

		log.info("Received " + msg.toString());
		// Replies with the values of the UI's root path map; the keys are dropped.
		Map<String, RemotePath> paths = app.getUI().getRootPaths();
		CPSGetRootPathsResponseMessage responseMessage = new CPSGetRootPathsResponseMessage(paths.values());
		msg.reply(responseMessage);
	}

	public void receiveMessage(CPSGetChildrenPathsRequestMessage msg) throws MessageException {
		if (!isMessageFromAuthority(msg))
			return;

		log.info("Received " + msg.toString());
		// Starts empty, so a null or non-directory parent still gets a reply that echoes the
		// parent with no children.
		Map<String, RemotePath> paths = new HashMap<String, RemotePath>();
		Path parent = msg.getParentPath();
		if (parent != null && parent.isDirectory())
			paths = app.getUI().getChildrenPaths(parent);
		CPSGetChildrenPathsResponseMessage responseMessage = new CPSGetChildrenPathsResponseMessage(parent, paths.values());
		msg.reply(responseMessage);
	}
}
