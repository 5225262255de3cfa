/*
 * Secures a session with a Diffie-Hellman key exchange, then a Blowfish cipher stored in the
 * session. secureSessionCreated routes the two handshake message types to this object. In
 * secureSessionStarted the local side generates a key pair and sends its public key; the remote
 * side replies from receiveDHPublicKeyMessage using the parameters carried in that key. Each side
 * then derives the shared secret, stores a cipher and sends a ready message. The session is
 * reported ready only once both its own cipher and the peer's ready message are present, in either
 * order, and encrypt and decrypt fail until the cipher is stored.
 */
package com.renrilin.messaging.security;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A security provider that implements Diffie Hellman key exchange and Blowfish encryption.
 */
public class DHBlowfishProvider implements ISecurityProvider
{
    private static final String CIPHER_BLOWFISH = "Blowfish";

    /**
     * Session keys for the pending KeyAgreement, the derived cipher, and the flag set when the
     * peer's ready message arrives.
     */
    public final static String SESSION_KEY_AGREE = "SESSION_KEY_AGREE";
    public final static String SESSION_SECURED_CIPHER = "SESSION_SECURED_CIPHER";
    public final static String SESSION_SECURED_CONFIRMED = "SESSION_SECURED_CONFIRMED";

    private static final Logger log = Logger.getLogger(DHBlowfishProvider.class.getName());

    private final String cipherType = CIPHER_BLOWFISH;
    /**
     * The DH group, generated once per provider and used by every local side; it stays null if
     * generation fails.
     */
    private DHParameterSpec dhParams;

    public DHBlowfishProvider()
    {
        try
        {
            long start = System.currentTimeMillis();
            AlgorithmParameterGenerator paramGen = AlgorithmParameterGenerator.getInstance("DH");
            // Generating 2048-bit parameters can be slow, hence the timing log; because this runs
            // in the constructor, creating a provider blocks until it finishes.
            paramGen.init(2048);
            AlgorithmParameters params = paramGen.generateParameters();
            dhParams = params.getParameterSpec(DHParameterSpec.class);
            log.info("DH: Done generating algorithm parameters - time(ms)="+(System.currentTimeMillis()-start));
        }
        catch (GeneralSecurityException e)
        {
            log.log(Level.SEVERE, "DH: Exception constructing DHBlowfishProvider! " + e, e);
        }
    }
    
    public byte[] encrypt(IMessage message) throws Exception
    {
        Session session = message.getSession();
        // The cipher exists only after receiveDHPublicKeyMessage has completed for this session,
        // so any earlier message cannot be encrypted and raises an exception.
        Blowfish448 cipher = (Blowfish448)session.get(SESSION_SECURED_CIPHER);
        if (cipher == null)
		{
            throw new Exception("DH: Unable to encrypt! Session is not secure - session="+session+", message="+message);
		}
        // The whole serialized message is encrypted in one call, and failures are rethrown with
        // the session and message attached.
        byte[] data = message.toBytes();
        try
        {
            return cipher.encrypt(data, 0, data.length);
        }
        catch (Exception e)
        {
            throw new Exception("DH: Exception encrypting message for session="+session+", message="+message, e);
        }
    }
 
    public byte[] decrypt(Session session, byte[] encryptedData) throws Exception
    {
        // Mirrors encrypt: with no stored cipher it throws, and otherwise the full input array is
        // decrypted.
        Blowfish448 cipher = (Blowfish448)session.get(SESSION_SECURED_CIPHER);
        if (cipher == null)
		{
            throw new Exception("DH: Unable to decrypt! Session is not secure - session="+session);
		}
        try
        {
            return cipher.decrypt(encryptedData, 0, encryptedData.length);
        }
        catch (Exception e)
        {
            throw new Exception("DH: Exception decrypting message for session="+session, e);
        }
    }

    public void secureSessionCreated(Session session)
    {
        if (log.isLoggable(Level.FINEST))
		{
            log.finest("DH: CREATED session="+session);
		}
        // Hook up message listener proxy
        MessageReceiverProxy proxy = new MessageReceiverProxy(this);
        // DH setup messages
        session.setMessageReceiver(proxy, DHPublicKeyMessage.class);
        // One proxy wrapping this provider is registered for both handshake message types.
        session.setMessageReceiver(proxy, DHPublicKeyReadyMessage.class);
    }

    public void secureSessionStarted(Session session)
    {
        if (log.isLoggable(Level.FINEST))
		{
            log.finest("DH: STARTED session="+session);
		}
        
        // Only the local side starts the exchange; the remote side waits for the first public key
        // and replies from receiveDHPublicKeyMessage.
        if (session.isLocal())
        {
            // Generate our key pair
            // send pub key
            try
            {
                exchangeKeys(session, dhParams);
            }
            catch (GeneralSecurityException e)
            {
                // Failures are logged, not thrown, so the session is left without a cipher.
                log.log(Level.WARNING, "DH: Unable to generate Diffie Hellman key pair, SECURITY PROVIDER WILL NOT WORK!",e);
            }
            catch (MessagingClosed e)
            {
                log.info("DH: MessagingClosed while exchanging Diffie Hellman keys for session "+session);
            }
            catch (MessageException e)
            {
                log.log(Level.WARNING, "DH: Unable to exchange Diffie Hellman keys for session "+session+", e="+e);
            }

            if (log.isLoggable(Level.FINEST))
			{
                log.finest("DH: LOCAL done sending key pair - session="+session);
			}
            // Wait for remote's key, handled in receiveDHPublicKeyMessage()
        }
    }
  
