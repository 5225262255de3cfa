package com.renrilin.peer.message;

/**
 * A message of the handshake by which two connected peers tell each other who they are.
 */
public interface IIdentifierMessage extends IPeerMessage {
}
