/*
 * Deprecated alert that passes Long.MAX_VALUE and 3 to the AbstractAlert constructor, with history
 * key IAlert.MissingDataPassword. The overload that takes a product name returns that name as its
 * single message argument; the overload without parameters returns an empty array.
 */
package com.ixlatra.common.alert;

/**
 * This alert is obsolete and therefore Deprecated.
 */
@Deprecated
public class MissingDataPassword extends AbstractAlert {

    private static final long serialVersionUID = 7313469777111850417L;

    public static final String GUID = MissingDataPassword.class.getName();

    public MissingDataPassword() {
        super(Long.MAX_VALUE, 3);
    }

    @Override
    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects(String productName) {
        return new Object[] { productName };
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[0];
    }

}
