/*
 * Mixes two kinds of state. Static fields are shared by the whole player: preferences, download
 * limits, timeouts, TLS setup and debug counters. Instance fields hold the session kept on the one
 * object MyApplicationMain creates. The constructor must run after AppPrefs is filled, because
 * reload copies its preferences and editor, and it opens the VOD database that the screens query
 * directly through the database field. The device id and PIN are read from IptvAuth on every call,
 * not cached.
 */
package com.pelrira.vodauth;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.MyApplicationMain;

import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import n0.VodDatabaseHelper;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The VOD session that MyApplicationMain.getVodAuth() returns: the player's settings and counters,
 * the preferences, the VOD database, the PIN (kept by IptvAuth), the debug flag and the values every
 * request of the player carries.
 */
public class AppSettings implements VodAuth {
    // 1 = MediaPlayer, 3 = ExoPlayer; PlayActivityMy.onCreate sets it.
    public static int playerType;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Static, so every screen and every session object share one segment manager and one set of
     * mode listeners.
     */
    static SegmentManager downloadManager = new SegmentManager();
    static ModeNotifier modeListeners = new ModeNotifier();
    static String controlConfig = "";
    public static String serverUrl = "https://media-host.example";

    // Requests
    static int connectTimeoutMs = 10000;
    static int readTimeoutMs = 15000;
    /**
     * Built when the class loads, from the platform's default trust store; createSslContext puts
     * this one manager into every new TLS context.
     */
    static X509TrustManager trustManager = defaultTrustManager();
    static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    static boolean okHttpEnabled = true;
    // Local file server (proxy.ProxyServer) that serves the cache directory to the player.
    static boolean proxyEnabled = true;
    static boolean logEnabled = false;

    // Downloading: downloadChunks (first batch) and fetchSegments (while playing)
    static boolean prefetchEnabled = true;
    static int startSegmentCount = 3;
    static int playlistSegmentLimit = 3;
    static int liveSegmentLimit = 5;
    static int prefetchSegments = 5;
    static int prefetchCount = 5;
    static int segmentKeepCount = 5;
    static int lowMemorySegmentCount = 2;
    static int splitCount = 4;
    static int maxChunks = 4;
    static long segmentTimeoutMs = 30000;
    static long downloadTimeout = 30000;

    // Counters of the debug overlay
    static int startedDownloads;
    static int finishedDownloads;
    static long downloadSpeed;
    static int downloadFailed;
    static long downloadSpeedAt;
    static int segmentFetchCount;
    static int segmentDoneCount;
    static int blockFetchCount;
    static long bandwidth;
    static int prefetchFailed;
    static long prefetchAt;
    static long stallStartMs;
    static long stallEndMs;
    static long stallDurationMs;
    long bufferTotalMs;
    long playStartMs;
    long statsStartMs;
    long bytesDownloaded;

    // The position shown while the player is not playing (ms, -1 = none).
    int pendingPosition = -1;
    int dataMode;
    boolean active;
    String region = "";
    String lastFailedUrl;
    ArrayList<String> fallbackHosts = new ArrayList<>();
    SQLiteDatabase database;
    Context context;
    boolean debugMode;
    boolean authorized;

    public AppSettings(Context context) {
        this.context = context;
        reload();
        // Opened once per session object; every screen uses this one connection through the
        // database field.
        database = new VodDatabaseHelper(context).getWritableDatabase("");
    }

    // The VOD preferences are the app's preferences.
    void reload() {
        // Copies the references, so prefs and prefsEditor match AppPrefs only as of the last
        // reload call.
        prefs = AppPrefs.prefs;
        prefsEditor = AppPrefs.editor;
    }

    @Override
    public String getPin() {
        // Delegates to IptvAuth, so this is the "pin" preference, or "0000" when it is unset.
        return MyApplicationMain.getIptvAuth().getPin();
    }

    @Override
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    String getDeviceId() {
        return MyApplicationMain.getIptvAuth().getStbId();
    }

    // "user:password" for the Basic header; the sign-in service is not rebuilt, so no password.
    String getCredentials() {
        // With the device id "abc" the result is "abc:", which a Basic header reads as user "abc"
        // with an empty password.
        return getDeviceId() + ":";
    }

    static String getUserAgent() {
        // On a device reporting release "9" this gives "VodAuth/1.10.6 (Linux; Android 9)".
        return "VodAuth/1.10.6 (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    static SSLContext createSslContext(String url) {
        try {
            // Creates a fresh context on every call, holding the shared trust manager, the default
            // key managers (null) and the default randomness. Any failure is rethrown unchecked.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            return context;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the system's default CA certificates, and the cast below
            // expects the first manager to be an X509TrustManager.
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The host of url, the part before MyApplicationMain.pathPrefix; "" when there is none.
    String extractHostKey(String url) {
        int start = url.indexOf("://") + 3;
        int end = url.indexOf(MyApplicationMain.pathPrefix, start);
        // end > start also turns a prefix directly after the scheme into an empty key.
        return end > start ? url.substring(start, end) : "";
    }

    void reportFailedUrl(String url) {
        lastFailedUrl = url;
    }

    boolean isDebugMode() {
        return debugMode;
    }

    void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    boolean isLowMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // lowMemory is the system's flag that available memory has fallen below its threshold. It
        // is queried fresh on every call.
        return info.lowMemory;
    }

    String getErrorMessage(String message) {
        return message;
    }
}
