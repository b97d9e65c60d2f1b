/*
 * Static getters and setters over the default SharedPreferences, with one key constant per
 * setting. Every write goes through apply, so it is stored asynchronously while later reads
 * already see the new value. Several settings pair a defaulted getter with a contains-based check,
 * because an absent key and a stored default value otherwise read the same.
 */
package com.welvito.androidfilter.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored settings, in its default shared preferences.
 */
public class Preferences {
    private static final String CLIENT_ID = "client_id";
    private static final String SITE_ID = "site_id";
    private static final String SITE_KEY = "site_key";
    private static final String HOSTNAME = "hostname";
    private static final String GDPR = "gdpr";
    private static final String USER_ID = "user_id";
    private static final String LOCAL_DOMAINS = "local_domains";
    private static final String LOCAL_USER_DOMAINS = "local_user_domains";
    private static final String LOCAL_RESOLVERS = "local_resolvers";
    private static final String DEVICE_UUID = "device_uuid";

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getClientID(Context context) {
        // Returns an empty string when unset. Use getClientIDOrNull or isClientIDSet to tell an
        // absent id from a stored empty one.
        return get(context).getString(CLIENT_ID, "");
    }

    public static String getClientIDOrNull(Context context) {
        return get(context).getString(CLIENT_ID, null);
    }

    public static void setClientID(Context context, String clientId) {
        get(context).edit().putString(CLIENT_ID, clientId).apply();
    }

    public static boolean isClientIDSet(Context context) {
        // Tests presence only, so a stored empty string still counts as set.
        return getClientIDOrNull(context) != null;
    }

    /**
     * Removing the key, rather than storing an empty string, is what makes isClientIDSet false
     * again. MainActivity.updateContent then shows the registration screen.
     */
    public static void resetClientID(Context context) {
        get(context).edit().remove(CLIENT_ID).apply();
    }

    public static int getSiteID(Context context) {
        // An unset site id reads as 0 and cannot be told apart from a stored 0.
        return get(context).getInt(SITE_ID, 0);
    }

    public static void setSiteID(Context context, int siteId) {
        get(context).edit().putInt(SITE_ID, siteId).apply();
    }

    public static String getSiteKey(Context context) {
        return get(context).getString(SITE_KEY, "");
    }

    public static void setSiteKey(Context context, String siteKey) {
        get(context).edit().putString(SITE_KEY, siteKey).apply();
    }

    public static boolean isSiteKeySet(Context context) {
        // Presence check, so a stored empty key still counts as set.
        return get(context).contains(SITE_KEY);
    }

    public static String getHostname(Context context) {
        return get(context).getString(HOSTNAME, "");
    }

    public static void setHostname(Context context, String hostname) {
        get(context).edit().putString(HOSTNAME, hostname).apply();
    }

    public static boolean isHostnameSet(Context context) {
        // Presence check, so a stored empty hostname still counts as set.
        return get(context).contains(HOSTNAME);
    }

    public static boolean getGdprFlag(Context context) {
        return get(context).getBoolean(GDPR, false);
    }

    public static void setGdprFlag(Context context, boolean gdpr) {
        get(context).edit().putBoolean(GDPR, gdpr).apply();
    }

    /**
     * Null while the server has given no user id.
     */
    public static Long getUserId(Context context) {
        // The contains check is what allows a null result, because getLong always returns a
        // number. The 0 default is never actually returned.
        return get(context).contains(USER_ID) ? get(context).getLong(USER_ID, 0) : null;
    }

    public static void setUserId(Context context, Long userId) {
        // Null removes the key so that getUserId reports null again.
        if (userId == null)
            get(context).edit().remove(USER_ID).apply();
        else
            get(context).edit().putLong(USER_ID, userId).apply();
    }

    /**
     * The server's local domains together with the ones the user typed when registering.
     */
    public static Set<String> getLocalDomains(Context context) {
        // The set from getStringSet must not be modified, so it is copied before addAll merges in
        // the user's domains.
        Set<String> domains = new HashSet<>(get(context).getStringSet(LOCAL_DOMAINS, new HashSet<>()));
        // The union drops duplicates. For example, {a.lan} and {a.lan, b.lan} give two entries.
        domains.addAll(get(context).getStringSet(LOCAL_USER_DOMAINS, new HashSet<>()));
        return domains;
    }

    /**
     * Stores a copy, so later changes to the caller's set do not reach the stored one.
     */
    public static void setLocalDomains(Context context, Set<String> domains) {
        get(context).edit().putStringSet(LOCAL_DOMAINS, new HashSet<>(domains)).apply();
    }

    public static void setLocalUserDomains(Context context, Set<String> domains) {
        get(context).edit().putStringSet(LOCAL_USER_DOMAINS, new HashSet<>(domains)).apply();
    }

    public static Set<String> getLocalResolvers(Context context) {
        // Returns a copy that callers may modify freely.
        return new HashSet<>(get(context).getStringSet(LOCAL_RESOLVERS, new HashSet<>()));
    }

    public static void setLocalResolvers(Context context, Set<String> resolvers) {
        get(context).edit().putStringSet(LOCAL_RESOLVERS, new HashSet<>(resolvers)).apply();
    }

    public static String getDeviceUUID(Context context) {
        // Null until Util.getDeviceUUID stores one on first use.
        return get(context).getString(DEVICE_UUID, null);
    }

    public static void setDeviceUUID(Context context, String uuid) {
        get(context).edit().putString(DEVICE_UUID, uuid).apply();
    }
}
