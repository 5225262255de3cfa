package com.ixlatra.common;

import java.util.Locale;

public interface CPConstant {
    public static final String UNKNOWN_USER_HOME = "Unknown";
    public static final String USER_COMPUTER_ALIAS_SEP = "'s ";

    public static final String C42_APP_BASE_NAME = "CrashPlan";
    /**
     * Derived with the default-locale toLowerCase. CPLogFormat compiles this value
     * case-insensitively to find the base name in log lines.
     */
    public static final String C42_APP_BASE_NAME_LOWER = C42_APP_BASE_NAME.toLowerCase();

    public static final String COPYRIGHT = "\u00A9 2009 Acme Vendor";

    /**
     * Ten locales in a fixed order. Dutch, Polish, Spanish and Swedish are built from language
     * codes because Locale has no constants for them.
     */
    public static final Locale[] SUPPORTED_LOCALES = { //
    Locale.CHINESE, //
            Locale.TRADITIONAL_CHINESE, //
            new Locale("nl"), //
            Locale.ENGLISH, //
            Locale.FRENCH, //
            Locale.GERMAN, //
            Locale.JAPANESE, //
            new Locale("pl"), //
            new Locale("es"), //
            new Locale("sv"), //
    };

    public static final String DEFERRED_PASSWORD = "${deferred}";
    /**
     * The same text as DEFERRED_PASSWORD with $, { and } escaped, so it can be passed to regex
     * methods such as String.matches or replaceAll.
     */
    public static final String DEFERRED_PASSWORD_MATCH = "\\$\\{deferred\\}";

    public interface Product {

        public static final String CPC_FREE_TRIAL = "B42_TRIAL"; // CPC Free Trial
        public static final String FREE = "B42_FREE"; // CPC Free
        public static final String BASIC = "B42_BASIC"; // CPH
        public static final String PRO = "B42_PRO"; // CPS
        public static final String CPC = "B42_CPC"; // CPC
        public static final String UPGRADE = "B42_PRO_UPGRADE"; // CPS PRO UPGRADE
        public static final String MEDIA_KIT = "B42_MEDIA_KIT"; // CP MEDIA KIT
        public static final String PLUS = "B42_PLUS";

        // Green is Personal (cph)
        // Blue is Consumer (cps)
        public static final String[] VALID_DESKTOP_LICENSES = { BASIC, PRO, UPGRADE };

        // Personal3 (cpp)
        public static final String B42_MASTER = "B42_MASTER";

        // Personal2
        public static final String B42_PRO_1 = "B42_PRO_1";
        public static final String B42_PRO_5 = "B42_PRO_5";
        public static final String B42_PRO_10 = "B42_PRO_10";
        public static final String B42_PRO_25 = "B42_PRO_25";
        public static final String B42_PRO_50 = "B42_PRO_50";
        public static final String B42_PRO_100 = "B42_PRO_100";
        public static final String B42_PRO_150 = "B42_PRO_150";
        public static final String B42_PRO_250 = "B42_PRO_250";
        public static final String B42_PRO_500 = "B42_PRO_500";
        public static final String B42_PRO_1000 = "B42_PRO_1000";
        public static final String B42_PRO_32767 = "B42_PRO_32767";

        // Personal1 (cpy - 1 year subscription)
        public static final String B42_1YR_5 = "B42_1YR_5";
        public static final String B42_1YR_10 = "B42_1YR_10";
        public static final String B42_1YR_25 = "B42_1YR_25";
        public static final String B42_1YR_50 = "B42_1YR_50";
        public static final String B42_1YR_100 = "B42_1YR_100";
        public static final String B42_1YR_150 = "B42_1YR_150";
        public static final String B42_1YR_250 = "B42_1YR_250";
        public static final String B42_1YR_500 = "B42_1YR_500";
        public static final String B42_1YR_1000 = "B42_1YR_1000";

        // Consumer (cpc)
        public static final String CPC_EXTENDED_50GB = "CPC_EXTENDED_50GB";
        public static final String CPC_EXTENDED_100GB = "CPC_EXTENDED_100GB";
        public static final String CPC_EXTENDED_200GB = "CPC_EXTENDED_200GB";
        public static final String CPC_EXTENDED_400GB = "CPC_EXTENDED_400GB";
        public static final String CPC_EXTENDED_750GB = "CPC_EXTENDED_750GB";
        public static final String CPC_EXTENDED_1000GB = "CPC_EXTENDED_1000GB";

        // These products for CPC_EXTENDED_50GB / CPC_EXTENDED_50GB_1YR
        public static final String SUFFIX_EXTENDED_2YR = "_2YR";
        public static final String SUFFIX_EXTENDED_3YR = "_3YR";
        public static final String CPC_EXTENDED_50GB_1YR = "CPC_EXTENDED_50GB_1YR";
        /**
         * Built by appending a suffix: "CPC_EXTENDED_50GB" + "_2YR" gives "CPC_EXTENDED_50GB_2YR".
         * The 1YR code above is a literal and is not built from a suffix.
         */
        public static final String CPC_EXTENDED_50GB_2YR = CPC_EXTENDED_50GB + SUFFIX_EXTENDED_2YR;
        public static final String CPC_EXTENDED_50GB_3YR = CPC_EXTENDED_50GB + SUFFIX_EXTENDED_3YR;

