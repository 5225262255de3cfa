/*
 * Welcome alert: never expires, carries no flags, and uses the class name as guid, so all
 * instances are equal.
 */
package com.ixlatra.common.alert;

/**
 * Welcome notice shown once after the first start (see HelpNovice.WELCOME).
 */
public class HelpWelcomeAlert extends AbstractAlert {

    private static final long serialVersionUID = 1086294892944246602L;

    public static final String GUID = HelpWelcomeAlert.class.getName();

    public HelpWelcomeAlert() {
        super(Long.MAX_VALUE, 0);
    }
}
