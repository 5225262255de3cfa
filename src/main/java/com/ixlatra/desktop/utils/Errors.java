/*
 * Turns numeric error codes into localized message text. A static table, filled once at class load
 * and grouped by the screen that reports each error, maps codes to message-resource keys. The get
 * method looks up the key, falls back to the generic system-error key for unknown codes, and puts
 * the application name in front of the caller's format parameters. For pro clients it first tries
 * a variant key with an extra suffix, and only if that is missing uses the plain key.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.service.CPText;
import com.renrilin.utils.LangUtils;

import java.util.HashMap;
import java.util.logging.Logger;

public class Errors {

    private static final Logger log = Logger.getLogger(Errors.class.getName());
    
    /**
     * Appended to a message key to look up a pro-client variant of the same message.
     */
    public static final String PRO_CLIENT_EXT = ".proclient";
    
    /**
     * These local validation codes sit in the 100000 range, apart from every other numeric code
     * put into the table below.
     */
    public static final Integer BLANK_USERNAME = 100000;
    public static final Integer BLANK_PASSWORD = 100001;
    public static final Integer PASSWORD_MISMATCH = 100002;
    public static final Integer INVALID_EMAIL = 100003;
    public static final Integer BLANK_NAME = 100006;
    public static final Integer BLANK_SERVER_ADDRESS = 100007;
    public static final Integer BLANK_EMAIL = 100008;

    /**
     * Written only in the static block below; a second put with the same code would replace the
     * first entry.
     */
    private static final HashMap<Integer, String> errors = new HashMap<Integer, String>();
    static {
        errors.put(3001, "error.global.cpcUnavailable");
        errors.put(3002, "error.global.system");
        errors.put(3000, "error.global.loginRequired");
        errors.put(3004, "error.global.upgrading");
        
        errors.put(7000, "error.changePassword.current.invalid");
        
        errors.put(6000, "error.license.ineligibleLicense");
        
        errors.put(3006, "Global.Error.blankName");
        errors.put(3005, "Global.Error.invalidManifestPath");
        errors.put(3007, "Global.Error.drivePathAlreadyUsed");
        
        // Login Panel

        String prefix = LoginPanel.class.getSimpleName() + ".error.";

        errors.put(BLANK_NAME, prefix + "name.required");
        errors.put(BLANK_USERNAME, prefix + "username.required");
        errors.put(BLANK_EMAIL, prefix + "email.required");
        errors.put(BLANK_PASSWORD, prefix + "password.required");
        errors.put(PASSWORD_MISMATCH, prefix + "password.mismatch");
        errors.put(INVALID_EMAIL, prefix + "email.invalid");
        errors.put(BLANK_SERVER_ADDRESS, prefix + "serverAddress.required");

        errors.put(1005, prefix + "regKey.required");
        errors.put(1003, prefix + "invalidPassword");
        // Code 1007 shares the message key of BLANK_NAME, so both show the same text.
        errors.put(1007, prefix + "name.required");
        errors.put(1006, prefix + "duplicateGuid");
        errors.put(1004, prefix + "duplicateAccount");
        errors.put(1012, prefix + "invalidUsername");
        errors.put(1019, prefix + "permissionDenied");
        errors.put(1013, prefix + "incorrectPassword");
        errors.put(1001, prefix + "blocked");
        errors.put(1002, prefix + "email.invalid");
        errors.put(1014, prefix + "username.mustBeAnEmail");

        errors.put(1009, prefix + "limit.reached");
        
        errors.put(1016, prefix + "unknownLdapError");

        errors.put(1010, prefix + "cpcVersionOld");
        errors.put(1011, prefix + "cpcVersionNew");
        errors.put(1020, prefix + "registrationBlocked");
        errors.put(1021, prefix + "invalidLdapUsername");
        errors.put(1024, prefix +  "slaveCluster");

        // Settings Panel

        prefix = "Settings.error.";

        errors.put(11001, prefix + "licenseKey.invalid");
        errors.put(11002, prefix + "serverAddress.blank");
        errors.put(11003, prefix + "serverAddress.invalid");
        errors.put(11004, prefix + "serverSecondaryAddress.invalid");

        // Codes 6001 and 6002 reuse the key of 11001 and display the same message.
        errors.put(6001, prefix + "licenseKey.invalid");
        errors.put(6002, prefix + "licenseKey.invalid");

        errors.put(12001, prefix + "invalidDays");
        errors.put(12002, prefix + "warningTooLong");
        errors.put(12003, prefix + "invalidVersion");
        errors.put(12004, prefix + "invalidMinutes");
        errors.put(12005, prefix + "invalidScanTime");
        errors.put(12006, prefix + "locationBindFailure");
        errors.put(12007, prefix + "networkPortInvalid");

        errors.put(12008, prefix + "PrivateDataPassword.incorrectPassword");
        errors.put(12009, prefix + "invalidRegularExpression");
        errors.put(12010, prefix + "securityInvalidCustomKey");

        // These two entries are full keys that do not use the current prefix.
        errors.put(12011, "Settings.Backup.Notify.twitterSetup.errorMessage");
        errors.put(12012, "Settings.Backup.Twitter.Authorization.errorBadPin");


        // Offer Friend Dialog

        prefix = "Destinations.Friends.error.";
        errors.put(16000, prefix + "unknownFriendOfferCode");
        errors.put(16001, prefix + "ownComputer");

        // Missing Private Data Password

        prefix = "MissingPrivateDataPassword.error.";
        errors.put(15000, prefix + "incorrectPassword");

        // CustomKey Password Missing Dialog

        prefix = "MissingCustomKey.error.";

        // Restore Panel
        
        prefix = RestorePanel.class.getSimpleName() + ".error.";
        // Keys here start with RestorePanel's simple class name, the same way as the login group.
        errors.put(13000, prefix + "noSpace");
        errors.put(13001, prefix + "readOnly");
        errors.put(13002, prefix + "incorrectGuestPassword");
        errors.put(13003, prefix + "invalidKey");
        errors.put(13004, prefix + "incorrectKey");
        
        // CPClient Backup.Attach 
        prefix = "Backup.Attach.error.";
        errors.put(17000, prefix + "archiveNotFound");
        errors.put(17001, prefix + "archiveAlreadyExists");
        errors.put(17002, prefix + "invalidArchive");
    }

    public static String get(CPErrors.Error error) {
        // The cast passes the params array as the varargs array itself rather than as a single
        // element.
        return get(error.getId(), (Object[]) error.getParams());
    }

    /**
     * params must not be null, since its length is read; calling with no extra arguments gives an
     * empty array.
     */
    public static String get(Integer errorCode, Object... params) {
        boolean appendErrorNumber = false;
        String id = errors.get(errorCode);
        // For an unknown code such as 9999, the message for 3002 is used and " (9999)" is appended
        // below, so the code still reaches the user.
        if (!LangUtils.hasValue(id)) {
            log.warning("Unable to find error message for error=" + errorCode);
            id = errors.get(3002);
            appendErrorNumber = true;
        }
        //Add the application name as the first parameter
        String appName = CPText.getAppName();
        // The caller's params shift up by one: for params ("x"), moreParams becomes {appName,
        // "x"}, so placeholder 0 is the app name and caller values start at 1.
        Object[] moreParams = new Object[params.length + 1];
        moreParams[0] = appName;
        for (int i=0; i < params.length; i++) {
            moreParams[i+1] = params[i];
        }

        String errorMessage = null;
        
        boolean proClient = AppModel.getInstance().isProClient();
        if ( proClient ) {
            //Check if this is a ProBackup error
            String proId = id + PRO_CLIENT_EXT;
            String tmp = CPText.getString(proId, moreParams);
            if ( !tmp.startsWith("!") ) {  // a leading "!" marks a missing key
                errorMessage = tmp;
            }
        }
        // Reached for non-pro clients and when the pro variant was missing.
        if ( errorMessage == null ) {
            errorMessage = CPText.getString(id, moreParams);
        }
        // This comes after either lookup, so the code is appended to the pro variant as well.
        if (appendErrorNumber) {
            errorMessage +=  " (" + errorCode + ")";
        }
        return errorMessage;
    }
}
