package com.renrilin.peer.message;

/**
 * Names shared by the peer classes.
 */
public interface MessageConstants {
}
