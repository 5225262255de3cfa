/*
 * Upgrade-download alert: never expires, carries no flags, and uses the class name as guid, so
 * there is at most one per list.
 */
package com.ixlatra.common.alert;

/**
 * An upgrade is being downloaded.
 */
public class DownloadingPatchAlert extends AbstractAlert {

    private static final long serialVersionUID = -5301003985559605131L;

    public static final String GUID = DownloadingPatchAlert.class.getName();

    public DownloadingPatchAlert() {
        super(Long.MAX_VALUE, 0);
    }
}
