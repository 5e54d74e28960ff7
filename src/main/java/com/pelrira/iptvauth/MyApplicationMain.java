/*
 * Runs once per process, before any activity. onCreate opens the default preferences, hands them
 * to AppPrefs and then builds IptvAuth and AppSettings, whose code reads those preferences, so
 * this order must be kept. Everything else is static state that other classes read and write
 * directly: the proxy, IP routing, Cronet switches and the port suffix. The static getters return
 * null until onCreate has run.
 */
package com.pelrira.iptvauth;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.pelrira.vodauth.AppSettings;

import java.util.HashMap;

/**
 * The application named by the manifest. It opens the preferences and keeps the two sessions: the
 * IPTV sign-in (IptvAuth) and the VOD settings (AppSettings), plus the network switches the player
 * reads.
 */
public class MyApplicationMain extends Application {
    /**
     * Set in onCreate; isWifiOrEthernet needs it for getSystemService.
     */
    static MyApplicationMain instance;
    static IptvAuth iptvAuth;
    static AppSettings vodAuth;

    public static boolean isMobileDevice = false;
    public static String deviceLicenseExpire = "";
    // Local SOCKS proxy: used only while both proxyEnabled and proxyConnected are set.
    public static boolean proxyEnabled = false;
    public static boolean proxyConnected = false;
    public static int proxyPort = 1080;
    public static String imei = "";
    // IP route: "host + pathPrefix" becomes "ip + ipPathPrefix" for a host listed in hostIpMap.
    public static boolean useIpRouting = false;
    /**
     * Starts empty, so no host is rerouted until entries are added.
     */
    public static HashMap<String, String> hostIpMap = new HashMap<>();
    public static String pathPrefix = "/hls2/";
    public static String ipPathPrefix = "/hls2/";
    public static boolean usingIpRoute;
    public static boolean quicActive;
    // Cronet needs its native engine, which is not available here, so it starts off.
    public static boolean cronetEnabled = false;
    public static boolean preferCronet = false;
    public static boolean cronetQuic;
    public static boolean cronetHttp2;
    // Replaces the ":17889" port of the play URLs; empty keeps the scheme's default port.
    public static String vodPortSuffix = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPrefs.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both AppPrefs fields must be set before AppSettings is built, because its reload copies
        // them.
        AppPrefs.editor = AppPrefs.prefs.edit();
        iptvAuth = new IptvAuth(this);
        vodAuth = new AppSettings(this);
    }

    public static AppSettings getVodAuth() {
        return vodAuth;
    }

    public static IptvAuth getIptvAuth() {
        return iptvAuth;
    }

    public static boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public static boolean isCronetAvailable() {
        return cronetEnabled;
    }

    public static boolean isWifiOrEthernet() {
        // Only an active network that is connected and is Wi-Fi or Ethernet counts. Mobile data,
        // or no network at all, gives false.
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }
}
