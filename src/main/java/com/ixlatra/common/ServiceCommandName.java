/*
 * Defines the text of each service command as a constant, so code that issues a command and code
 * that matches it use the same string. It also names the subset offered for auto completion,
 * together with the characters that trigger it. The auto-complete list holds only part of the
 * names; CLEAN_ALL, DUMP_ALL and the backup maintenance names, for example, are not in it. The
 * activation array is empty, so no character starts completion.
 */
package com.ixlatra.common;

/**
 * Every field of an interface is implicitly public, static and final, so each constant is shared
 * by any implementer, and the final modifiers add nothing. AUTO_ACTIVATION_CHARS is just as final
 * even though it does not say so.
 */
public interface ServiceCommandName {

    final String ALERT_ADD = "alert.add";
    final String ALERT_REMOVE = "alert.remove";
    final String AUTO_IDLE = "auto.idle";
    final String BACKUP_CLEAR_MANIFEST = "backup.clearManifest";
    final String BACKUP_ENTITY_CHECK = "backup.entityCheck";
    final String BACKUP_FLUSH_PENDING = "backup.flushPending";
    final String BACKUP_NOT_READY = "backup.notReady";
    final String BACKUP_OUT_OF_SPACE = "backup.outOfSpace";
    final String BACKUP_READY = "backup.ready";
    final String BACKUP_SCAN = "backup.scan";
    final String BACKUP_VALIDATE = "backup.validate";
    final String BACKUP_REPLACE = "backup.replace";
    final String BACKUP_RESET_PROPS = "backup.resetProps";
    final String BACKUP_MAINT = "backup.maint";
    final String BACKUP_MAINT_START = "backup.maint.start";
    final String BACKUP_MAINT_STOP = "backup.maint.stop";
    final String BACKUP_STATUS = "backup.status";
    final String BACKUP_DIAGNOSE_BLOCK_MANIFEST = "backup.diagnoseBlockManifest";
    final String BACKUP_VERIFY_BLOCK_MANIFEST = "backup.verifyBlockManifest";
    final String BACKUP_REPAIR_FILE_MANIFEST = "backup.repairFileManifest";
    final String BACKUP_CLEAR_FILE_MANIFEST = "backup.clearFileManifest";
    final String BACKUP_PRUNE_FILE_HISTORIES = "backup.pruneFileHistories";
    final String BACKUP_DISCONNECT = "backup.disconnect";
    final String BACKUP_SELECT = "backup.select";
    final String BACKUP_RESET_WORK_QUEUES = "backup.resetWorkQueues";
    final String CLEAN = "clean";
    /**
     * The two-word forms keep a space between their words, while DUMP_ALL_LEGACY joins the same
     * words with a dot. These are separate constants, so "dump all" and "dump.all" are distinct
     * strings to any code that compares them.
     */
    final String CLEAN_ALL = "clean all";
    final String DEAUTHORIZE = "deauthorize";
    final String DUMP = "dump";
    final String DUMP_ALL = "dump all";
    final String DUMP_ALL_LEGACY = "dump.all";
    final String EXIT = "exit";
    final String FAKE_DOWNLOAD = "fake.download";
    final String FAKE_UPGRADE = "fake.upgrade";
    final String FORCE_IDLE = "force.idle";
    final String GARBAGE_COLLECT = "gc";
    final String GUID = "guid";
    final String KEY = "key";
    final String LOG = "log";
    final String PAUSE = "pause";
    final String PAUSE_SYSTEM = "pause.system";
    final String PAUSE_TARGET = "pause.target";
    final String DISCONNECT = "disconnect";
    final String RECONNECT = "reconnect";
    final String RECONNECT_AUTHORITY = "reconnectAuthority";
    /**
     * This is a second, two-letter value beside RECONNECT_AUTHORITY. The strings differ, so a
     * matcher that checks only one of the constants will not accept the other spelling.
     */
    final String RECONNECT_AUTHORITY_SHORT = "ra";
    final String REAUTHORIZE = "reauthorize";
    final String RESET_AUTHORITY = "resetAuthority";
    final String RESET_CONNECT_ATTEMPTS = "resetConnectAttempts";
    final String RESTART = "restart";
    final String RESUME = "resume";
    final String RESUME_SYSTEM = "resume.system";
    final String SAFETY_CONNECT_CHECK = "safetyConnectCheck";
    final String SEND_LOG = "send.log";
    final String SHOW_STATS = "show.stats";
    final String SLEEP = "sleep";
    final String START_CONNECTION_DISCOVERY = "startConnectionDiscovery";
    final String STOP = "stop";
    final String TEST_DATA = "td";
    final String WINDOW_SIZE = "window.size";
    /**
     * The constant's name and its value differ: SET_PROPERTY holds "system.property".
     */
    final String SET_PROPERTY = "system.property";
    final String ALERT_CONNECTED = "alertConnected";
    final String SEND_AUTHORIZE = "sendAuthorize";
    final String RENEW_SUBSCRIPTIONS = "renew.subs";
    final String ARCHIVE_RECORDS = "archive.records";
    final String LICENSE_ALERTER = "license.alerter";
    final String DISKSPACE_ALERTER = "diskspace.alerter";
    final String EXPORT_DATABASE = "export.database";
    final String ADMIN_BACKUP_ALERTER = "admin.backup.alerter";
    final String ADMIN_BACKUP_REPORTER = "admin.backup.reporter";

    /**
     * This group of directory-synch names shares the "ldap.synch." prefix with a distinct last
     * segment, and none of them is in the auto-complete list.
     */
    final String LDAP_SYNCH = "ldap.synch.job";
    final String LDAP_SYNCH_ACCEPT = "ldap.synch.accept";
    final String LDAP_SYNCH_REJECT = "ldap.synch.reject";
    final String TEST_EMAIL = "test.email";
    final String WAKEUP_CONTENT_AUTO_SYNC = "wakeupContentAutoSync";

    // Commands offered for auto completion.
    public static final String[] AUTO_COMPLETE_COMMANDS = { ALERT_ADD, ALERT_REMOVE, AUTO_IDLE,
            BACKUP_CLEAR_MANIFEST, BACKUP_ENTITY_CHECK, BACKUP_FLUSH_PENDING, BACKUP_SCAN, BACKUP_STATUS, CLEAN,
            DEAUTHORIZE, DUMP, EXIT, FORCE_IDLE, GARBAGE_COLLECT,
            GUID, LOG, PAUSE, PAUSE_SYSTEM, DISCONNECT, RECONNECT, REAUTHORIZE, RESTART, RESUME, RESUME_SYSTEM,
            BACKUP_SELECT, SEND_LOG, SHOW_STATS,
            WINDOW_SIZE };

    // empty on purpose: no character activates auto complete.
    public char[] AUTO_ACTIVATION_CHARS = new char[] {};
}
