/*
 * Checks length rules: a registration key must be exactly 16 characters, and a password needs
 * non-null rules and at least their minimum length.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.utils.LangUtils;

public class CPValidation {

    public static boolean isValidRegistrationKey(String regKey) {
        final int reqLength = 16;
        return (LangUtils.length(regKey) == reqLength);
    }

    public static boolean isValidPassword(String password, AuthorizeRules rules) {
        return ((rules != null) && (LangUtils.length(password) >= rules.getMinPasswordLength()));
    }
}
