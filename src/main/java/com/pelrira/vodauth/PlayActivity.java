/*
 * Plays progressive files. onCreate reads the extras and looks up a saved resume point, asking the
 * user if there is one, before starting the Downloader thread. The Downloader fetches the file
 * with Range requests into a file of full size in the cache folder, and on its first response
 * posts startPlayer to the UI thread with the total size. requestFrom and isDownloaded are the
 * hooks a reader uses to move the download and to check bytes. onPause saves the position and
 * tears everything down, and the activity always finishes when paused.
 */
package com.pelrira.vodauth;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import dialogs.ResumeAskDialog;
import n0.PlaybackDataSource;

/**
 * Plays a file while it downloads into the cache folder: the MediaPlayer reads it through
 * PlaybackDataSource, which waits on the downloader for bytes that have not arrived yet.
 */
public class PlayActivity extends Activity implements SurfaceHolder.Callback {
    AppSettings settings;
    public Downloader downloader;
    PlaybackDataSource dataSource;
    MediaPlayer mediaPlayer;
    ResumeAskDialog resumeDialog;
    String sourceUrl;
    String mediaTitle;
    String mediaId;
    // Start position in ms; -1 starts from the beginning.
    long resumePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        settings = MyApplicationMain.getVodAuth();

        Intent intent = getIntent();
        sourceUrl = intent.getExtras().getString("com.pelrira.vod.PlayActivity.PlayUrl");
        mediaTitle = intent.getExtras().getString("com.pelrira.vod.PlayActivity.PlayTitle");
        mediaId = intent.getExtras().getString("com.pelrira.vod.PlayActivity.Mid");

        ((SurfaceView) findViewById(R.id.SurfaceView)).getHolder().addCallback(this);
        mediaPlayer = new MediaPlayer();
        // The cache file is named after the last URL path segment, so ".../films/a.mp4" becomes
        // cacheDir + "a.mp4". Two URLs that end in the same name share one file.
        downloader = new Downloader(sourceUrl, new File(AppPaths.cacheDir, Uri.parse(sourceUrl).getLastPathSegment()).getPath());

        // Seconds, as PlayActivityMy stores them: near the end starts over, otherwise 5 s earlier.
        int position = 0;
        int duration = 0;
        Cursor cursor = settings.database.rawQuery("select position,duration from resumelist where mid=?", new String[]{mediaId});
        if (cursor.moveToFirst()) {
            position = cursor.getInt(0);
            duration = cursor.getInt(1);
            // Worked examples: position 125 of 3600 gives 120000 ms. Position 3595 of 3600 is
            // within 10 s of the end and keeps -1. A duration of 0 always resumes. A position
            // under 6 gives 0, which plays from the start without asking.
            if (duration == 0 || duration > position + 10)
                resumePosition = Math.max(0, position - 5) * 1000L;
        }
        cursor.close();

