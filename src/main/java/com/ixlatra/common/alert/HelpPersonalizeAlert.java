/*
 * Deprecated alert that passes Long.MAX_VALUE and 0 to the AbstractAlert constructor. Its history
 * message key is IAlert's simple name joined by a dot to this class's simple name, giving
 * IAlert.HelpPersonalizeAlert, and it supplies no message arguments.
 */
package com.ixlatra.common.alert;

/**
 * This alert is obsolete and therefore Deprecated.
 */
@Deprecated
public class HelpPersonalizeAlert extends AbstractAlert {

    private static final long serialVersionUID = 466203944398042833L;

    public static final String GUID = HelpPersonalizeAlert.class.getName();

    public HelpPersonalizeAlert() {
        super(Long.MAX_VALUE, 0);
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
