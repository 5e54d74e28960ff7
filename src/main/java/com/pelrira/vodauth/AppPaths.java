/*
 * Fixes the cache path once, when the class loads, and creates the folder and any missing parents
 * in the static initializer. The directory therefore exists before any code uses cacheDir.
 */
package com.pelrira.vodauth;

import java.io.File;

/**
 * The one cache directory of the player: segments, markers, the local index.m3u8 and snapshot
 * images. Android points java.io.tmpdir at the app's cache directory. The path ends with a
 * separator, because names are appended to it directly.
 */
public class AppPaths {
    public static String cacheDir = System.getProperty("java.io.tmpdir") + "/myiptv/";
    // The local playlist as proxy.ProxyServer serves cacheDir on 127.0.0.1:8092.
    public static String localPlaylistUrl = "http://127.0.0.1:8092/index.m3u8";

    static {
        // Returns false when the folder already exists, which is the normal case after the first
        // start.
        new File(cacheDir).mkdirs();
    }
}
