package com.pelrira.vodauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;

import dialogs.ResumeAskDialog;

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
        byte[] file = Files.readAllBytes(new File(media, "download/1001/movie.ts").toPath());
        MediaServer server = MediaServer.start(media);
        try {
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000000, 0));
            MyApplicationMain.getVodAuth().database.execSQL("insert into resumelist(mid,position,duration) values(?,?,?)", new Object[]{"1001", 700, 1000});
            Intent intent = new Intent().putExtra("com.pelrira.vod.PlayActivity.PlayUrl", "http://media-host.example/download/1001/movie.ts")
                    .putExtra("com.pelrira.vod.PlayActivity.PlayTitle", "Movie").putExtra("com.pelrira.vod.PlayActivity.Mid", "1001");
            PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();

            // The saved position asks first; nothing is fetched before the answer.
            ResumeAskDialog ask = (ResumeAskDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            assertTrue(server.requests.isEmpty());
            ask.findViewById(R.id.yes).performClick();
            assertEquals(695000, activity.resumePosition);

            while (activity.dataSource == null) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(file.length, activity.dataSource.getSize());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
            byte[] read = new byte[file.length - 100];
            activity.dataSource.readAt(100, read, 0, read.length);
            assertArrayEquals(java.util.Arrays.copyOfRange(file, 100, file.length), read);
            assertTrue(new File(activity.downloader.path).exists());
        } finally {
            server.stop();
        }
    }
}
