/*
 * Builds a development identity from a properties file: load reads the file once, trims and
 * converts each key value, and returns a model whose getters only hand back what was read. load
 * returns a model even when isValid is false, so callers must check isValid before using the login
 * key and password. Any read or parse failure yields null instead of a partial model.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Development-only identity read from the file named by the licenseFile setting: a properties file with the login
 * key, the password hash and the security keys, so a development service can run without logging in. It never holds
 * a paid license: the license it hands out carries no permissions, and permissions still come only from the
 * authority.
 */
public class LocalLicenseModel {
    private static final Logger log = Logger.getLogger(LocalLicenseModel.class.getName());

    public interface Keys {
        /**
         * Property names in the file; lines for loginKey and password are enough for isValid.
         */
        String LOGIN_KEY = "loginKey";
        String PASSWORD = "password";
        String SECURITY_KEY_TYPE = "securityKeyType";
        String PRIVATE_KEY = "privateKey";
        String PUBLIC_KEY = "publicKey";
    }

    /**
     * Created with the model and never changed, so getLicense returns the same instance on every
     * call.
     */
    private final CPLicense license = new CPLicense();
    private PrivateKey loginKey;
    private String password;
    private SecurityKeyType securityKeyType;
    private PrivateKey privateKey;
    private PublicKey publicKey;

    /**
     * Private so that instances come only from load.
     */
    private LocalLicenseModel() {
    }

    /**
     * @return the model read from the file, null if the file is missing or unreadable
     */
    public static LocalLicenseModel load(String filename) {
        // A blank name or a missing file returns null with an info message, unlike a read failure,
        // which logs a warning.
        if (!LangUtils.hasValue(filename) || !new File(filename).exists()) {
            log.info("No local license file, " + filename);
            return null;
        }
        try {
            final Properties props = new Properties();
            final InputStream in = new FileInputStream(filename);
            try {
                props.load(in);
            } finally {
                // Closed in finally so the file is released even when parsing fails.
                in.close();
            }
            final LocalLicenseModel m = new LocalLicenseModel();
            final String loginKey = props.getProperty(Keys.LOGIN_KEY);
            if (LangUtils.hasValue(loginKey)) {
                m.loginKey = new PrivateKey(loginKey.trim());
            }
            // The password is kept exactly as written, untrimmed, unlike the key values.
            m.password = props.getProperty(Keys.PASSWORD);
            final String type = props.getProperty(Keys.SECURITY_KEY_TYPE);
            // An absent or empty type defaults to AccountPassword; an unknown name makes valueOf
            // throw, and the catch turns that into a null result.
            m.securityKeyType = LangUtils.hasValue(type) ? SecurityKeyType.valueOf(type.trim())
                    : SecurityKeyType.AccountPassword;
            final String privateKey = props.getProperty(Keys.PRIVATE_KEY);
            if (LangUtils.hasValue(privateKey)) {
                m.privateKey = new PrivateKey(privateKey.trim());
            }
            final String publicKey = props.getProperty(Keys.PUBLIC_KEY);
            if (LangUtils.hasValue(publicKey)) {
                // The bytes of the trimmed text, in the platform default charset, become the key.
                m.publicKey = new PublicKey(publicKey.trim().getBytes());
            }
            log.info("Loaded local license file " + filename + ", valid=" + m.isValid());
            return m;
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to read local license file " + filename + ", " + e, e);
            return null;
        }
    }

    /**
     * Usable only with a login key and a password hash.
     */
    public boolean isValid() {
        return loginKey != null && LangUtils.hasValue(password);
    }

    /**
     * A license without permissions.
     */
    public CPLicense getLicense() {
        return license;
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    public String getPassword() {
        return password;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
