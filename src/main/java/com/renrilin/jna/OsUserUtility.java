/*
 * Turns a Windows SID into an account name through JNA's Advapi32Util, falling back to the SID's
 * string form when the lookup throws a Win32Exception.
 */
package com.renrilin.jna;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;

import java.util.logging.Logger;

/**
 * Looks up Windows accounts.
 */
public class OsUserUtility {

    private static final Logger log = Logger.getLogger(OsUserUtility.class.getName());

    /**
     * @return the account the SID stands for as "DOMAIN\name" (just the name when it has no domain), or the SID in
     *         its string form when no account can be found for it
     */
    public String resolveDomainUserFromSid(WinNT.PSID sid) {
        try {
            Advapi32Util.Account account = Advapi32Util.getAccountBySid(sid);
            // A null or empty domain gives the bare name, so the result never starts with a lone
            // backslash.
            if (account.domain != null && account.domain.length() > 0) {
                return account.domain + "\\" + account.name;
            }
            return account.name;
        } catch (Win32Exception e) {
            String sidString = Advapi32Util.convertSidToStringSid(sid);
            log.fine("Unable to resolve account for SID " + sidString + ", " + e);
            return sidString;
        }
    }
}
