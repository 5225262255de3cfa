/*
 * Decides whether to ask the CPC to broker a connection to a disconnected, non-host remote peer,
 * based on how many connect attempts that peer has used. Nothing happens until the discovery
 * client and local peer exist, the CPC is connected and logged in, and the remote peer has a known
 * computer and a public location. Early attempts get a regular invite carrying our external port;
 * exhausted attempts get a special invite. Send failures are only logged.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.message.CPCInviteRequestMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteRequestMessage;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.LangUtils;

import java.util.logging.Logger;

public class CPCConnectInviteRules {
	private static final Logger log = Logger.getLogger(CPCConnectInviteRules.class.getName());

	public static final void connectInvite(PeerController peerController, RemotePeer remotePeer) {
		ConnectionDiscoveryClient discoveryClient = peerController.getConnectionDiscoveryClient();
		Peer peer = peerController.getPeer();

		//peer and publicConnectionDiscoveryClient not ready yet, wait...
		if (discoveryClient == null || peer == null) {
			return;
		}

		// only invite disconnected targets that are not the host
		if (remotePeer.isDisconnected() && !remotePeer.isHost()) {
			RemotePeer cpc = peerController.getCPC();
			if (cpc != null && cpc.isConnected() && peerController.isCPCLoggedIn()) {
				Computer computer = peerController.getComputer(remotePeer);
				if (computer != null) {
					ILocation pubLoc = remotePeer.getPublicLocation();
					if (pubLoc != null) {
						int maxAttempts = peer.getPeerGroup().getMaxAttempts();
						int attempts = remotePeer.getConnectAttempts();
						// A public location with port 0 counts as NAT traversal, which rules out
						// the special invite.
						boolean natTraversal = pubLoc.getPort() == 0;

						int validExternalPort = discoveryClient.getValidExternalPort();
						//send this regular invite while we are still trying to connect
						if (attempts <= 1 && validExternalPort > 0 && computer.isAvailableTarget()) {
							try {
								cpc.sendMessage(new CPCInviteRequestMessage(remotePeer.getGuid(), validExternalPort));
							}
							catch (PeerException e) {
								log.warning("Exception sending invite msg to CPC! validExternalPort=" + validExternalPort
											+ ", remotePeer=" + remotePeer);
							}
						}

						//also send a special invite once the max connect attempts are reached and this computer is not
						//in nat traversal mode, which means its internal address is public
						else if (maxAttempts > 0 && attempts >= maxAttempts && !natTraversal) {
							String publicAddress = computer.getPublicAddress();
							// The computer's public address must be non-empty and parse to a
							// location with a positive port.
							boolean validPublicAddress = LangUtils.hasValue(publicAddress) &&
															(new Location(publicAddress)).getPort() > 0;
							if (validPublicAddress) {
								try {
									cpc.sendMessage(new CPCSpecialInviteRequestMessage(remotePeer.getGuid()));
								}
								catch (PeerException e) {
									log.warning("Exception sending special invite msg to CPC! remotePeer=" + remotePeer);
								}
							}
						}
					}
				}
			}
		}
	}
}