    public void receiveDHPublicKeyMessage(DHPublicKeyMessage pkm)
    {
        Session session = pkm.getSession();
        if (log.isLoggable(Level.FINEST))
		{
            log.finest("DH: RECEIVED DH public key - session="+session);
		}
        PublicKey remotePublicKey = pkm.getPublicKey();
        // The remote side builds its own key pair from the parameters carried in the received key,
        // so both sides share one group; the local side already stored its KeyAgreement in
        // exchangeKeys.
        if (!session.isLocal())
        {
            try
            {
                DHParameterSpec dhParams = ((DHPublicKey)remotePublicKey).getParams();
                exchangeKeys(session, dhParams);
            }
            catch (GeneralSecurityException e)
            {
                log.log(Level.WARNING, "DH: Unable to generate Diffie Hellman key pair for session "+session, e);
                // Returning here leaves the session unsecured on this side.
                return;
            }
            catch (MessageException e)
            {
                log.log(Level.WARNING, "DH: Unable to exchange Diffie Hellman keys for session "+session+", e="+e);
                return;
            }
        }

        try
        {
            // If exchangeKeys never stored a KeyAgreement for this session, this is null, and the
            // generic catch below logs an invalid exchange.
            KeyAgreement keyAgree = (KeyAgreement)session.get(SESSION_KEY_AGREE);
            // Can we fail here? yes, problems with provider...
            keyAgree.doPhase(remotePublicKey, true);
            // Can we fail here? yes, problems with provider...
            // Newer JDKs no longer derive a named key from a DH secret, so the Blowfish key is
            // taken as the JDK did: the secret's first 56 bytes (Blowfish's longest key).
            byte[] secret = keyAgree.generateSecret();
            // Example: a 2048-bit group gives a 256-byte secret, so the key is its first 56 bytes;
            // a shorter secret is used whole.
            SecretKey secretKey = new SecretKeySpec(secret, 0, Math.min(secret.length, 56), cipherType);
            byte[] key = secretKey.getEncoded();
            // Can we fail here? yes, problems with provider...
            Blowfish128 cipher = new Blowfish128(key);
            session.put(SESSION_SECURED_CIPHER, cipher);
            // not technically secure yet - we have to receive from remote that we're ok
            if (log.isLoggable(Level.FINEST))
			{
                log.finest("DH: SENDING DH public key READY message - session="+session);
			}
            // The ready message goes out before readiness is checked, so if the peer's ready
            // message already arrived, the next call reports the session ready at once.
            session.sendMessage(new DHPublicKeyReadyMessage());
            notifySessionSecured(session);
        }
        catch (MessagingClosed e)
        {
            log.info("DH: MessagingClosed while receiving Diffie Hellman public key for session "+session);
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "DH: Invalid key exchange from session "+session+", e="+e);
        }
    }
   
    public void receiveDHPublicKeyReadyMessage(DHPublicKeyReadyMessage pkrm)
    {
        Session session = pkrm.getSession();
        if (log.isLoggable(Level.FINEST))
		{
            log.finest("DH: RECEIVED DH public key READY - session="+session);
		}
        // Marks the peer as done. Readiness still needs the local cipher, so whichever of the two
        // arrives last triggers sessionReady.
        session.put(SESSION_SECURED_CONFIRMED, new Boolean(true));
        notifySessionSecured(session);
    }
    
    private void notifySessionSecured(Session session)
    {
        ISessionListener listener = session.getSessionListener();
        // Called from both receive paths, so the first call finds one key missing and returns; the
        // second finds both and notifies.
        if (session.containsKey(SESSION_SECURED_CONFIRMED) && session.containsKey(SESSION_SECURED_CIPHER))
        {
            log.info("DH: Session secured for "+session);
            listener.sessionReady(session);
        }
    }

    private void exchangeKeys(Session session, DHParameterSpec params) throws GeneralSecurityException, MessageException
    {
        long start = System.currentTimeMillis();
        // Generate our key pair
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("DH");
        // On the remote side these are the received key's parameters, which gives both key pairs
        // the shared group that doPhase requires.
        keyPairGen.initialize(params);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        // Can we fail here? yes, provider...
        KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
        // Can we fail here? yes, provider...
        keyAgree.init(keyPair.getPrivate());
        if (log.isLoggable(Level.FINEST))
		{
            log.finest("DH: Done generating DH key pair - time(ms)="+(System.currentTimeMillis()-start));
		}
        // Send our public key
        session.put(SESSION_KEY_AGREE, keyAgree);
        byte[] publicKey = keyPair.getPublic().getEncoded(); // Can we fail here? yes, provider...
        if (log.isLoggable(Level.FINEST))
		{
            log.finest("DH: SENDING DH public key message - session="+session);
		}
        session.sendMessage(new DHPublicKeyMessage(publicKey));
    }
}
