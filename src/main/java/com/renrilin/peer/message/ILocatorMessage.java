package com.renrilin.peer.message;

/**
 * A message of the search for a peer through the connected peers.
 */
public interface ILocatorMessage extends IPeerMessage {
}
