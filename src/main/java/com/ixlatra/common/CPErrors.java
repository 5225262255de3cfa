/*
 * Numeric error codes grouped by the screen or operation they belong to, with each group kept in
 * its own band of a thousand. Login is in the 1000s, Reauthorize in the 2000s, Global in the
 * 3000s, and so on up to Cluster in the 18000s. Error pairs one code with optional string
 * parameters in a serializable value. getReauthorizeError relies on the Reauthorize band to pick
 * such codes out of a collection.
 */
package com.ixlatra.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public interface CPErrors {

    public interface Cluster {
        public final static int INVALID_SLAVE_RELATIONSHIP = 18000;
        public final static int INVALID_COMPUTER = 18001;
        public final static int INVALID_PROVIDER_RELATIONSHIP = 18002;
        public final static int UNREACHABLE_ADDRESS = 18003;
        public final static int INVALID_MASTER_LICENSE_KEY = 18004;
        public final static int INVALID_EXISTING_SERVER = 18005;
    }

    public interface Import {
        public final static int ARCHIVE_NOT_FOUND = 17000;
        public final static int ARCHIVE_ALREADY_EXISTS = 17001;
        public final static int INVALID_ARCHIVE = 17002;
    }

    public interface AddFriendDestination {
        public final static int UNKNONWN_OFFER_CODE = 16000;
        public final static int OWN_COMPUTER = 16001;
    }

    public interface UseDataPassword {
        public final static int INCORRECT_PASSWORD = 15000;
    }

    public interface Config {
        public final static int CONFLICTING_CONFIG = 14000;
    }

    public interface Restore {
        public final static int NO_SPACE = 13000;
        public final static int READ_ONLY = 13001;
        public final static int INCORRECT_GUEST_PASSWORD = 13002;
        public final static int INVALID_KEY = 13003;
        public final static int INCORRECT_KEY = 13004;
    }

    public interface PreferencesPanel {
        public final static int MACHINE_NAME_BLANK = 12000;
        public final static int INVALID_DAYS = 12001;
        public final static int BACKUP_WARNING_TOO_LARGE = 12002;
        public final static int MAX_VERSIONS_INVALID = 12003;
        public final static int INVALID_MINUTES = 12004;
        public final static int INVALID_SCAN_TIME = 12005;
        public final static int LOCATION_BIND_FAILED = 12006;
        public final static int NETWORK_PORT_INVALID = 12007;
        public final static int DATA_PASSWORD_ACCOUNT = 12008;
        public final static int INVALID_REGULAR_EXPRESSION = 12009;
        public final static int SECURITY_INVALID_CUSTOM_KEY = 12010;
        public final static int TWITTER_SETUP = 12011;
        public final static int TWITTER_BAD_PIN = 12012;
    }

    public interface AccountInformation {
        public final static int LICENSE_KEY_INVALID = 11001;
        public final static int SERVER_ADDRESS_MISSING = 11002;
        public final static int SERVER_ADDRESS_INVALID = 11003;
        public final static int SERVER_SECONDARY_ADDRESS_INVALID = 11004;
    }

    public interface FriendInvite {
        public final static int BLANK_EMAIL = 10001;
        public final static int INVALID_EMAIL = 10002;
        public final static int FRIENDSHIP_ALREADY_EXISTS = 10003;
    }

    public interface ChangePassword {
        public final static int CURRENT_PASSWORD = 7000;
    }

    public interface LicenseActivation {
        // Could not activate the license because user/computer are not the owner of the license key.
        public final static int INELIGIBLE_LICENSE = 6000;
        public final static int LICENSE_DOES_NOT_EXIST = 6001;
        public final static int LICENSE_UNAVAILABLE = 6002;
    }

    public interface Global {
        public final static int LOGIN_REQUIRED = 3000;
        public final static int CPC_UNAVAILABLE = 3001;
        /**
         * An unknown or unhandled exception in captured in the CPD main loop.
         * This is a placeholder until the exception can be given an error code.
         */
        public final static int SYSTEM = 3002;
        public final static int REQUIRED_UPGRADE = 3003;
        public final static int UPGRADING = 3004;
        public final static int INVALID_MANIFEST_PATH = 3005;
        public final static int BLANK_NAME = 3006;
        /**
         * Drive path already used.
         */
        public final static int DRIVE_PATH_ALREADY_USED = 3007;
        public static final int PEER_UNAVAILABLE = 3008;
    }

    /**
     * Codes here must stay within 2000 to 2999, because getReauthorizeError finds them only by
     * that range. A new code outside it would not be treated as a reauthorize error.
     */
    public interface Reauthorize {
        public final static int INVALID_LOGIN_TOKEN = 2000;
        public final static int INVALID_USERNAME = 2001;
        public final static int INACTIVE_USERNAME = 2002;
        public final static int INVALID_COMPUTER = 2003;
        public final static int SECURITY_KEY_MISMATCH = 2005;
        public final static int PERMISSION_DENIED = 2006;
        public final static int USER_BLOCKED = 2007;
        public final static int INACTIVE_COMPUTER = 2008;
        public final static int DEAUTHORIZED = 2009;
    }

    /**
     * Login codes run from 1001 to 1024 without a gap. New ones belong below 2000 so they are not
     * taken for reauthorize errors.
     */
    public interface Login {
        public final static int BLOCKED_USERNAME = 1001;
        public final static int INVALID_EMAIL = 1002;
        public final static int INVALID_PASSWORD = 1003;
        public final static int DUPLICATE_ACCOUNT = 1004;
        public final static int INVALID_REGISTRATION_KEY = 1005;
        public final static int DUPLICATE_GUID = 1006;
        public final static int INVALID_NAME = 1007;
        public final static int ANONYMOUS_PEER = 1008;
        public final static int COMPUTER_LIMIT_REACHED = 1009;
        public final static int CPC_VERSION_OLD = 1010;
        public final static int CPC_VERSION_NEW = 1011;
        public final static int INCORRECT_LOGIN_USERNAME = 1012;
        public final static int INCORRECT_LOGIN_PASSWORD = 1013;
        public final static int USERNAME_IS_AN_EMAIL = 1014;
        public final static int LDAP_REQUIRED = 1015;
        public final static int LDAP_ERROR = 1016;
        public final static int DEFERRED_PASSWORD_REQUIRES_LDAP = 1017;
        public final static int INACTIVE_COMPUTER = 1018;
        public final static int PERMISSION_DENIED = 1019;
        /**
         * @parameters [username]
         */
        public final static int BLOCKED_REGISTRATION = 1020;
        /**
         * If a user tries to log in using their email address and the email address is not unique to a single account
         */
        public final static int INVALID_LDAP_LOGIN_USERNAME = 1021;
        /**
         * A situation arose where the user must re-attempt registration.
         */
        public static final int REATTEMPT_LOGIN = 1022;
        public final static int CLIENTS_BLOCKED = 1023;
        public final static int SLAVE_CLUSTER = 1024;
    }

    /**
     * An error code with string parameters. Its identity is the code alone, since equals and
     * hashCode ignore params.
     */
    class Error implements Serializable, Comparable<Integer> {
        private static final long serialVersionUID = -8756073258536031263L;

        final int id;
        final String[] params;

        public Error(int id, String... params) {
            this.id = id;
            // Stores the varargs array itself, and getParams returns that same array. A call with
            // no params gives an empty array; an explicit null leaves params null.
            this.params = params;
        }

        @Override
        public int hashCode() {
            // Together with equals, this makes two Errors with the same id but different params
            // hash alike and compare equal, so a HashSet keeps only one of them.
            return this.id;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Error) {
                return this.id == ((Error) obj).id;
            }
            return false;
        }

        public int getId() {
            return this.id;
        }

        public String[] getParams() {
            return this.params;
        }

        /**
         * Compares the id with a plain Integer, not with another Error: id 1003 against 2000 gives
         * -1, and against 1003 gives 0. A null argument throws NullPointerException when unboxed.
         */
        public int compareTo(Integer o) {
            final int thisVal = this.id;
            final int anotherVal = o;
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }

        /**
         * Returns the first element, in the collection's iteration order, that lies within 2000 to
         * 2999; for the list [1003, 2006, 2001] it returns 2006. An empty collection, or one with
         * no such code, gives null. A null element throws NullPointerException on unboxing.
         */
        public static Integer getReauthorizeError(Collection<Integer> errors) {
            for (Integer e : errors) {
                if (e >= 2000 && e <= 2999) {
                    return e;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("CPErrors.Error[");
            buffer.append("id = ").append(this.id);
            // Arrays.toString prints "null" when params is null.
            buffer.append(", params = ").append(Arrays.toString(params));
            buffer.append("]");
            return buffer.toString();
        }

    }

}
