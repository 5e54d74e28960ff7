/*
 * Drives PlayActivity under Robolectric against the loopback MediaServer, starting from a saved
 * resume row for title 1001, and follows its path from the resume question to the download, to
 * playback through the data source, and back to saving the position on pause. Each step depends on
 * the state left by the one before it, so the order matters: the question dialog, then the
 * downloader's file path, then `activity.dataSource` and the player. A `PlaybackDataSource` built
 * by the test on the download path checks that reads block until the bytes arrive. The server runs
 * on fixed ports and is stopped in `finally`, so a failure does not leave the ports bound for
 * later tests.
 */
package com.pelrira.vodauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;

import dialogs.ResumeAskDialog;
import n0.PlaybackDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    @Test
    public void playsFileThroughDataSource() throws Exception {
        File media = new File("src/test/resources/media");
        // Expected bytes are read straight from the folder the server serves, so every later byte
        // comparison is against the exact file behind the URL's path.
        byte[] file = Files.readAllBytes(new File(media, "download/1001/movie.ts").toPath());
        MediaServer server = MediaServer.start(media);
        try {
            // The shadow player needs media info for the data source it is given: a duration of
            // 1,000,000 ms with no preparation delay, so the later seek to 720,000 ms falls inside
            // the media.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000000, 0));
            // The row must exist before the activity is built, because the resume question depends
            // on it; position and duration are in seconds (700 of 1000).
            MyApplicationMain.getVodAuth().database.execSQL("insert into resumelist(mid,position,duration) values(?,?,?)", new Object[]{"1001", 700, 1000});
            // The host name reaches the loopback server only through the hosts file given to the
            // JVM; the path maps to download/1001/movie.ts under the served folder.
            Intent intent = new Intent().putExtra("com.pelrira.vod.PlayActivity.PlayUrl", "http://media-host.example/download/1001/movie.ts")
                    .putExtra("com.pelrira.vod.PlayActivity.PlayTitle", "Movie").putExtra("com.pelrira.vod.PlayActivity.Mid", "1001");
            PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();

            // The saved position asks first; nothing is fetched before the answer.
            ResumeAskDialog ask = (ResumeAskDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            assertTrue(server.requests.isEmpty());
            // A read of bytes that have not arrived waits until the downloader brings them.
            PlaybackDataSource early = new PlaybackDataSource(activity, activity.downloader.path, file.length);
            byte[] tail = new byte[100];
            // The reader swallows its exceptions; a failed read would leave `tail` all zeros, and
            // the array comparison after the join then fails.
            Thread reader = new Thread(() -> {
                try {
                    early.readAt(file.length - 100, tail, 0, 100);
                } catch (Exception e) {
                }
            });
            reader.start();
            // After 500 ms the reader must still be blocked, since no download has started while
            // the question is open.
            reader.join(500);
            assertTrue(reader.isAlive());
            ask.findViewById(R.id.yes).performClick();
            // Answering yes starts the download; the join is bounded at 10 s, so a read that never
            // returns fails at the comparison below rather than hanging the test.
            reader.join(10000);
            assertArrayEquals(java.util.Arrays.copyOfRange(file, file.length - 100, file.length), tail);
            // Expected value traced from the row: 700 s × 1000 = 700,000 ms, and the test expects
            // 5,000 ms less, 695,000.
            assertEquals(695000, activity.resumePosition);

            // The data source is set from outside the main thread; the loop drains the main looper
            // so posted work runs, and it has no bound of its own.
            while (activity.dataSource == null) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more drain so that work posted after the data source appears, such as starting
            // the player, has run.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(file.length, activity.dataSource.getSize());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
            byte[] read = new byte[file.length - 100];
            // Reading from offset 100 to the end checks that the data source serves the whole
            // downloaded file, not only its tail.
            activity.dataSource.readAt(100, read, 0, read.length);
            assertArrayEquals(java.util.Arrays.copyOfRange(file, 100, file.length), read);
            // At the end a read gives -1; one across the end gives the bytes that are there.
            assertEquals(-1, activity.dataSource.readAt(file.length, read, 0, 10));
            // A 1,000-byte request that starts 100 bytes before the end returns only the 100 bytes
            // that exist.
            assertEquals(100, activity.dataSource.readAt(file.length - 100, read, 0, 1000));
            assertTrue(new File(activity.downloader.path).exists());

            // On pause the position is saved in whole seconds, as PlayActivityMy saves it.
            activity.mediaPlayer.seekTo(720000);
            shadowOf(Looper.getMainLooper()).idle();
            // `onPause` is called directly, without the lifecycle; 720,000 ms becomes 720, and the
            // duration stays 1000 (1,000,000 ms from the media info is also 1000 s).
            activity.onPause();
            Cursor saved = MyApplicationMain.getVodAuth().database.rawQuery("select position,duration from resumelist where mid=?", new String[]{"1001"});
            assertTrue(saved.moveToFirst());
            assertEquals(720, saved.getInt(0));
            assertEquals(1000, saved.getInt(1));
            saved.close();
        } finally {
            server.stop();
        }
    }
}
