/*
 * Deprecated alert with no fields of its own; it never expires, carries no flags, and its guid is
 * the class name.
 */
package com.ixlatra.common.alert;

/**
 * This alert is obsolete and therefore Deprecated; the service only removes stored instances.
 */
@Deprecated
public class FreeTrialAlert extends AbstractAlert {

    private static final long serialVersionUID = -6265838617860357666L;

    public static final String GUID = FreeTrialAlert.class.getName();

    public FreeTrialAlert() {
        super(Long.MAX_VALUE, 0);
    }
}
