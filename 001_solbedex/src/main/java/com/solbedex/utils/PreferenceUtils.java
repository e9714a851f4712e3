/*
 * Static access to the app-private SolbeDexPrefs file, one call per value.
 */
package com.solbedex.utils;

import android.content.Context;

/**
 * Reads and writes values of the "SolbeDexPrefs" preferences file.
 */
public final class PreferenceUtils {

    private static final String PREFERENCES_NAME = "SolbeDexPrefs";

    private PreferenceUtils() {
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after this sees the new value.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * @return the stored value, or an empty string when none is stored
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putInt(Context context, String key, int value) {
        // A key keeps one type: reading a key stored with putString through getInt throws
        // ClassCastException.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // defaultValue comes back only when the key is absent.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}
