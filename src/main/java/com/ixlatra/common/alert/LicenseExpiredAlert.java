/*
 * Deprecated alert that passes Long.MAX_VALUE and 1 to the AbstractAlert constructor. Its history
 * key joins IAlert's simple name and this class's simple name with a dot, giving
 * IAlert.LicenseExpiredAlert, and it has no message arguments.
 */
package com.ixlatra.common.alert;

/**
 * This alert is obsolete and therefore Deprecated.
 */
@Deprecated
public class LicenseExpiredAlert extends AbstractAlert {

    private static final long serialVersionUID = -1245224848384633716L;

    public static final String GUID = LicenseExpiredAlert.class.getName();

    public LicenseExpiredAlert() {
        super(Long.MAX_VALUE, 1);
    }

    @Override
    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[0];
    }

}
