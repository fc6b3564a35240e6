/*
 * Central table of SharedPreferences keys and of the int codes stored under some of them.
 * Fragments open the file named by FILE_PREFERENCE and read or write entries by these keys. A
 * key's text must stay fixed, or values saved earlier are no longer found.
 */
package com.zenvotra.vpn.classes;

public class PreferencesConst {
    public static final String COUNTRY_CURRENT = "current_country";
    public static final String COUNTRY_CURRENT_CODE = "current_country_code";
    /**
     * The default code and the default name (next constant) form one pair and should be changed
     * together.
     */
    public static final String COUNTRY_CURRENT_CODE_DEFAULT = "de";
    public static final String COUNTRY_CURRENT_DEFAULT = "Germany";
    public static final String COUNTRY_CURRENT_IP = "current_ip";

    public static final String NOTIFICATION_ID = "notification_id";
    /**
     * Notification kind values: NOTIFICATION_NONE is 0, the int default, and NOTIFICATION_LOADER
     * is negative, apart from the positive codes 3 to 5.
     */
    public static final int NOTIFICATION_NONE = 0;
    public static final int NOTIFICATION_LOADER = -1;
    public static final int NOTIFICATION_GET_TURBO = 3;
    public static final int NOTIFICATION_FREE_VS_TURBO = 4;
    public static final int NOTIFICATION_BUY_TURBO = 5;

    public static final String NOTIFICATION_TURN_ON = "notification_turn_on";
    public static final String NOTIFICATION_VIEW = "notification_view";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_VIEW = "view";

    /**
     * Name of the preferences file. FragmentChangePassword opens it with MODE_PRIVATE to read
     * "udid" and to store "password" and "token".
     */
    public static final String FILE_PREFERENCE = "zenvoTra";
    public static final String CONNECT_ON_START = "connect_on_start";
    public static final String CONNECT_STATUS = "connect_status";
    public static final String IS_CONFIRM_VPN_CERT = "IS_CONFIRM_VPN_CERT";
    public static final String TIME_CONECTING_ANIMATION_START = "time_connecting_anim";

    public static final String RIGHT_FIREWALL = "firewall";
    public static final String RIGHT_BLOCK_ANALYTICS = "blockAnalytics";
    public static final String RIGHT_TRACKING_PROTECTION = "trackingProtection";
    public static final String RIGHT_BAND_WITH_SAVER = "bandWidthSaver";
    public static final String RIGHT_ADBLOCK = "adblock";
    /**
     * States stored under CONNECT_STATUS: negatives for failures (-1, -3), 0 for disconnected,
     * then 1 and 2 on the way to connected.
     */
    public static final int CONNECT_STATUS_ERROR = -1;
    public static final int CONNECT_STATUS_DISCONNECT = 0;
    public static final int CONNECT_STATUS_CONNECTING = 1;
    public static final int CONNECT_STATUS_CONNECT = 2;
    public static final int CONNECT_STATUS_LOST_CONNECTION = -3;
    /**
     * Derived from the connected state as 2 + 1 = 3, just past the status range. 3 is also
     * NOTIFICATION_GET_TURBO, so a stored int only has meaning together with the key it was saved
     * under.
     */
    public static final int ANIMATE_FROM_CONNECT = CONNECT_STATUS_CONNECT + 1;
    public static final int ANIMATE_FROM_CONNECTING = 4;

    public static final String FIREWALL = "firewall_stat";
    public static final String INTERNET_LOST = "internet_lost";
    public static final String TRACKERS = "trackers";
    public static final String ANALYTICS = "analytics";
    public static final String ADVERTISING = "advertising";
    public static final String TUN_IS_DOWNLOADED = "tun_is_downloaded";
    public static final String FIRST_START = "first_start";
    public static final String START_ON_SYSTEM_BOOT_WITH_CONNECTED_STATE = "start_on_system_boot_with_connected_state";
    public static final String START_ON_SYSTEM_BOOT_WITH_DISCONNECTED_STATE = "start_on_system_boot_with_disconnected_state";
    public static final String START_ON_SYSTEM_BOOT_WITH_DISCONNECTED_STATE1 = "start_on_system_boot_with_disconnected_state1";
    public static final String LAST_SISTEM_START_TIME = "last_system_start_time";

    /**
     * Keys for two stored moments: when the connection was made and when the counters were last
     * refreshed.
     */
    public static final String MOMENT_OF_CONNECT = "time_connect";
    public static final String MOMENT_OF_LAST_COUNTERS_UPDATE = "time_of_last_counters_update";

}
