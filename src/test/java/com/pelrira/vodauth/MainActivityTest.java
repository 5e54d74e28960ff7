/*
 * Drives MainActivity under Robolectric against a local MediaServer and a catalogue seeded into
 * the app database: one genre, one title and two episodes, the second with pg 1. The main case
 * walks the genre, title and episode lists by item clicks. Along the way it checks that the poster
 * request reaches the server and what the play intent carries. It then takes the locked episode
 * and the settings through PinDialog and opens each of the menu's three entries. A second case
 * starts the activity from a playvideo link. setUp has to run before the activity is built,
 * because the lists show the seeded rows.
 */
package com.pelrira.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;

import dialogs.QrCodeDialog;
import n0.WorldCupDialog;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import settings.SettingsDialog;

import java.io.File;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both as the movie's url and the first episode's, and checked verbatim as the PlayUrl
     * extra handed to the player.
     */
    static final String HLS = "https://media-host.example/hls2/vod/sample/movie/1001/index.m3u8";
    MediaServer server;

    @Before
    public void setUp() throws Exception {
        // Glide outlives a test in the sandbox: a fresh one, so its disk cache does not answer for the server.
        Glide.tearDown();
        // Serves files from the test media folder and records each request line in requests, which
        // the poster loop polls.
        server = MediaServer.start(new File("src/test/resources/media"));
        SQLiteDatabase db = MyApplicationMain.getVodAuth().database;
        // This genre row gives the genre list its second entry after the All row, which is why the
        // count below is 2.
        db.execSQL("insert into genreinfo(genre) values(?)", new Object[]{"Drama"});
        db.execSQL("insert into movie(mid,genre,name,url,srt,pg,isNew) values(?,?,?,?,?,?,?)", new Object[]{"1001", "Drama", "Series", HLS, "en.srt", 0, 1});
        // Episode 1: isNew 1 makes its tvNew badge visible, and pg 0 lets a click start
        // PlayActivityMy at once.
        db.execSQL("insert into episode(mid,name,url,srt,pg,isNew) values(?,?,?,?,?,?)", new Object[]{"1001", "Episode 1", HLS, "en.srt", 0, 1});
        // Episode 2: pg 1 shows the lock icon and sends its click through PinDialog; once unlocked
        // it starts PlayActivity, not PlayActivityMy as Episode 1 does.
        db.execSQL("insert into episode(mid,name,url,srt,pg,isNew) values(?,?,?,?,?,?)", new Object[]{"1001", "Episode 2", "https://media-host.example/download/1001/movie.ts", "", 1, 0});
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a fresh row view through the adapter instead of reading laid-out children, so a row
     * can be checked without the list being measured or scrolled.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsCatalogueAndPlaysPick() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView genres = activity.findViewById(R.id.lvGenre);
        assertEquals(2, genres.getAdapter().getCount());
        assertEquals(activity.getString(R.string.all), ((TextView) row(genres, 0).findViewById(R.id.genreName)).getText().toString());
        // Position 1 is the seeded Drama genre; picking it fills lvVod with its one title.
        shadowOf(genres).performItemClick(1);

        ListView titles = activity.findViewById(R.id.lvVod);
        assertEquals("Series", ((TextView) row(titles, 0).findViewById(R.id.tvVodTitle)).getText().toString());
        // The poster loads off the main thread, so the loop sleeps 50 ms and drains the main
        // looper up to 100 times, about 5 s, until the server has logged the poster request.
        for (int i = 0; i < 100 && !server.requests.contains("GET /ServiceAPI/files/1001/poster.jpg"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(server.requests.contains("GET /ServiceAPI/files/1001/poster.jpg"));
        shadowOf(titles).performItemClick(0);

        ListView episodes = activity.findViewById(R.id.lvEpisode);
        assertEquals(View.VISIBLE, row(episodes, 0).findViewById(R.id.tvNew).getVisibility());
        assertEquals(View.VISIBLE, row(episodes, 1).findViewById(R.id.ivLock).getVisibility());
        shadowOf(episodes).performItemClick(0);
        // getNextStartedActivity removes the intent it returns, so the null checks below see only
        // activities started after this point.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivityMy.class.getName(), started.getComponent().getClassName());
        assertEquals(HLS, started.getStringExtra("com.pelrira.vod.PlayActivity.PlayUrl"));
        assertEquals("Episode 1", started.getStringExtra("com.pelrira.vod.PlayActivity.PlayTitle"));
        assertEquals("1001", started.getStringExtra("com.pelrira.vod.PlayActivity.Mid"));

        // A locked pick asks the PIN and plays nothing yet.
        shadowOf(episodes).performItemClick(1);
        PinDialog pin = (PinDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getNextStartedActivity());
        String right = MyApplicationMain.getVodAuth().getPin();
        // Picks a PIN sure to differ from the stored one: 0000 when the right PIN is 9999,
        // otherwise 9999.
        pin.checkPin(right.equals("9999") ? "0000" : "9999");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        pin.checkPin(right);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The menu key opens a list of items: item 1 is the QR code dialog, item 0 the settings
        // behind the PIN, item 2 WorldCupDialog.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof QrCodeDialog);
        // Settings ask the PIN: a wrong one is refused, the right one unlocks the lock mode.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pin = (PinDialog) ShadowDialog.getLatestDialog();
        pin.checkPin(right.equals("9999") ? "0000" : "9999");
        shadowOf(Looper.getMainLooper()).idle();
        // After a wrong PIN the same dialog is still the latest one and still showing.
        assertSame(pin, ShadowDialog.getLatestDialog());
        assertTrue(pin.isShowing());
        pin.checkPin(right);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsDialog);
        Spinner lockMode = ShadowDialog.getLatestDialog().findViewById(R.id.option_pglock_spinner);
        assertTrue(lockMode.isEnabled());
        // Selection 1 of the lock-mode spinner is stored as pglock_type "channel" once the looper
        // runs the selection callback.
        lockMode.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("channel", AppPrefs.prefs.getString("pglock_type", ""));
        ShadowDialog.getLatestDialog().dismiss();
        // Leaving the PIN dialog opens them with the lock mode fixed.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A back key-up is sent straight to the PIN dialog, so no PIN is entered before settings
        // open.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsDialog);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.option_pglock_spinner).isEnabled());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WorldCupDialog);
    }

    @Test
    public void playvideoLinkPlaysTitle() {
        // The path's last segment is the seeded movie's mid, so the started intent carries its
        // name, Series, as the title.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vodauth://com.pelrira.vod/playvideo/1001"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Series", started.getStringExtra("com.pelrira.vod.PlayActivity.PlayTitle"));
    }
}
