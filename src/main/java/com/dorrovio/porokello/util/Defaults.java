/*
 * Holds app-wide constant values: intent action and extra keys with a broadcast permission name,
 * server and MQTT endpoints with a user agent and topic prefixes, starting version numbers, and
 * default settings for location reading and the interface. The private constructor prevents
 * instances. Every member is a static final primitive or String literal, so it is a compile-time
 * constant and its value is copied into the code that uses it.
 */
package com.dorrovio.porokello.util;

public final class Defaults {
    private Defaults() {
    } // only static variables

    // intent stuff:
    public final static String INTENT_FILTER = "com.dorrovio.porokello.PorokelloService.BroadcastReceiver";
    public final static String INTENT_PERMISSION = "com.dorrovio.porokello.permission.IPC_BROADCAST";
    public final static String INTENT_UNIQUE_ID = "com.dorrovio.porokello.PorokelloService.uniqueId";
    public final static String INTENT_VIEW_ACTION = "com.dorrovio.porokello.viewAction";
    public final static String INTENT_VIEW_ACTION_CATEGORY = "com.dorrovio.porokello.viewActionCat";
    public final static String INTENT_VIEW_ACTION_ACTION = "com.dorrovio.porokello.viewActionAction";
    public final static String INTENT_VIEW_ACTION_VALUE = "com.dorrovio.porokello.viewActionValue";
    public final static String INTENT_VIEW_ACTION_TEXT = "com.dorrovio.porokello.viewActionText";
    public final static String INTENT_VIEW_ACTION_TARGET = "com.dorrovio.porokello.viewActionTarget";

    // other stuff:
    public final static String UTF_8 = "UTF-8";
    public final static int g_doubleClickDelay = 3500; // ms

    // proxy server stuff:
    public final static String g_defServerUrl = "https://app-server.example";
    public final static String g_userAgent = "mobile_porokello2";

    public static final String g_defMqttUrl = "tcp://203.0.113.10:1883";
    public static final String g_defMqttPrefix = "YOUR_MQTT_PREFIX";
    public static final String g_subscribePrefix = "loc/";

    // versions:
    public static final String g_defaultAppVersion = "00.00.00";
    /**
     * Written in the three-part form that Utils.versionStringToInt parses, where "1.0.0" becomes
     * 1*10000 + 0*100 + 0 = 10000.
     */
    public static final String g_defAppVersionAvailable = "1.0.0";
    public static final long g_defAppVersionReminded = 0;
    public final static int g_defMessageVersionAvailable = 0;
    public final static int g_defMessageVersionRed = 0;
    public final static int g_defDisclaimerVersion = 1;
    public final static int g_defDisclaimerVersionAccepted = 0;
    public final static int g_defDisclaimerVersionAvailable = 1;

    // read/report defaults:
    public final static int g_defGpsReadInterval = 4000;
    public final static int g_defReadInterval = 2;
    public final static int g_defRetryReadInterval = 30;
    public static final float g_defAccuracyThreshold = 150f;
    public static final int g_defSightningDurationFlag = 0;

    // general defaults:
    public final static int g_defReindeerBell = 1;
    public final static boolean g_defLightsState = true;
    public final static boolean g_defKeepAppForeground = true;
    public final static boolean g_defNightModeState = false;
}
