/*
 * Starts the stub media server on the -Dmedia folder, prepares the Robolectric environment and
 * builds the chosen activity through its full setup. It then lets the main looper run for about
 * five seconds. Finally it prints the visible view tree of the activity and of the newest showing
 * dialog, followed by the requests the stub server received. The server is stopped in a finally
 * block whatever happens.
 */
package com.pelrira.vodauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrira.iptvauth.MyApplicationMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubserver.MediaServer;

/**
 * The README's start: runs the app in its host (Robolectric). With -Dcatalogue=<file> it first runs
 * that file's SQL on the VOD database, which nothing in the app downloads. Without -Dplay it starts
 * MainActivity; with -Dplay=<url> it starts PlayActivityMy on that URL against the stub server.
 * Then it prints what the screen shows. Not a test: surefire runs it only when named
 * (-Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The server starts before any activity exists, so it can answer the first request.
        MediaServer server = MediaServer.start(new File(System.getProperty("media", "src/test/resources/media")));
        try {
            // The host's device id and free space, which Robolectric leaves empty.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "launcher");
            File cache = new File(AppPaths.cacheDir);
            // Reports 1<<20 blocks in total and the host's real usable space as free and available
            // blocks. >> 12 turns bytes into 4096-byte blocks, so 8 GiB usable gives 2097152
            // blocks.
            ShadowStatFs.registerStats(cache, 1 << 20, (int) (cache.getUsableSpace() >> 12), (int) (cache.getUsableSpace() >> 12));
            // The VOD database that a device already holds: -Dcatalogue=<file>, one SQL statement a line.
            String catalogue = System.getProperty("catalogue");
            if (catalogue != null) {
                // Each non-blank line runs as one statement, so no statement can span lines.
                for (String statement : Files.readAllLines(new File(catalogue).toPath())) {
                    if (!statement.trim().isEmpty()) MyApplicationMain.getVodAuth().database.execSQL(statement);
                }
            }
            String url = System.getProperty("play");
            // Only the PlayUrl, PlayTitle and Mid extras are set; the title falls back to the URL
            // itself.
            Activity activity = url == null
                    ? Robolectric.buildActivity(MainActivity.class).setup().get()
                    : Robolectric.buildActivity(PlayActivityMy.class, new Intent()
                            .putExtra("com.pelrira.vod.PlayActivity.PlayUrl", url)
                            .putExtra("com.pelrira.vod.PlayActivity.PlayTitle", System.getProperty("title", url))
                            .putExtra("com.pelrira.vod.PlayActivity.Mid", System.getProperty("mid", "")))
                            .setup().get();
            // Fifty rounds of 100 ms of idle looper time plus 100 ms of real sleep. That gives
            // posted main-thread work and background threads about 5 s each to finish.
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            print(activity.getWindow().getDecorView(), "");
            // Only the most recent dialog is printed, and only while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== over it, " + dialog.getClass().getSimpleName() + " shows:");
                print(dialog.getWindow().getDecorView(), "");
            }
            System.out.println("== requests to the stub server: " + server.requests);
        } finally {
            server.stop();
        }
    }

    static void print(View view, String indent) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Names only app resources, whose ids have 0x7f as the top byte (0x7f0a0012 >>> 24 ==
        // 0x7f). Framework and generated ids print with no name.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Text views are printed only when they hold some text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && !name.isEmpty()) {
            System.out.println(indent + name + " (image)");
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            // Rows are built from the adapter with no convertView, and the method returns
            // afterwards, so on-screen row views are not printed a second time as children.
            AdapterView<?> list = (AdapterView<?>) view;
            System.out.println(indent + name + " (" + list.getAdapter().getCount() + " rows)");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, (ViewGroup) list), indent + "  ");
            }
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Indentation grows only under a named view, so unnamed wrapper layouts do not
                // deepen the output.
                print(((ViewGroup) view).getChildAt(i), indent + (name.isEmpty() ? "" : "  "));
            }
        }
    }
}
