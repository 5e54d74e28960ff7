/*
 * Builds one CronetEngine lazily and caches it. The synchronized getter makes the first call build
 * it once, even when several threads call at the same time, and every later call returns that same
 * engine.
 */
package com.pelrira.iptvauth;

import android.content.Context;

import org.chromium.net.CronetEngine;

/**
 * One Cronet engine for the app, built with the QUIC and HTTP/2 switches of MyApplicationMain.
 * Without an installed Cronet provider the builder throws.
 */
public class CronetProvider {
    static CronetEngine engine;

    public static synchronized CronetEngine getEngine(Context context) {
        if (engine == null) {
            // The QUIC and HTTP/2 switches are read only at this first build, so changing them
            // later leaves the cached engine as it was.
            engine = new CronetEngine.Builder(context)
                    .enableQuic(MyApplicationMain.cronetQuic)
                    .enableHttp2(MyApplicationMain.cronetHttp2)
                    .build();
        }
        return engine;
    }
}
