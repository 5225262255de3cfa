/*
 * Update alert that holds the download url and version; it never expires, carries no flags, and
 * its class-name guid keeps one instance per list.
 */
package com.ixlatra.common.alert;

/**
 * A newer version can be downloaded from the given url.
 */
public class UpdateAvailableAlert extends AbstractAlert {

    private static final long serialVersionUID = -8913048988315346140L;

    public static final String GUID = UpdateAvailableAlert.class.getName();

    private final String url;
    private final long version;

    public UpdateAvailableAlert(String url, long version) {
        super(Long.MAX_VALUE, 0);
        this.url = url;
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        // Only the url is a text argument; the version appears only in toString.
        return new Object[] { url };
    }

    @Override
    public String toString() {
        return super.toString() + "[url=" + url + ", version=" + version + "]";
    }
}
