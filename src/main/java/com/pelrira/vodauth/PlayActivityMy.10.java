package com.pelrira.vodauth;

import android.app.Activity;
import android.app.ActivityManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.vodauth.widget.SubtitleTextView;
import dialogs.PlayerListener;
import dialogs.ResumeAskMyDialog;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import subtitles.SrtParser;
import subtitles.SubtitleTrack;

/**
 * Activity that plays a segmented stream by caching segments under baseDir and pointing the player
 * at a local playlist. It also acts as the player's listener, the surface callback and the
 * controls' playback callback.
 */
public class PlayActivityMy extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback,
        PlayerControls.PlaybackCallback {

    public PlayerListener playerController;
    ResumeAskMyDialog bufferingHelper;
    private ThreadPoolExecutor downloadExecutor;
    ManifestFetchTask manifestTask;
    private ThreadPoolExecutor prefetchExecutor;
    SubtitleTrack subtitleTrack;
    SubtitleTextView subtitleView;

    public AppSettings settings;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    PlayerControls playerControls;
    LinearLayout debugLayout;
    TextView infoLabel;

    TextView debugLabel;
    TextView debugLabel1;
    TextView bufferStats;
    TextView debugLabel3;
    TextView debugLabel4;
    TextView bufferingEndView;
    TextView debugLabel6;
    TextView debugLabel7;
    String sourceUrl;
    String mediaId;
    public int videoWidth;
    public int videoHeight;
    public int prefetchAheadMs;
    ArrayList<MediaSegment> segments;
    String subtitleUrl;
    public ArrayList<Object> extraItems;

    private Handler uiHandler;

    private Runnable subtitleRunnable;
    long lastStatsMs;
    long lastSeekMs;
    private Handler hideHandler;
    private Runnable hideRunnable;
    private final Handler mainHandler;
    private boolean surfaceReady;
    private boolean seekPending;
    private final Runnable statsRunnable;
    long resumePosition;
    Handler progressHandler;
    Runnable progressRunnable;
    Runnable retryRunnable;
    int retryCount;
    private Integer startSegmentIndex;
    private Integer prefetchSegmentIndex;
    Integer seekTargetIndex;
    private OkHttpClient apiClient;
    private OkHttpClient streamClient;
    private OkHttpClient cronetClient;
    OkHttpClient activeClient;
    Boolean isLive;
    long lastKnownPosition;

    /**
     * Background loop that runs once a second until cancelled. In state 0 it prunes the cache and
     * requests the first batch. In state 1 it waits for that batch. In state 2 playback has
     * started, and it keeps prefetching and tracks the position.
     */
    private class PlayUrlTask extends AsyncTask<String, Void, String> {
        boolean playbackStarted = false;
        Runtime runtime;
        ActivityManager activityManager;
        HttpsURLConnection httpsConnection;
        int state;
        long totalDurationMs;
        long playbackPosMs;
        long lastPosMs;

        public PlayUrlTask() {
            this.runtime = null;
            this.activityManager = null;
            this.httpsConnection = null;

            // -1 marks the duration and position as not yet known.
            this.state = 0;
            this.totalDurationMs = -1L;
            this.playbackPosMs = -1L;
            this.lastPosMs = 0L;
        }

        protected String doInBackground(String... strArr) {
            Thread.currentThread().getId();
            // -1 means no position has been reported. The player type 3 seek branch only uses a
            // reported value that is 0 or more.
            settings.reportedPositionMs = -1;

            if (activeClient == null && MyApplicationMain.cronetEnabled) {
                activeClient = createCronetClient("IPTV");
            }

            // If the first attempt yields no segments, collection is tried once more before the
            // loop starts.
            if (segments.size() == 0) {
                collectSegments(this, sourceUrl);
                if (segments.size() == 0) {
                    collectSegments(this, sourceUrl);
                }
            } else {
                // An existing segment list is reused, with only its per-segment flags reset.
                resetSegmentFlags();
            }

            double sumDurations = 0.0D;
            for (int i = 0; i < segments.size(); i++) {
                sumDurations += segments.get(i).duration;
            }
            // Durations are in seconds, so segments of 10.0 and 9.5 give a total of 19500 ms.
            totalDurationMs = (long)(sumDurations * 1000.0D);

            // Segments 10, 10 and 10 with resumePosition 25000 give running ends of 10000, 20000
            // and 30000, so i = 2, the segment holding the position. A resume point past the end
            // leaves i equal to segments.size().
            if (resumePosition > 0L) {
                // Find the first segment at which the resume position is reached
                sumDurations = 0.0D;
                int i = 0;
                while (i < segments.size()
                        && ((long)((sumDurations += segments.get(i).duration) * 1000.0D) < resumePosition)) {
                    i++;
                }
                startSegmentIndex = Integer.valueOf(i);
                prefetchSegmentIndex = Integer.valueOf(i);
                // Reset so the resume offset is applied only once.
                resumePosition = -1L;
            }

            settings.playStartMs = nowMillis();
            settings.statsStartMs = nowMillis();

            state = 0;
            while (!isCancelled()) {
                // The show or hide runnable is posted on every pass, following the debug overlay
                // setting. 0 and 8 are View.VISIBLE and View.GONE. debugLabel1 stands in for the
                // whole group, so the labels are only toggled when it changes.
                runOnUiThread(settings
                    .isDebugOverlayEnabled()
                    ? new Runnable() {
                        @Override
                        public void run() {
                            if (debugLabel1.getVisibility() != 0) {
                                debugLabel1.setVisibility(0);
                                bufferStats.setVisibility(0);
                                debugLabel3.setVisibility(0);
                                debugLabel4.setVisibility(0);
                                bufferingEndView.setVisibility(0);
                                debugLabel6.setVisibility(0);
                            }

                            String proxyTag;
                            if (MyApplicationMain.proxyEnabled) {
                                proxyTag = "" + ", P2";
                            } else {
                                proxyTag = "" + ", P0";
                            }

                            String authTag;
                            // Produces ", A" plus a QUIC digit and an HTTP/2 digit. For example,
                            // both enabled gives ", A111".
                            if (MyApplicationMain.cronetEnabled) {
                                authTag = "" + ", A1";
                                if (MyApplicationMain.cronetQuic) {
                                    authTag = authTag + "1";
                                } else {
                                    authTag = authTag + "0";
                                }
                                if (MyApplicationMain.cronetHttp2) {
                                    authTag = authTag + "1";
                                } else {
                                    authTag = authTag + "0";
                                }
                            } else {
                                authTag = "" + ", A0";
                            }

                            bufferStats.setText(
                                    "D "
                                            + settings.downloadDone + "/" + settings.downloadTotal
                                            + "/" + settings.downloadFailed
                                            + ", "
                                            + settings.downloadSpeedKBps
                                            + "KBps@"
                                            + settings.downloadSpeedAt);

                            debugLabel3.setText("P "
                                    + settings.prefetchDone + "/" + settings.prefetchTotal
                                    + "/" + settings.prefetchFailed
                                    + "@" + settings.prefetchAt);

                            debugLabel4.setText("T "
                                    + MyApplicationMain.getIptvAuth().authSuccessCount + "/"
                                    + MyApplicationMain.getIptvAuth().authFailCount
                                    + proxyTag + authTag);

                            // A bufferStartMs of 0 means no buffering start has been recorded.
                            // Otherwise this shows seconds since play start, seconds since buffer
                            // start, and total buffered seconds.
                            if (0L != settings.bufferStartMs) {
                                bufferingEndView.setText(
                                        (nowMillis() - settings.playStartMs) / 1000L
                                                + "/"
                                                + (nowMillis() - settings.bufferStartMs) / 1000L
                                                + "/"
                                                + settings.bufferTotalMs / 1000L
                                                + ", "
                                                + AppSettings.segmentStats.summary());
                            } else {
                                bufferingEndView.setText("0/0/0");
                            }

                            if (runtime == null) {
                                runtime = Runtime.getRuntime();
                            }
                            if (runtime != null) {
                                long totalMem = runtime.totalMemory();
                                long availMem = runtime.freeMemory();
                                long maxMem = runtime.maxMemory();
                                // Two divisions by 1024 turn bytes into MB. For example, 268435456
                                // bytes becomes 256.
                                totalMem /= 1024L;
                                availMem /= 1024L;
                                maxMem /= 1024L;
                                totalMem /= 1024L;
                                availMem /= 1024L;
                                maxMem /= 1024L;

                                long systemAvailMb = 0L;
                                if (activityManager == null) {
                                    activityManager = (ActivityManager)getSystemService("activity");
                                }
                                if (activityManager != null) {
                                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                                    activityManager.getMemoryInfo(memoryInfo);
                                    // 1048576 is 1024 * 1024, so this is also MB.
                                    systemAvailMb = memoryInfo.availMem / 1048576L;
                                }

                                debugLabel6.setText(
                                        StreamConfig.cacheDir.contains("/myiptv")
                                                + "/"
                                                + AppSettings.okHttpEnabled
                                                + "/"
                                                + settings.isLowMemory()
                                                + " / "
                                                + totalMem
                                                + ","
                                                + availMem
                                                + ","
                                                + maxMem
                                                + "/"
                                                + systemAvailMb);
                            } else {
                                debugLabel6.setText(StreamConfig.cacheDir.contains("/myiptv") + " / na");
                            }
                        }
                    }
                : new Runnable() {
                        @Override
                        public void run() {
                            if (debugLabel1.getVisibility() != 8) {
                                debugLabel1.setVisibility(8);
                                bufferStats.setVisibility(8);
                                debugLabel3.setVisibility(8);
                                debugLabel4.setVisibility(8);
                                bufferingEndView.setVisibility(8);
                                debugLabel6.setVisibility(8);
                                debugLabel7.setVisibility(8);
                            }
                        }
                    });

                if (state == 0) {
                    cleanupStaleFiles(this, AppSettings.startSegmentCount);
                    if (AppSettings.prefetchEnabled) {
                        downloadChunks(this, true, AppSettings.startSegmentCount);
                    }
                    state = 1;
                } else if (state == 1) {
                    // waiting for enough segments to start playback
                } else if (state == 2) {
                    // Fewer segments are kept on disk when memory is low.
                    cleanupStaleFiles(this, settings.isLowMemory() ? AppSettings.lowMemorySegmentCount : AppSettings.segmentKeepCount);
                    if (AppSettings.prefetchEnabled) {
                        fetchSegments(this, false, AppSettings.prefetchCount);
                    }
                    // A negative seekTargetIndex means no seek is in progress. Position tracking
                    // only runs while player type 1 is playing, or while player type 3 is live or
                    // seeking.
                    if (!isCancelled() && seekTargetIndex.intValue() < 0) {
                        if ((AppSettings.playerType == 1 && mediaPlayer.isPlaying())
                                || (AppSettings.playerType == 3 && (isLive || seekPending))) {
                            sumDurations = 0.0D;
                            for (int i = 0; i < segments.size() && i < startSegmentIndex.intValue(); i++) {
                                sumDurations += segments.get(i).duration;
                            }
                            // The cast happens before the multiply, so the offset is whole
                            // seconds: 9.5 s gives 9000 ms, not 9500.
                            long ptsMs = (long)sumDurations * 1000L;
                            if (AppSettings.playerType == 1) {
                                // The player's position is relative to the local playlist, which
                                // starts at startSegmentIndex. The duration of the skipped
                                // segments is added to make it absolute.
                                playbackPosMs = ptsMs + mediaPlayer.getCurrentPosition();
                            } else if (AppSettings.playerType == 3) {
                                int reportedPosition;
                                if (seekPending && (reportedPosition = settings.reportedPositionMs) >= 0) {
                                    playbackPosMs = reportedPosition;
                                } else {
                                    playbackPosMs = ptsMs + lastKnownPosition;
                                }
                            }

                            sumDurations = 0.0D;
                            for (int i = 0; i < segments.size() && i < prefetchSegmentIndex.intValue(); i++) {
                                sumDurations += segments.get(i).duration;
                            }
                            ptsMs = (long)sumDurations * 1000L;
                            // The prefetch index moves at most one segment per pass. For example,
                            // a prefetch start of 40000 with a position of 35000 and
                            // prefetchAheadMs of 10000 advances, because 40000 < 45000.
                            if (ptsMs < playbackPosMs + prefetchAheadMs) {
                                prefetchSegmentIndex = Integer.valueOf(prefetchSegmentIndex.intValue() + 1);
                            }

                            // Player type 3 finishes within 3 s of the end. Other players finish
                            // only when the position has not moved since the last pass and is
                            // within 8 s of the end.
                            if (AppSettings.playerType == 3) {
                                if (Math.abs(totalDurationMs - playbackPosMs) < 3000L) {
                                    PlayActivityMy.this.finish();
                                }
                            } else if (lastPosMs == playbackPosMs) {
                                if (Math.abs(totalDurationMs - playbackPosMs) < 8000L) {
                                    PlayActivityMy.this.finish();
                                }
                            } else {
                                lastPosMs = playbackPosMs;
                            }
                        }
                    }
                }

                // Cancellation is checked on both sides of writePlaylist so a cancelled task stops
                // before or right after rewriting it.
                if (isCancelled()) {
                    break;
                }
                writePlaylist(state);
                if (isCancelled()) {
                    break;
                }
                AppSettings.segmentStats.setCurrentIndex(prefetchSegmentIndex);

                // Playback needs at least startSegmentCount consecutive cached segments from
                // startSegmentIndex. The first uncached segment ends the count.
                if (!playbackStarted && !isCancelled()) {
                    if (segments.size() >= AppSettings.startSegmentCount) {
                        // Count the consecutive cached segments from the start index
                        int cached = 0;
                        for (int i = startSegmentIndex.intValue(); i < segments.size(); i++) {
                            if (!(isCached(baseDir + segments.get(i).getName()))) {
                                break;
                            }
                            cached++;
                        }

                        if (cached >= AppSettings.startSegmentCount) {
                            // The player calls run on the UI thread. State 2 and playbackStarted
                            // are set only if setting the source did not throw. After a failure
                            // the next pass tries again.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isCancelled()) {
                                        return;
                                    }
                                    try {
                                        writePlaylist(state);
                                        if (AppSettings.playerType == 1) {
                                            mediaPlayer.setDataSource(StreamConfig.localPlaylistUrl);
                                            mediaPlayer.prepareAsync();
                                        } else if (AppSettings.playerType == 3) {
                                            setPlaybackSource(StreamConfig.localPlaylistUrl);
                                        }
                                        state = 2;
                                        playbackStarted = true;
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            // Records the start time, in seconds since the epoch, in a system
                            // property.
                            SystemPropertyUtil.set("persist.sys.hlsstart", "" + (System.currentTimeMillis() / 1000L));
                            if (isCancelled()) {
                                break;
                            }
                        } else {
                            // Too few segments are cached yet, so state 1 drops back to 0. The
                            // next pass then prunes again and re-requests the first batch.
                            if (state == 1) {
                                state = 0;
                            }
                            if (isCancelled()) {
                                break;
                            }
                        }
                    }
                }
                try {
                    if (!isCancelled()) {
                        Thread.sleep(1000L);
                    }
                } catch (Exception e2) {
                }
            }

            // Once the loop exits, queued and running OkHttp calls are cancelled on each client
            // that exists, and the local playlist is deleted.
            if (AppSettings.okHttpEnabled) {
                if (streamClient != null) {
                    streamClient.dispatcher().cancelAll();
                }
                if (cronetClient != null) {
                    cronetClient.dispatcher().cancelAll();
                }
                if (apiClient != null) {
                    apiClient.dispatcher().cancelAll();
                }
            }
            try {
                new File(baseDir + "/index.m3u8").delete();
            } catch (Exception e4) {
            }

            return null;
        }

        /**
         * Uses the same 8 s window as the end check in the loop.
         */
        public boolean isNearEnd() {
            return Math.abs(this.totalDurationMs - this.playbackPosMs) < 8000L;
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loads the subtitle file for mediaId in the stored language. An empty "subtitle_lang"
     * preference means no subtitles. A download or parse error is swallowed and leaves
     * subtitleTrack null.
     */
    public class SubtitleLoadTask extends AsyncTask<Void, Void, Void> {
        String chosenLang = "";

        public SubtitleLoadTask() {
        }

        protected Void doInBackground(Void... voidArr) {
            this.chosenLang = AppSettings.prefs.getString("subtitle_lang", "");
            if ("".equals(this.chosenLang)) {
                subtitleUrl = null;
            } else {
                subtitleUrl = "http://media-files.example/SubtitleApi/files/" + mediaId + "/" + this.chosenLang + ".srt";
            }

            if (subtitleUrl != null) {
                try {
                    InputStream url_in = new URL(subtitleUrl).openStream();
                    SrtParser temp = new SrtParser();
                    subtitleTrack = temp.parse("sample.srt", url_in);
                } catch (Exception e) {
                }
            }
            return null;
        }

        protected void onPostExecute(Void voidR) {
            // The subtitle runnable starts only once a track is loaded. If a language was chosen
            // but nothing loaded, a toast names that language.
            if (subtitleTrack != null) {
                subtitleView.setText("");
                uiHandler.post(subtitleRunnable);
            } else if (!this.chosenLang.equals("")) {
                Toast.makeText(getApplicationContext(),
                        getString(com.pelrira.iptvauth.R.string.subtitle_no_msg) + "(" + AppSettings.prefs.getString("subtitle_lang", "") + ")", 1).show();
            }
            super.onPostExecute(voidR);
        }

        protected void onPreExecute() {
            // Stops the previous track's updates and clears it, so old cues are not shown while
            // the new one loads.
            uiHandler.removeCallbacks(subtitleRunnable);
            subtitleTrack = null;
            subtitleView.setText("");
        }
    }

    /**
     * Copied from StreamConfig.cacheDir once, when the class is loaded. Segment names are appended
     * to it directly, with no separator added.
     */
    static String baseDir = StreamConfig.cacheDir;

    /**
     * One playlist entry. A state of 0 means pending, and every segment starts in that state.
     */
    class MediaSegment {
        String name, url, filePath;
        double duration;
        int state;
        long startMs;

        public MediaSegment(String name, double placeholder, double duration, long startMs, String remoteUrl, String url) {
            this.name = name;
            this.duration = duration;
            this.startMs = startMs;
            this.url = url;
            this.state = 0;
            nowMillis();
            this.filePath = remoteUrl;
        }

        public double getDuration() {
            return this.duration;
        }

        public String getName() {
            return this.name;
        }

        public String getUrl() {
            return this.url;
        }

        public String getFullPath() {
            return baseDir + this.name;
        }

        public boolean isPending() {
            return this.state == 0;
        }

        public void setState(int i) {
            this.state = i;
        }
    }

}
