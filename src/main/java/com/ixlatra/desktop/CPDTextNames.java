/*
 * Holds string keys as constants, grouped into nested interfaces and dotted prefixes so that
 * related keys share a stem. Most values are literals, or a parent constant plus a suffix. For
 * example, SETTINGS_BACKUP_TWITTER_AUTHORIZATION resolves to
 * "Settings.Backup.Twitter.Authorization". Keys built only from literals are compile-time
 * constants, so they are copied into the classes that read them. The two keys built from
 * getSimpleName are computed when the interface is initialized. Url.ARCHIVE_ENCRYPTION_KEY is the
 * one key shown being read: HelpDialog passes it to the config model's getUrl.
 */
package com.ixlatra.desktop;

import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.task.friends.FriendPanel;

public interface CPDTextNames {

    /**
     * Prefix for the Global group; Global.AUTOMATIC concatenates to "Global.Automatic", so
     * changing this value renames every key built on it.
     */
    public static final String GLOBAL = "Global";
    public interface Global {
        public static final String AUTOMATIC = GLOBAL + ".Automatic";
    }

    /**
     * Button keys are full literals under a lowercase "button." stem rather than being derived
     * from a shared constant.
     */
    public interface Button {
        public final static String START_BACKUP = "button.startBackup";
        public final static String SAVE = "button.save";
        public final static String RESTORE_FILES = "button.restoreFiles";
        public final static String GUEST_RESTORE = "button.guestRestore";
        public final static String BROWSE = "button.browse";
        public final static String SELECT = "button.select";
        public final static String YES = "button.yes";
        public final static String NO = "button.no";
        public final static String OK = "button.ok";
        public final static String CANCEL = "button.cancel";
    }

    public static final String BACKUP_MOVE_CONFLICT = "Backup.MoveConflict";

    public static final String ARCHIVE_DETAILS = "ArchiveDetails";

    public static final String BACKUP_ATTACH = "Backup.Attach";
    public static final String BACKUP_ATTACH_SUCCESS = BACKUP_ATTACH + ".Success";
    public static final String BACKUP_SOURCES_MENU = "Backup.Sources.Menu";

    public static final String BACKUP_SUGGEST_UPGRADE = "Backup.SuggestUpgrade";
    public static final String BACKUP_UPGRADE_REMINDER = "Backup.UpgradeReminder";

    public static final String SETTINGS = "Settings";
    /**
     * Each SETTINGS_* key appends to "Settings", so SETTINGS_GENERAL is "Settings.General".
     */
    public static final String SETTINGS_GENERAL = SETTINGS + ".General";
    public static final String SETTINGS_ACCOUNT = SETTINGS + ".Account";
    public static final String SETTINGS_NETWORK = SETTINGS + ".Network";
    public static final String SETTINGS_BACKUP = SETTINGS + ".Backup";
    /**
     * Built from SETTINGS rather than SETTINGS_BACKUP, but it yields the same stem:
     * "Settings.Backup.Exclusions".
     */
    public static final String SETTINGS_BACKUP_EXCLUSIONS = SETTINGS + ".Backup.Exclusions";
    public static final String SETTINGS_BACKUP_ADVANCED = SETTINGS + ".Backup.Advanced";

    public static final String SETTINGS_BACKUP_INBOUND = SETTINGS + ".Backup.Inbound";
    public static final String SETTINGS_BACKUP_EMAIL = SETTINGS + ".Backup.Email";
    public static final String SETTINGS_BACKUP_TWITTER = SETTINGS + ".Backup.Twitter";
    /**
     * Chained from another derived key, so a change to SETTINGS or SETTINGS_BACKUP_TWITTER carries
     * through to this one.
     */
    public static final String SETTINGS_BACKUP_TWITTER_AUTHORIZATION = SETTINGS_BACKUP_TWITTER + ".Authorization";

    public static final String SETTINGS_SECURITY = SETTINGS + ".Security";
    public static final String SETTINGS_SECURITY_PRIVATE_DATA_PASSWORD = SETTINGS_SECURITY + ".PrivateDataPassword";
    public static final String SETTINGS_SECURITY_CONFIRM_KEY = SETTINGS_SECURITY + ".ConfirmKeyChange";
    public static final String SETTINGS_SECURITY_CHANGE_PRIVATE_DATA_PASSWORD = SETTINGS_SECURITY + ".ChangePrivateDataPassword";

    /**
     * The value is plural while the constant name is singular, so DESTINATION_FRIEND becomes
     * "Destinations.Friends".
     */
    public static final String DESTINATION = "Destinations";
    public static final String DESTINATION_OVERVIEW = DESTINATION + ".Overview";
    public static final String DESTINATION_FRIEND = DESTINATION + ".Friends";
    public static final String DESTINATION_COMPUTER = DESTINATION + ".Computers";
    public static final String DESTINATION_FOLDER = DESTINATION + ".Folder";
    public static final String DESTINATION_ONLINE = DESTINATION + ".Online";
    public static final String DESTINATION_BACKUP_PORTLET = DESTINATION + ".BackupPortlet";

    /**
     * A literal equal to SETTINGS + ".Backup.Selection"; SETTINGS_BACKUP_SELECTION below is an
     * alias with the same value.
     */
    public static final String BACKUP_SELECTION = "Settings.Backup.Selection";
    public static final String SETTINGS_BACKUP_SELECTION = BACKUP_SELECTION;
    /**
     * The key is the simple class name "BandwidthSelector", so renaming that class changes the
     * key; because it uses a method call, it is not a compile-time constant.
     */
    public static final String SETTINGS_NETWORK_BANDWIDTH = BandwidthSelector.class.getSimpleName();

    /**
     * Likewise "FriendPanel", taken from the class name when the interface is initialized.
     */
    public static final String FRIENDS = FriendPanel.class.getSimpleName();
    public static final String PRODUCT = "Product";
    public static final String BACKUP_SOURCE = "BackupPanel.BackupSourcePanel";
    /**
     * Resolves to "BackupPanel.BackupSourcePanel.BackupPortlet".
     */
    public static final String BACKUP_SOURCE_BACKUP_PORTLET = BACKUP_SOURCE + ".BackupPortlet";

    public interface Error {
        public final static String SYSTEM = "error.global.system";
        public final static String READ_FILE = "Error.readFile";
        public final static String WRITE_FILE = "Error.writeFile";
    }

    public interface Url {
        public final static String ARCHIVE_ENCRYPTION_KEY = "url.helpArchiveEncryptionKey";
    }

    public static final String SECURITY_KEY = "SecurityKey";
    public static final String SECURITY_KEY_CREATE = "SecurityKey.Create";
    public static final String MISSING_DATA_PASSWORD = "MissingPrivateDataPassword";
    public static final String MISSING_CUSTOM_KEY = "MissingCustomKey";
    public static final String RESTORE_CUSTOM_KEY_PROMPT = "Restore.CustomKeyPrompt";
    public static final String RESTORE_DATA_PASSWORD_PROMPT = "Restore.DataPasswordPrompt";
    public static final String HELP = "help";
    /**
     * Placed apart from the other settings keys but built the same way, giving
     * "Settings.Backup.Versioning".
     */
    public static final String SETTINGS_BACKUP_VERSIONING = SETTINGS + ".Backup.Versioning";
}
