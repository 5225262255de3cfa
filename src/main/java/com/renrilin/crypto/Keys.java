/*
 * Holds key bytes in one process-wide instance: a single private key plus a map from key id to key
 * bytes. initialize reads a properties file and routes each entry, sending the entry named
 * privateKey to the private-key slot and every other entry into the map. Both getters throw a
 * RuntimeException for a key that was never set, so initialize or the setters must run before any
 * lookup.
 */
package com.renrilin.crypto;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Pluggable OMSS keys.
 *
 */
public class Keys
{


    private static final String PRIVATE_KEY = "privateKey";

    private byte[] privateKey;

    /**
     * Raw map from key id to key bytes; getKey casts each value back to byte[].
     */
    private final Map map = new HashMap();

    /**
     * Created eagerly when the class loads, so every static method works on the same state.
     */
    private static final Keys instance = new Keys();

    protected static Keys getInstance()
    {
        return instance;
    }

    public static byte[] getPrivateKey()
    {
        Keys k = getInstance();
        if (k.privateKey == null)
        {
            throw new RuntimeException("Missing privateKey!");
        }
        return k.privateKey;
    }

    public static void setPrivateKey(byte[] dataKey)
    {
        Keys k = getInstance();
        k.privateKey = dataKey;
    }

    public static byte[] getKey(String keyId)
    {
        Keys k = getInstance();
        byte[] key = (byte[]) k.map.get(keyId);
        if (key == null)
        {
            throw new RuntimeException("Missing key for keyId=" + keyId);
        }
        return key;
    }

    public static void setKey(String keyId, byte[] key)
    {
        Keys k = getInstance();
        k.map.put(keyId, key);
    }

    /**
     * Setting a key id that already exists replaces its bytes, so a later initialize overwrites
     * earlier entries with the same ids.
     */
    public static void initialize(String keyFile) throws Exception
    {
        Properties keyProps = new Properties();

        FileInputStream in = new FileInputStream(keyFile);
        keyProps.load(in);

        // The stream is closed only after a successful load; if load throws, the exception leaves
        // this method before this line.
        in.close();

        Iterator i = keyProps.keySet().iterator();
        while (i.hasNext())
        {
            String keyId = (String) i.next();
            byte[] key = getKey(keyProps, keyId);

            // The reserved id privateKey never lands in the map, so getKey("privateKey") throws
            // unless setKey was called with that id.
            if (PRIVATE_KEY.equals(keyId))
            {
                Keys.setPrivateKey(key);
            } else
            {
                Keys.setKey(keyId, key);
            }
        }
    }

    protected static byte[] getKey(Properties keyProps, String keyId) throws Exception
    {
        String key = keyProps.getProperty(keyId);
        if (key == null)
        {
            throw new Exception("Key missing! - keyId=" + keyId);
        }
        // Uses the platform default charset, so the key bytes are the characters of the property
        // value as written, not a decoded binary form.
        return key.getBytes();
    }
}
