/*
 * Upgrade failure alert: never expires, carries the WARNING flag, and uses the class name as guid.
 */
package com.ixlatra.common.alert;

/**
 * Downloading or applying an upgrade failed.
 */
public class PatchFailedAlert extends AbstractAlert {

    private static final long serialVersionUID = -5493522988644737477L;

    public static final String GUID = PatchFailedAlert.class.getName();

    public PatchFailedAlert() {
        super(Long.MAX_VALUE, WARNING);
    }
}
