/*
 * Defines how a password is hashed and stored. A subclass hashes a password and salt over a given
 * number of iterations and encodes each part, and finalize joins the two parts as hash:salt.
 */
package com.renrilin.crypto;

import java.io.Serializable;

public abstract class HashStrategy implements Serializable {

    private static final long serialVersionUID = 8951775573116790694L;

    abstract byte[] hash(byte[] password, byte[] salt, int iterations);

    String finalize(byte[] hash, byte[] salt) {
        String hashString = finalizePassword(hash);
        String saltString = finalizeSalt(salt);
        return hashString + ":" + saltString;
    }

    abstract String finalizePassword(byte[] hash);

    abstract String finalizeSalt(byte[] salt);

    abstract boolean isValidHash(String hashSalt);
}
