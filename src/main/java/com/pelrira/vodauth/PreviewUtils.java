/*
 * Helpers for Android TV launcher content: reading a video id from a deep-link URI and deleting
 * preview and watch-next rows tagged with a fixed package name.
 */
package com.pelrira.vodauth;

import android.content.Context;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class PreviewUtils {
    private static final String TAG = PreviewUtils.class.getSimpleName();

    private PreviewUtils() {
    }

    /**
     * Accepts only a path of exactly two segments starting with "playvideo", so /playvideo/42
     * yields "42"; anything else yields an empty string.
     */
    static String getVideoIdFromUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        if (paths.size() == 2 && TextUtils.equals(paths.get(0), "playvideo")) {
            return paths.get(1);
        } else {
            return new String();
        }
    }

    static void clearPreviewPrograms(Context context) {
        // sqlEscapeString wraps the name in quotes so it can be concatenated into both selections
        // as a string literal.
        String packageName = DatabaseUtils.sqlEscapeString("com.pelrira.vod");
        context.getContentResolver().delete(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_PACKAGE_NAME + "=" + packageName, null);
        context.getContentResolver().delete(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_PACKAGE_NAME + "=" + packageName, null);
    }
}