        if (resumePosition > 0) {
            resumeDialog = new ResumeAskDialog(this, position, duration, new ResumeAskDialog.ResumeAskListener() {
                @Override
                public void onChoice(boolean resume) {
                    // Either answer starts the download; "no" only clears the seek target.
                    if (!resume) resumePosition = -1;
                    downloader.start();
                }
            });
            resumeDialog.show();
        } else {
            downloader.start();
        }
    }

    /**
     * Called on the UI thread once the downloader knows the file size.
     */
    void startPlayer(String path, long size) {
        // size is the full file length, so the data source knows where the file ends before all
        // the bytes arrive.
        dataSource = new PlaybackDataSource(this, path, size);
        try {
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    // Seeks before start so playback begins at the resume point; -1 and 0 skip the
                    // seek.
                    if (resumePosition > 0) mp.seekTo((int) resumePosition);
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Video appears only after the surface exists. Preparing may finish before or after this
        // call.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same rule as PlayActivityMy: whole seconds, only titles over 600 s, dropped near the end.
        try {
            // Saves only while playing, so a paused or not yet prepared player stores nothing.
            if (mediaPlayer.isPlaying()) {
                int position = mediaPlayer.getCurrentPosition() / 1000;
                int duration = mediaPlayer.getDuration() / 1000;
                // For example, 1234 s of 5400 s saves 1234, 5395 of 5400 deletes the entry, and a
                // 300 s clip is not tracked at all.
                if (duration > 600) {
                    if (position < duration - 10) {
                        settings.database.execSQL("insert or replace into resumelist(mid,position,duration) values(?,?,?)", new Object[]{mediaId, position, duration});
                        settings.database.execSQL("update history set resumePos=?,duration=? where mid=?", new Object[]{position, duration, mediaId});
                    } else {
                        settings.database.execSQL("delete from resumelist where mid=?", new Object[]{mediaId});
                    }
                }
            }
        } catch (Exception e) {
        }
        // The download loop flag is cleared and the data source cancelled before the player is
        // released. Because finish() follows, coming back starts over with the resume lookup.
        if (resumeDialog != null) resumeDialog.dismissSafely();
        downloader.active = false;
        if (dataSource != null) dataSource.cancel();
        mediaPlayer.release();
        finish();
    }

    /**
     * Fetches the URL into path on its own thread. Each request asks for the bytes from one offset
     * to the end; ranges holds the [start, end) spans that have arrived.
     */
    public class Downloader extends Thread {
        String url;
        String path;
        long size = -1;
        /**
         * Spans stored as {start, end} pairs. run keeps at most one, replacing it on each new
         * request.
         */
        final ArrayList<long[]> ranges = new ArrayList<>();
        /**
         * The span the running request is filling, or null before the first request.
         */
        long[] current;
        // Offset of the next request; -1 when none is waiting.
        volatile long requested = 0;
        volatile boolean active = true;
        /**
         * True while a request is being read, and false once the thread is idling with nothing
         * requested.
         */
        volatile boolean buffering = true;

        Downloader(String url, String path) {
            this.url = url;
            this.path = path;
        }

        public synchronized boolean isDownloaded(long offset) {
            // Offsets past the known end count as present, so a reader there does not wait. While
            // size is still -1, this shortcut is off.
            if (size >= 0 && offset > size) return true;
            for (long[] range : ranges) {
                // Both ends are inclusive; with the span {1000, 5000}, offsets 1000 to 5000 return
                // true.
                if (offset >= range[0] && offset <= range[1]) return true;
            }
            return false;
        }

        /**
         * An offset up to 1 MB ahead of the running request arrives with it; any other starts a new
         * request there.
         */
        public synchronized void requestFrom(long offset) {
            // Example: with a running span of {0, 2000000}, offset 2500000 is within 1048576 past
            // the end and is ignored. Offset 4000000 sets requested, which ends the read loop, and
            // run then starts a new request there.
            if (current != null && offset >= current[0] && offset <= current[1] + 1048576) return;
            requested = offset;
        }

        public boolean isBuffering() {
            return buffering;
        }

        @Override
        public void run() {
            while (active) {
                long from;
                // The request is taken and cleared under the lock, so an offset set by requestFrom
                // in the meantime is not lost. It shows up as requested >= 0 and stops the read
                // loop.
                synchronized (this) {
                    from = requested;
                    requested = -1;
                }
                if (from < 0) {
                    // Polls every 200 ms until requestFrom sets an offset. The first pass fetches
                    // from 0, because requested starts there.
                    buffering = false;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                buffering = true;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("Range", "bytes=" + from + "-");
                    // A server that ignores Range sends the whole file.
                    if (connection.getResponseCode() != 206) from = 0;
                    InputStream in = connection.getInputStream();
                    RandomAccessFile file = new RandomAccessFile(path, "rw");
                    if (size < 0) {
                        // Only the first response sets the size. For example, a 206 from 0 with a
                        // length of 50000000 gives 50000000. A 200 that ignored a Range from 3000
                        // has reset from to 0, so the size is still the content length.
                        size = from + connection.getContentLengthLong();
                        // Sizing the file in advance lets a later request write at any offset.
                        file.setLength(size);
                        final long fileSize = size;
                        // startPlayer is posted only once, because size is no longer negative
                        // after this.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startPlayer(path, fileSize);
                            }
                        });
                    }
                    long[] range = new long[]{from, from};
                    synchronized (this) {
                        // One range at a time, so a read whose two ends are present has all between.
                        ranges.clear();
                        ranges.add(range);
                        current = range;
                    }
                    file.seek(from);
                    byte[] buffer = new byte[65536];
                    int n;
                    // The loop stops when the activity ends, when requestFrom asks for another
                    // offset, or at the end of the stream. The span grows by each written chunk,
                    // so its end follows the data in the file.
                    while (active && requested < 0 && (n = in.read(buffer)) > 0) {
                        file.write(buffer, 0, n);
                        synchronized (this) {
                            // Grown under the lock, so isDownloaded and requestFrom always see a
                            // whole update.
                            range[1] += n;
                        }
                    }
                    file.close();
                    in.close();
                } catch (Exception e) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }
    }
}
