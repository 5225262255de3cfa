/*
 * Upgrade-being-applied alert: never expires, carries no flags, and its guid is the class name, so
 * only one exists per list.
 */
package com.ixlatra.common.alert;

/**
 * A downloaded upgrade is being applied.
 */
public class ApplyingPatchAlert extends AbstractAlert {

    private static final long serialVersionUID = -2395811232708284662L;

    public static final String GUID = ApplyingPatchAlert.class.getName();

    public ApplyingPatchAlert() {
        super(Long.MAX_VALUE, 0);
    }
}
