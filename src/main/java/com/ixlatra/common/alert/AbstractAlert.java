/*
 * Holds the guid, expire time and bit flags that every alert shares, and implements IAlert's
 * checks on them. Subclasses only pick a guid, an expire time and flags, and may add text
 * arguments. Equality and hashing rest on the guid alone.
 */
package com.ixlatra.common.alert;

import com.renrilin.utils.LangUtils;

/**
 * Base of the alerts: guid, expire time and flags. The guid defaults to the class
 * name, so an alert type without a per-instance guid exists only once in a list.
 */
public abstract class AbstractAlert implements IAlert {

    private static final long serialVersionUID = 6234296930265279518L;

    private String guid;
    private long expireTime;
    private int flags;

    protected AbstractAlert(long expireTime, int flags) {
        this(null, expireTime, flags);
    }

    protected AbstractAlert(String guid, long expireTime, int flags) {
        // With no guid given, the class name is used, so every HelpIntroAlert equals every other
        // one and has HelpIntroAlert.GUID as its guid.
        this.guid = guid != null ? guid : getClass().getName();
        this.expireTime = expireTime;
        this.flags = flags;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isExpired() {
        // Expired only when the expire time is strictly before now; Long.MAX_VALUE never expires.
        return expireTime < System.currentTimeMillis();
    }

    public boolean isFlags(int flags) {
        // All requested bits must be set: flags WARNING (2) pass isFlags(2) but fail isFlags(3),
        // and isFlags(0) is always true.
        return (this.flags & flags) == flags;
    }

    public String getHistoryMessage() {
        // For PatchFailedAlert this gives "IAlert.PatchFailedAlert".
        return IAlert.class.getSimpleName() + "." + getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[0];
    }

    /**
     * Same as getHistoryMessageObjects() unless an alert names the product in its text.
     */
    public Object[] getHistoryMessageObjects(String productName) {
        return getHistoryMessageObjects();
    }

    @Override
    public boolean equals(Object o) {
        // Compares guids with any IAlert, not only subclasses of this class; the constructor never
        // leaves guid null, so hashCode cannot throw.
        return (o instanceof IAlert) && LangUtils.equals(guid, ((IAlert) o).getGuid());
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("[");
        b.append("guid=").append(guid);
        b.append(", flags=").append(flags);
        // The never-expiring value Long.MAX_VALUE is left out of the text.
        if (expireTime != Long.MAX_VALUE) {
            b.append(", expireTime=").append(expireTime);
        }
        b.append("]");
        return b.toString();
    }
}
