/*
 * Handshake message carrying a DH public key; toBytes writes the key's X.509 encoding, and
 * fromBytes rebuilds the key from it.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class DHPublicKeyMessage extends Message implements IPriorityMessage
{
    private static final long serialVersionUID = -4277516774128723500L;
    private PublicKey publicKey;

    public DHPublicKeyMessage()
    {
        // for fromBytes
    }

    /**
     * Builds the key from encoded bytes, by the same path used when a message is read back.
     */
    public DHPublicKeyMessage(byte[] bytes)
    {
        fromBytes(bytes);
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    @Override
    public byte[] toBytes()
    {
        return publicKey.getEncoded();
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance("DH");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(bytes);
            // If the bytes are not a valid X.509-encoded DH key, the exception is only printed and
            // publicKey stays null, so getPublicKey returns null.
            publicKey = keyFactory.generatePublic(x509KeySpec);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }
}
