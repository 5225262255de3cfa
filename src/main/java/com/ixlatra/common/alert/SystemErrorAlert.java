/*
 * System error alert: never expires, carries WARNING, and the class name as guid keeps it single.
 */
package com.ixlatra.common.alert;

/**
 * A system error stops the service from working normally.
 */
public class SystemErrorAlert extends AbstractAlert {

    private static final long serialVersionUID = -7512353882481292147L;

    public static final String GUID = SystemErrorAlert.class.getName();

    public SystemErrorAlert() {
        super(Long.MAX_VALUE, WARNING);
    }
}
