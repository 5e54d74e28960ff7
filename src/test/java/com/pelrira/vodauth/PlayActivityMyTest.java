/*
 * Drives PlayActivityMy under Robolectric against a local MediaServer. The checks cover what the
 * activity downloads into AppPaths.cacheDir, the local playlist it hands to ExoPlayer, and what it
 * shows and posts to the session endpoints. Each case calls start to build the activity with the
 * play extras, then uses waitFor to let background downloads finish. waitFor spins the main looper
 * between real sleeps. setUp fixes the device id, free space and the jump hint flag. tearDown runs
 * end so the download pool is idle before stop and destroy, then stops the server. Player events
 * are injected through fire and keys through key. A small MPEG-TS audio segment is built by hand
 * for the audio track case.
 */
package com.pelrira.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;
import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;

import dialogs.ResumeAskMyDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityMyTest {
    static final String HLS = "https://media-host.example/hls2/vod/sample/movie/1001/index.m3u8";
    static final File MEDIA = new File("src/test/resources/media");
    /**
     * Cache directory where downloaded segments, their .done markers, index.m3u8 and snapshot
     * images appear; the paths below are built by joining strings onto it.
     */
    static final String DIR = AppPaths.cacheDir;
    MediaServer server;
    ActivityController<PlayActivityMy> controller;
    PlayActivityMy activity;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start(MEDIA);
        // Sets ANDROID_ID to a known value before any activity reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test");
        // 1 << 20 = 1048576 blocks leaves room for the cache; lowSpaceAlertClosesWithoutPlaying
        // lowers it to 1000 to get the low-space alert.
        freeSpace(1 << 20);
        // Sets jump_hint_shown before any activity starts, so every case begins with the hint
        // marked as shown.
        AppPrefs.editor.putBoolean("jump_hint_shown", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // The finally stops the server even when end times out or throws, so the next case can
        // start its own on a free port.
        try {
            // Cases that already tore the activity down set controller to null to skip this.
            if (controller != null) end();
        } finally {
            server.stop();
        }
    }

    // Pauses; the play task that pause cancels ends first, and what it posted runs before stop and destroy.
    void end() throws Exception {
        controller.pause();
        // Polls for up to 15 s until downloadExecutor has neither a running nor a queued task.
        waitFor(() -> activity.downloadExecutor.getActiveCount() == 0 && activity.downloadExecutor.getQueue().isEmpty(), 15000);
        controller.stop().destroy();
    }

    static void freeSpace(int blocks) {
        // Registers the same count as total, free and available blocks for the cache path, so
        // StatFs reads there report that space.
        ShadowStatFs.registerStats(new File(DIR), blocks, blocks, blocks);
    }

    void start(String url, String mid, String subtitle) {
        // setup() runs create, start and resume, so any dialog the activity opens in those, such
        // as the resume, wifi or low-space one, is showing when start returns.
        controller = Robolectric.buildActivity(PlayActivityMy.class, new Intent()
                .putExtra("com.pelrira.vod.PlayActivity.PlayUrl", url)
                .putExtra("com.pelrira.vod.PlayActivity.PlayTitle", "Movie")
                .putExtra("com.pelrira.vod.PlayActivity.Mid", mid)
                .putExtra("com.pelrira.vod.PlayActivity.Subtitle", subtitle)).setup();
        activity = controller.get();
    }

    // Runs the main looper (clock still, so ExoPlayer's live playlist is never judged stuck) until cond holds.
    static void waitFor(Callable<Boolean> cond, int ms) throws Exception {
        // Each pass tests cond, fails once waited reaches ms, drains due main-looper tasks, then
        // sleeps 20 ms for background threads; 15000 ms allows 750 passes, about 15 s of real
        // time.
        for (int waited = 0; !cond.call(); waited += 20) {
            assertTrue("timed out", waited < ms);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more drain, so tasks posted along with the state that met cond have run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitPlaying() throws Exception {
        // A current media item only means the activity has handed the player its source; playback
        // need not have begun.
        waitFor(() -> activity.exoPlayer.getCurrentMediaItem() != null, 15000);
    }

    // Delivers a player event to the activity's Player.Listeners the way ExoPlayer does.
    @SuppressWarnings("unchecked")
    void fire(ListenerSet.Event<Player.Listener> event) throws Exception {
        // Reads the player's private listeners field by reflection, which ties this helper to that
        // field name in the player class.
        Field field = activity.exoPlayer.getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        ((ListenerSet<Player.Listener>) field.get(activity.exoPlayer)).sendEvent(-1, event);
        // Drains what the listeners posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void key(int code) {
        // Sends down then up, so handlers on either event see a full press.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static String read(String path) throws Exception {
        // Decodes with the default charset; each comparison is between two reads done the same way
        // or against ASCII text.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    AlertDialog alert() {
        // Casts the latest dialog, so call it only while an AlertDialog is the latest one shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void click(int button) {
        alert().getButton(button).performClick();
        // Drains the main looper so the handler's effects, such as finishing, are visible to the
        // next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchesPlaylistFromFallbackHostAndHandsLocalIndexToPlayer() throws Exception {
        // The url passed to start names the host media-down, yet the playlist is fetched exactly
        // once; the only way it can arrive is through this fallback host.
        MyApplicationMain.getVodAuth().fallbackHosts.add("media-host.example");
        start(HLS.replace("media-host", "media-down"), "1001", "");
        waitPlaying();
        assertEquals(AppPaths.localPlaylistUrl, activity.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(1, server.requests.stream().filter(r -> r.endsWith("1001/index.m3u8")).count());
        // Each of the three segments has a .done marker and the same bytes as the served file.
        for (int i = 0; i < 3; i++) {
            String seg = "seg" + i + ".ts";
            assertTrue(new File(DIR + seg + ".done").exists());
            assertEquals(read(MEDIA + "/hls2/vod/sample/movie/1001/" + seg), read(DIR + seg));
        }
        // The local index keeps the header and EXTINF lines and lists segments by bare file name,
        // with no host.
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.000000,\nseg0.ts\n#EXTINF:10.000000,\nseg1.ts\n"
                + "#EXTINF:10.000000,\nseg2.ts\n", read(DIR + "index.m3u8"));
    }

    @Test
    public void asksToResumeSavedPositionAndSavesItOnPause() throws Exception {
        // Saved position 25 s of a 40 s title.
        MyApplicationMain.getVodAuth().database.execSQL("insert into resumelist(mid,position,duration) values(?,?,?)", new Object[]{"1001", 25, 40});
        start(HLS, "1001", "");
        ResumeAskMyDialog ask = (ResumeAskMyDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Nothing is fetched while the resume question is open.
        assertFalse(server.requests.toString().contains("index.m3u8"));
        ask.findViewById(R.id.yes).performClick();
        waitPlaying();
        // 25 s less 5 s lies in the second segment: the download and the local playlist start there.
        assertTrue(read(DIR + "index.m3u8").contains("#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:10.000000,\nseg1.ts\n"));
        // Starting at seg1 means seg0 is never requested.
        assertFalse(server.requests.toString().contains("seg0.ts"));

        // The position and duration (s) that the 5 s sampler takes from the player.
        activity.positionSec = 700;
        activity.durationSec = 1000;
        // Pausing finishes the activity and writes positionSec and durationSec to resumelist; the
        // row read back holds 700 and 1000.
        controller.pause();
        assertTrue(activity.isFinishing());
        Cursor row = MyApplicationMain.getVodAuth().database.rawQuery("select position,duration from resumelist where mid=?", new String[]{"1001"});
        assertTrue(row.moveToFirst());
        assertEquals(700, row.getInt(0));
        assertEquals(1000, row.getInt(1));
        row.close();
        // Torn down here and controller cleared, so tearDown does not pause a finished activity
        // again.
        controller.stop().destroy();
        controller = null;
    }

    @Test
    public void resumeNearTheEndStartsFromTheBeginningWithoutAsking() throws Exception {
        // 32 s of 40 s leads to a start from seg0 with no dialog, while 25 s in the case above
        // asks.
        MyApplicationMain.getVodAuth().database.execSQL("insert into resumelist(mid,position,duration) values(?,?,?)", new Object[]{"1001", 32, 40});
        start(HLS, "1001", "");
        waitPlaying();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ResumeAskMyDialog);
        assertTrue(read(DIR + "index.m3u8").contains("#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.000000,\nseg0.ts\n"));
    }

    @Test
    public void seekKeysJumpWholeSegmentsAndShowSnapshotPreviews() throws Exception {
        start(HLS, "1001", "");
        waitPlaying();
        // Playing: the snapshot archive is fetched 20 s later and unpacked into the cache.
        fire(l -> l.onIsPlayingChanged(true));
        // The first snapshot image appearing in the cache shows that the archive was unpacked; the
        // wait allows 40 s.
        waitFor(() -> new File(DIR + "0000000001-s.jpg").exists(), 40000);

        // One right press jumps one 10 s segment: from 0 the target reads 00:10, and both the
        // forward bar and its snapshot preview show.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("00:10", ((TextView) activity.findViewById(R.id.tvFFTime)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.layoutFoward));
        assertEquals(View.VISIBLE, visibility(R.id.layoutSnapshotFF));
        // Moves the clock 500 ms so tasks delayed up to that long run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After the jump the download reaches seg3 and the local playlist restarts at sequence 1
        // with seg1.
        waitFor(() -> server.requests.contains("GET /hls2/vod/sample/movie/1001/seg3.ts")
                && new File(DIR + "index.m3u8").exists() && read(DIR + "index.m3u8").contains("SEQUENCE:1\n#EXTINF:10.000000,\nseg1.ts"), 15000);

        // Left from 10 s goes back one segment to 00:00, and the playlist restarts at sequence 0.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.tvRWTime)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.layoutRewind));
        assertEquals(View.VISIBLE, visibility(R.id.layoutSnapshotREW));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(() -> new File(DIR + "index.m3u8").exists() && read(DIR + "index.m3u8").contains("SEQUENCE:0\n#EXTINF:10.000000,\nseg0.ts"), 15000);

        // Past the last of the four segments the jump stays on the last one.
        fire(l -> l.onIsPlayingChanged(true));
        // Four presses from 0 would reach 40 s, but the last of the four segments starts at 30 s,
        // so the target stops at 00:30.
        for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("00:30", ((TextView) activity.findViewById(R.id.tvFFTime)).getText().toString());
    }

    @Test
    public void showsSubtitleCueAtThePlayerPosition() throws Exception {
        AppPrefs.editor.putString("subtitle_lang", "por").putString("subtitle_size", "big").commit();
        start(HLS, "1001", "http://media-files.example/SubtitleApi/files/1001/por.srt");
        waitPlaying();
        waitFor(() -> activity.subtitleTrack != null, 10000);
        // The served por.srt yields three cues.
        assertEquals(3, activity.subtitleTrack.cues.size());
        // At 2000 ms the cue "Bom dia." is due; the 100 ms clock step lets the subtitle update
        // run.
        activity.exoPlayer.seekTo(2000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, visibility(R.id.txtSubtitles));
        assertEquals("Bom dia.", ((TextView) activity.findViewById(R.id.txtSubtitles)).getText().toString());
        // Style from the prefs: yellow (the default), "big" = 45 dp.
        assertEquals(0xFFFFFF00, ((TextView) activity.findViewById(R.id.txtSubtitles)).getCurrentTextColor());
        // getTextSize is in pixels, so 45 dp is multiplied by the display density.
        assertEquals(45 * activity.getResources().getDisplayMetrics().density, ((TextView) activity.findViewById(R.id.txtSubtitles)).getTextSize(), 0.01);
    }

    @Test
    public void putsStoryTextInTheControls() throws Exception {
        start(HLS, "1001", "");
        waitPlaying();
        // The info key opens the controls dialog, whose story view is filled later from the served
        // story.por.txt.
        key(KeyEvent.KEYCODE_INFO);
        TextView story = ShadowDialog.getLatestDialog().findViewById(R.id.tvControlStory);
        String text = read(MEDIA + "/vod/files/1001/story.por.txt");
        waitFor(() -> story.getText().toString().equals(text), 10000);
    }

    @Test
    public void showsAdsFromSessionConfigAndHidesThem() throws Exception {
        start(HLS, "1001", "");
        ImageView ad = activity.findViewById(R.id.ivAds);
        // The ad counts as shown only once its layout is visible and its image is set.
        waitFor(() -> visibility(R.id.layoutAds) == View.VISIBLE && ad.getDrawable() != null, 10000);
        assertEquals("Sample ad", ((TextView) activity.findViewById(R.id.tvAds)).getText().toString());
        // The ads timestamp from the config is kept in ads_ts_vod.
        assertEquals("20261215a", AppPrefs.prefs.getString("ads_ts_vod", ""));
        // The config's timeout (30 s) hides it.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(View.GONE, visibility(R.id.layoutAds));

        // The hide button stores the config's 3 days in "ads_hide_until"; until then no ad shows.
        end();
        // Reset to empty before each restart, the state the first start began from.
        AppPrefs.editor.putString("ads_ts_vod", "").commit();
        start(HLS, "1001", "");
        waitFor(() -> visibility(R.id.btnHideAds) == View.VISIBLE, 10000);
        activity.findViewById(R.id.btnHideAds).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, visibility(R.id.layoutAds));
        // Expected: now plus 3 × 86400000 ms, within a 60 s margin.
        assertEquals(System.currentTimeMillis() + 3 * 86400000L, AppPrefs.prefs.getLong("ads_hide_until", 0), 60000);
        end();
        AppPrefs.editor.putString("ads_ts_vod", "").commit();
        start(HLS, "1001", "");
        // Waits for the watch report so the config has been handled before checking that the ad
        // stays hidden.
        waitFor(() -> server.requests.toString().contains("POST /session/watch"), 10000);
        assertEquals(View.GONE, visibility(R.id.layoutAds));

        // An https url in the config is shown as a QR code.
        end();
        AppPrefs.editor.putLong("ads_hide_until", 0).commit();
        // Mid 1004 gets a config holding an https url, which appears as a generated bitmap.
        start(HLS, "1004", "");
        waitFor(() -> visibility(R.id.layoutAds) == View.VISIBLE, 10000);
        assertTrue(((ImageView) activity.findViewById(R.id.ivAds)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void asksBeforeExiting() throws Exception {
        // Counted before start, so the check after closing shows the activity removed every mode
        // listener it added.
        int listeners = AppSettings.modeListeners.listeners.size();
        start(HLS, "1001", "");
        key(KeyEvent.KEYCODE_BACK);
        // The first back press asks exit_stop; the negative button keeps the activity running.
        assertEquals(activity.getString(R.string.exit_stop), shadowOf(alert()).getMessage().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Confirming exit stores -1 in playingEpisodeDbId.
        assertEquals(-1, AppPrefs.prefs.getInt("playingEpisodeDbId", 0));
        // Closed, the activity leaves no listener behind and its download pools end.
        end();
        // Cleared so tearDown does not run end a second time.
        controller = null;
        assertEquals(listeners, AppSettings.modeListeners.listeners.size());
        assertTrue(activity.downloadExecutor.isShutdown() && activity.downloadExecutor2.isShutdown());
    }

    @Test
    public void debugKeySequenceTogglesOverlay() throws Exception {
        start(HLS, "1001", "");
        waitPlaying();
        TextView stats = activity.findViewById(R.id.tvReporterDownload1);
        // F3 F2 F1 leaves the overlay hidden; F3 F2 F2 F1 turns it on, and the same sequence again
        // turns it off.
        for (int code : new int[]{KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F1}) key(code);
        assertEquals(View.GONE, stats.getVisibility());
        for (int code : new int[]{KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F1}) key(code);
        assertEquals(View.VISIBLE, stats.getVisibility());
        // While shown, the overlay text is refreshed with a line that begins with "D ".
        waitFor(() -> stats.getText().toString().startsWith("D "), 5000);
        for (int code : new int[]{KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F1}) key(code);
        assertEquals(View.GONE, stats.getVisibility());
    }

    @Test
    public void sendsSessionReports() throws Exception {
        start(HLS, "1001", "");
        // The watch and info bodies are matched as exact JSON strings, so field order and spacing
        // matter.
        waitFor(() -> server.requests.contains("POST /session/watch {\"mediaId\":\"1001\"}"), 10000);
        assertTrue(server.requests.contains("POST /session/info {\"id\":\"1001\",\"type\":1}"));
        // No progress report is sent before checkInterval has passed.
        assertFalse(server.requests.toString().contains("/session/progress"));
        // Progress follows once the config's checkInterval (60 s) has passed.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> server.requests.toString().contains("POST /session/progress"), 5000);
        // The progress body carries the adsTs value from the config.
        assertTrue(server.requests.toString().contains("\"adsTs\":\"20261215a\""));
    }

    @Test
    public void sessionFinishClosesAndSessionErrorIsShown() throws Exception {
        // Mid 1002's session answer finishes the activity; mid 1003's makes errMsg show its
        // info.error text.
        start(HLS, "1002", "");
        waitFor(() -> activity.isFinishing(), 10000);
        end();
        start(HLS, "1003", "");
        waitFor(() -> visibility(R.id.layoutErrMsg) == View.VISIBLE, 10000);
        assertEquals(read(MEDIA + "/session/1003/info.error").trim(), ((TextView) activity.findViewById(R.id.errMsg)).getText().toString().trim());
    }

    @Test
    public void asksOnMobileLinkWithWifiOnly() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes a connected mobile network, so the wifi_only preference applies.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AppPrefs.editor.putBoolean("wifi_only", true).commit();
        start(HLS, "1001", "");
        // The question comes before any playlist request.
        assertEquals(activity.getString(R.string.wifi_only_confirm), shadowOf(alert()).getMessage().toString());
        assertFalse(server.requests.toString().contains("index.m3u8"));
        click(AlertDialog.BUTTON_POSITIVE);
        // Accepting shows the data-mode marker, and playback goes on.
        assertEquals(View.VISIBLE, visibility(R.id.tvDataMode));
        waitPlaying();

        end();
        start(HLS, "1001", "");
        // Refusing finishes the activity.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowSpaceAlertClosesWithoutPlaying() throws Exception {
        // 1000 blocks is too little for the cache: the low-space alert shows and its button closes
        // the activity before the playlist is fetched.
        freeSpace(1000);
        start(HLS, "1001", "");
        assertEquals(activity.getString(R.string.need_more_for_cache_myvod), shadowOf(alert()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(server.requests.toString().contains("index.m3u8"));
    }

    @Test
    public void stallAfterErrorWaitsForCacheAheadThenResumes() throws Exception {
        start(HLS, "1001", "");
        waitPlaying();
        // Simulates a rendered first frame followed by an IO playback error at the 5 s position.
        activity.exoPlayer.seekTo(5000);
        fire(Player.Listener::onRenderedFirstFrame);
        fire(l -> l.onPlayerError(new PlaybackException("stall", new IOException("stall"), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)));
        // 25 s cached ahead of 5 s (seg3 missing): stays paused while seg3 is fetched.
        assertEquals(View.VISIBLE, visibility(R.id.pbHeaderProgress));
        assertFalse(new File(DIR + "seg3.ts.done").exists());
        waitFor(() -> new File(DIR + "seg3.ts.done").exists(), 10000);
        // One clock second lets the activity see seg3 done and hide the progress bar.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, visibility(R.id.pbHeaderProgress));
    }

    // An MPEG-TS segment with one audio stream tagged "eng": PAT, PMT, then a PES (PTS 0) holding the
    // header of an MPEG-1 layer III frame (128 kbit/s, 44.1 kHz), the rest zeros.
    static byte[] audioSegment() {
        // Three 188-byte packets in order: PAT on PID 0, PMT on PID 0x100, then the packet
        // carrying the PES.
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        packet(ts, 0, crc(0, 0xB0, 0x0D, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0));
        packet(ts, 0x100, crc(2, 0xB0, 0x18, 0, 1, 0xC1, 0, 0, 0xE1, 1, 0xF0, 0, 0x03, 0xE1, 1, 0xF0, 6, 0x0A, 4, 'e', 'n', 'g', 0));
        // The PES fills one packet's 184-byte payload; the bytes after its header stay zero.
        byte[] pes = new byte[184];
        int[] head = {0, 0, 1, 0xC0, 0, 178, 0x80, 0x80, 5, 0x21, 0, 1, 0, 1, 0xFF, 0xFB, 0x90, 0x64};
        for (int i = 0; i < head.length; i++) pes[i] = (byte) head[i];
        // A 4-byte header with the unit-start bit set and payload only, so the 184 PES bytes
        // complete the 188-byte packet.
        ts.write(new byte[]{0x47, 0x41, 1, 0x10}, 0, 4);
        ts.write(pes, 0, 184);
        return ts.toByteArray();
    }

    static void packet(ByteArrayOutputStream ts, int pid, byte[] section) {
        // Bytes after the section stay 0xFF, the stuffing value.
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        // Sets the unit-start bit plus the top 5 PID bits; the next byte holds the low 8.
        p[1] = (byte) (0x40 | pid >> 8);
        p[2] = (byte) pid;
        // Payload only, continuity counter 0.
        p[3] = 0x10;
        // Pointer field 0: the section starts right after it.
        p[4] = 0;
        System.arraycopy(section, 0, p, 5, section.length);
        ts.write(p, 0, 188);
    }

    /**
     * Copies the section bytes and appends the MPEG-2 CRC-32: polynomial 0x04C11DB7, start value
     * all ones, bits taken most significant first, no final inversion, written big-endian.
     */
    static byte[] crc(int... section) {
        byte[] b = new byte[section.length + 4];
        int crc = -1;
        for (int i = 0; i < section.length; i++) {
            b[i] = (byte) section[i];
            crc ^= section[i] << 24;
            // crc < 0 tests the top bit before the shift decides whether to XOR in the polynomial.
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        // k = 0 writes bits 31..24, and k = 3 writes bits 7..0.
        for (int k = 0; k < 4; k++) b[section.length + k] = (byte) (crc >> 24 - 8 * k);
        return b;
    }

    @Test
    public void listsTheAudioTracks() throws Exception {
        File media = Files.createTempDirectory("media").toFile();
        File movie = new File(media, "hls2/vod/sample/movie/1001");
        movie.mkdirs();
        byte[] seg = audioSegment();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 3; i++) {
            Files.write(new File(movie, "a" + i + ".ts").toPath(), seg);
            // Each entry names the segment as aN.ts followed by #, the segment's byte length and
            // #x.
            playlist.append("#EXTINF:10.000000,\na").append(i).append(".ts#").append(seg.length).append("#x\n");
        }
        Files.write(new File(movie, "index.m3u8").toPath(), playlist.toString().getBytes());
        // Restarted on the temp folder so only these segments and this playlist are served.
        server.stop();
        server = MediaServer.start(media);
        start(HLS, "1001", "");
        waitPlaying();
        // Waits until audioTrackCount shows the player has reported the track.
        waitFor(() -> activity.audioTrackCount > 0, 10000);
        // The menu key opens the audio track list, where the eng tag appears as English.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(activity.getString(R.string.audio_track_title), shadowOf(alert()).getTitle().toString());
        assertEquals(1, alert().getListView().getAdapter().getCount());
        assertEquals("English", alert().getListView().getAdapter().getItem(0));
    }
}
