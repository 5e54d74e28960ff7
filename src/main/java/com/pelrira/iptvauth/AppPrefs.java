/*
 * Shares one SharedPreferences and one editor across the app as static fields; any call made
 * before MyApplicationMain.onCreate finds them null.
 */
package com.pelrira.iptvauth;

import android.content.SharedPreferences;

/**
 * The app's preferences. MyApplicationMain.onCreate sets both fields before any screen opens.
 */
public class AppPrefs {
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    // "theme" is "dark" (the default) or "bright".
    public static boolean isDarkTheme() {
        // Any stored value other than "dark" counts as bright.
        return prefs.getString("theme", "dark").equals("dark");
    }
}
