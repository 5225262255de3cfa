/*
 * Names of the system property keys read across the program, held as string constants, with
 * default values for some of the mail timings. Interface fields are implicitly public, static and
 * final. String constants are inlined into the classes that use them, so changing a value needs
 * those classes recompiled. In the shown code, SystemProperties reads BUILD_ENV for isDevEnv and
 * isPrdEnv, and USER_NAME for getUserName.
 */
package com.renrilin.utils;

/**
 * All possible system property strings are defined in this interface.
 * 
 */
public interface SystemProperty {
    
    /**
     * Address to bind to; the HTTPS listener has its own key, HTTP_SSL_BIND_ADDRESS.
     */
    public static final String BIND_ADDRESS = "c42.bind.address";
    
    /**
     * Keys for the outgoing mail connection; the password key only names the property, and its
     * value comes from wherever that property is set.
     */
    public static final String EMAIL_HOST_NAME = "c42.system.email.host";
    public static final String EMAIL_USER_NAME = "c42.system.email.username";
    public static final String EMAIL_PASSWORD = "c42.system.email.password";
    public static final String EMAIL_SSL = "c42.system.email.ssl";
    public static final String EMAIL_DISCONNECT_DELAY = "c42.system.email.disconnectDelay";
    /**
     * 2 * 60 * 1000 = 120000, which is two minutes when read as milliseconds.
     */
    public static final long EMAIL_DISCONNECT_DELAY_DEFAULT = 2 * 60 * 1000;
    public static final String EMAIL_RETRY_DELAY = "c42.system.email.retry.delayInMillis";
    /**
     * 15 * 60 * 1000 = 900000 milliseconds, matching the delayInMillis suffix of the key above.
     */
    public static final long EMAIL_RETRY_DELAY_DEFAULT = 15 * 60 * 1000;
    public static final String EMAIL_RETRY_COUNT = "c42.system.email.retry.count";
    public static final int EMAIL_RETRY_COUNT_DEFAULT = 192;// 48 hours on 15 minute increments

    /**
     * Keys for error-report mail, separate from the general mail keys above.
     */
    public static final String ERROR_EMAIL_SENDER = "c42.system.error.email.sender";
    public static final String ERROR_EMAIL_RECIPIENT = "c42.system.error.email.recipient";
    public static final String ERROR_EMAIL_ENABLED = "c42.system.error.email.enabled";
    public static final String ERROR_EMAIL_DELAY = "c42.system.error.email.delay";

    /**
     * A switch for mail in general, distinct from the error-mail enable key.
     */
    public static final String EMAIL_DISABLED = "c42.system.email.disabled";

    /**
     * SystemProperties.isPrdEnv treats a missing value as "dev", and isDevEnv returns false when
     * it is missing, so with the key unset neither reports true; both compare case-insensitively
     * against SystemPropertyValues.
     */
    public static final String BUILD_ENV = "c42.system.build.env";
    public static final String HOST = "c42.system.host";

    public static final String FARM_JNDI_HOSTS = "c42.system.farm.jndi.hosts";

    /**
     * Names the property that holds the default encryption key; the key itself is not stored here.
     */
    public static final String DEFAULT_ENCRYPTION_KEY = "c42.encryption.key";

    public static final String SERVER_PORT_PREFIX = "c42.port.prefix";

    public static final String SSL_ENABLED = "c42.system.ssl.enabled";
    public static final String SSL_HOST = "c42.system.ssl.host";
    public static final String NOW = "c42.system.now";
    public static final String BATCH_JOB_STATUS_ROOT_DIR = "c42.batchjob.status.dir";

    /**
     * The standard JVM property for the current user's account name, unlike the program-specific
     * keys around it.
     */
    public static final String USER_NAME = "user.name";

    public static final String UPGRADE_DIR = "c42.upgrade.path";
    public static final String UPGRADE_KEEP = "c42.upgrade.numOldUpgradesToKeep";

    public static final String COMMON_DATA_FOLDER = "c42.app.commonDataFolder";

    /**
     * Unlike the other keys, this one is upper case and has no dots.
     */
    public static final String COMPUTER_NAME = "COMPUTERNAME";
    
    public static final String C42_LIBRARY_PATH = "c42.library.path";
    
    public static final String SEED_SECURE_RANDOM = "c42.seed.random";
    
