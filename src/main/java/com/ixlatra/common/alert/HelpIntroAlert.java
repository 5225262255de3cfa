/*
 * Intro help alert: never expires, carries no flags, and the class name as guid keeps it single.
 */
package com.ixlatra.common.alert;

/**
 * Introduction to the application for a new user.
 */
public class HelpIntroAlert extends AbstractAlert {

    private static final long serialVersionUID = -4765999861706717202L;

    public static final String GUID = HelpIntroAlert.class.getName();

    public HelpIntroAlert() {
        super(Long.MAX_VALUE, 0);
    }
}
