package com.renrilin.auth;

import java.io.Serializable;

/**
 * Serializable, so every field of an implementation must be serializable or transient.
 */
public interface ILicense extends Serializable {
    /**
     * @return True if the license grants the required permission
     */
    boolean isAuthorized( String requiredPermission );

    /**
     * @return The name of the license
     */
    String getName();

    /**
     * @return The license key
     */
    String getKey();

    /**
     * @return A reference Id for the license, if used
     */
    String getReferenceId();
}
