/*
 * Holds app-wide constants: the API host, provider id, version and platform that getURL puts into
 * requests, a rating flag, a request code equal to ConnectModule's 70, and string key names.
 */
package io.lanrivel.protect.util;

public class PPConstants {

    public static final String AUTHORITY = "api.provider.example";
    public static final String PROVIDER = "YOUR_PROVIDER_ID";
    public static final String VERSION = "1.0.1";
    public static final String PLATFORM = "android";
    public static final boolean showRating = true;

    public static final int START_VPN_PROFILE = 70;

    public static final String SP_NODE = "node";
    public static final String SP_USER = "user";
    public static final String SP_PASS = "pass";
    public static final String SP_CHECK = "check";
    public static final String SP_FIRST = "first";
    public static final String SP_LAST_PROFILE = "last_profile";
    public static final String SP_LAST_UPDATE = "last_update";
}