        // These should only be seen by the Cluster (for products purchased from CrashPlan)
        public static final String CPC_EXTENDED_XGB_1YR = "CPC_EXTENDED_XGB_1YR";
        public static final String CPC_EXTENDED_XGB_2YR = "CPC_EXTENDED_XGB_2YR";
        public static final String CPC_EXTENDED_XGB_3YR = "CPC_EXTENDED_XGB_3YR";

        // Enterprise
        public static final String APP_SERVER_4TB = "APP_SERVER_4TB"; // Application Server
        public static final String APP_SERVER_12TB = "APP_SERVER_12TB"; // Application Server 12 TB
        public static final String APP_SERVER_24TB = "APP_SERVER_24TB"; // Application Server 24 TB

        // Seeding
        public static final String SEED_BACKUP_GROUND = "SEED_BACKUP_GROUND";
        public static final String SEED_BACKUP_2_DAY = "SEED_BACKUP_2_DAY";
    }

    /**
     * Product type codes and the category arrays that group them, where a type may sit in several
     * arrays. For example, SEED_BACKUP is in both the physical-shipment list and the
     * continental-US list, and CPD is in both the emailed-license list and the checkout-allowed
     * list. B42_MASTER_LICENSE is in none of them.
     */
    public interface ProductTypes {
        public static final String CPC = "CPC";
        public static final String CPC_EXTENDED = "CPC_EXTENDED";
        public static final String CPD = "CPD";
        public static final String MEDIA = "MEDIA";

        public static final String HARDWARE = "HARDWARE";
        public static final String APPLICATION_SERVER = "APPLICATION_SERVER";
        public static final String SEED_BACKUP = "SEED_BACKUP";

        public static final String B42_MASTER_LICENSE = "B42_MASTER_LICENSE";
        public static final String B42_PRO_LICENSE = "B42_PRO_LICENSE";
        public static final String B42_1YR_LICENSE = "B42_1YR_LICENSE";

        public static final String[] CATEGORY__CPC_SUBSCRIPTION = { CPC, CPC_EXTENDED };
        public static final String[] CATEGORY__EMAILED_LICENSE = { CPD, B42_PRO_LICENSE, B42_1YR_LICENSE };
        public static final String[] CATEGORY__PHYSICAL_SHIPMENT = { MEDIA, HARDWARE, APPLICATION_SERVER, SEED_BACKUP };
        public static final String[] CATEGORY__RESTRICTED_TO_CONTINENTAL_US = { SEED_BACKUP };
        /**
         * Overlaps the emailed-license list in B42_PRO_LICENSE and B42_1YR_LICENSE, and the
         * physical-shipment list in APPLICATION_SERVER.
         */
        public static final String[] BUSINESS_PRODUCT_TYPES = { B42_PRO_LICENSE, B42_1YR_LICENSE, APPLICATION_SERVER };
        public static final String[] CATEGORY__GOOGLE_CHECKOUT_ALLOWED = { CPD, MEDIA, HARDWARE };
    }

    public enum Notification {
        BACKUP_STATUS, BACKUP_ALERT
    }

    /**
     * Keys for values attached to a notification: a backup status, a computer id, a guid, a list
     * of computer ids and a report start time in milliseconds.
     */
    public enum NotificationParams {
        BACKUP_STATUS, COMPUTER_ID, GUID, COMPUTER_ID_LIST, REPORT_START_DATETIME_IN_MILLIS
    }

    public enum DeliveryMethod {
        EMAIL, TWITTER
    }

    public enum NotifyDeliveryTime {
        ANY, MORNING, AFTERNOON, EVENING, NIGHT, NEVER
    }

    public interface ServerPorts {
        /**
         * 443 is the standard HTTPS port; the alternate port is a separate fixed value.
         */
        public static final int PUBLIC_SERVER_PORT = 443;
        public static final int ALTERNATE_PUBLIC_SERVER_PORT = 4282;
    }

    public interface Permission {
        public static final String AD_FREE = "admin.cpd.adFree";
    }

    /**
     * Short codes naming each application; CPP_SLAVE is the one code longer than three letters.
     */
    public interface AppCode {
        public static final String CPC = "CPC";
        public static final String CPD = "CPD";
        public static final String CPT = "CPT"; // Token server
        public static final String CPW = "CPW"; // Website including Proof server and Admin Panel, etc
        public static final String CPP = "CPP"; // CP Engine
        public static final String CPS = "CPS"; // Archive Server
        public static final String CPM = "CPM"; // Master Server
        public static final String CPP_SLAVE = "CPP_SLAVE";
    }
}