    /**
     * Keys for the REST setup: a script source, an authenticator and the mappings.
     */
    public static final String REST_SOURCE = "c42.rest.groovy.source";
    public static final String REST_AUTH = "c42.rest.authenticator";
    public static final String REST_MAPPING = "c42.rest.mapping";
    public static final String NOTIFY_MAPPING = "c42.merchantnotification.mapping";
    
    /**
     * Path, password and alias of a keystore, read as properties like the rest.
     */
    public static final String MLK_KEYSTORE_PATH = "c42.masterlicense.keystore.path";
    public static final String MLK_KEYSTORE_PASS = "c42.masterlicense.keystore.pass";
    public static final String MLK_KEYSTORE_ALIAS = "c42.masterlicense.keystore.alias";
    /**
     * This key, HTTP_EXTERNAL_SSL_PORT and the daily and hourly service keys use a different
     * prefix from most others, so a search by one prefix misses them.
     */
    public static final String CLUSTER_ENABLE_SERVLET_FILTER = "b42.cpc.servlet.enableFilter";
    
    // timing
    public static final String SCHEDULING_INTERVAL = "c42.scheduler.interval";
    public static final String SCHEDULING_STAGGERED_START = "c42.scheduler.staggerstart";
    public static final String ACTIVEMQ_DATA_STORE = "c42.activemq.data.store.name";
    
    // web server properties
    public static final String HTTP_PORT = "c42.http.port";
    /**
     * Thread pool bounds and connection timeout for the web server.
     */
    public static final String HTTP_MAX_THREADS = "c42.http.max.threads";
    public static final String HTTP_MIN_THREADS = "c42.http.min.threads";
    public static final String HTTP_CONNECTION_TIMEOUT = "c42.http.connection.timeout";
    public static final String HTTP_SSL_PORT = "c42.https.port";
    public static final String HTTP_EXTERNAL_SSL_PORT = "b42.app.https.port";
    public static final String HTTP_SSL_KEYSTORE = "c42.https.keystore";
    public static final String HTTP_SSL_KEYSTORE_PASS = "c42.https.keystore.pass";
    public static final String HTTP_SSL_KEYSTORE_TYPE = "c42.https.keystore.type";
    public static final String HTTP_SSL_BIND_ADDRESS = "c42.https.bind.address";
    
    // daily services
    public static final String DAILY_ENABLED = "b42.app.daily.services.enabled";
    /**
     * The per-service switches below share the prefix of DAILY_ENABLED, next to a default runtime
     * key.
     */
    public static final String DAILY_DEFAULT_RUNTIME = "b42.app.daily.services.defaultRuntime";
    public static final String DAILY_USAGEUPDATER_ENABLED = "b42.app.daily.services.usageUpdater.enabled";
    public static final String DAILY_CONNECTIONALERTER_ENABLED = "b42.app.daily.services.connectionAlerter.enabled";
    public static final String DAILY_DISKVACUUMER_ENABLED = "b42.app.daily.services.vacuumer.enabled";
    public static final String DAILY_DATABASEDUMP_ENABLED = "b42.app.daily.services.db.dump.enabled";
    public static final String DAILY_SLAVESYNCH_ENABLED = "b42.app.daily.services.slaveSynchService.enabled";
    public static final String DAILY_ARCHIVERECORD_ENABLED = "b42.app.daily.services.archive-records.enabled";
    public static final String DAILY_BACKUPREPORTER_ENABLED = "b42.app.daily.services.backupReporter.enabled";
    public static final String DAILY_DAILYDEACTIVATOR_ENABLED = "b42.app.daily.services.deactivater.enabled";
    public static final String DAILY_UNUSEDSUBSCRIPTION_ENABLED = "b42.app.daily.services.unusedSubscriptionsAlerter.enabled";
    // hourly services
    public static final String HOURLY_ENABLED = "b42.app.hourly.services.enabled";
    /**
     * Per-service switches for the hourly group, next to HOURLY_ENABLED.
     */
    public static final String HOURLY_DISKSPACE_ENABLED = "b42.app.hourly.services.diskSpaceAlerter.enabled";
    public static final String HOURLY_LICENSE_ENABLED = "b42.app.hourly.services.licenseAlerter.enabled";
    public static final String HOURLY_LDAPSYNCH_ENABLED = "b42.app.hourly.services.ldapSynch.enabled";
}
