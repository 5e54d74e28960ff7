/*
 * Reads the device id from the Android secure settings and keeps the PIN and password in the
 * shared preferences. The fail counter only grows, once per reconnect call.
 */
package com.pelrira.iptvauth;

import android.content.Context;
import android.provider.Settings;

/**
 * The IPTV sign-in state: box id, PIN and password. The sign-in service itself is not part of
 * this app, so reconnect() grants nothing and only counts a failed sign-in.
 */
public class IptvAuth {
    Context context;
    public int authSuccessCount;
    public int authFailCount;

    public IptvAuth(Context context) {
        this.context = context;
    }

    public String getStbId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPin() {
        // Falls back to "0000" until setPin stores a value.
        return AppPrefs.prefs.getString("pin", "0000");
    }

    public void setPin(String pin) {
        // commit() writes synchronously, so the PIN is stored when setPin returns. The editor is
        // the shared AppPrefs one, so any other pending edits are committed with it.
        AppPrefs.editor.putString("pin", pin);
        AppPrefs.editor.commit();
    }

    public void setPassword(String password) {
        AppPrefs.editor.putString("password", password);
        AppPrefs.editor.commit();
    }

    public void reconnect() {
        authFailCount++;
    }
}
