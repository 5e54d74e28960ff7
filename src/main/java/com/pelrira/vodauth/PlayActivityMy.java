package com.pelrira.vodauth;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.net.cronet.okhttptransport.CronetInterceptor;
import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.CronetProvider;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.SessionClient;
import com.pelrira.vodauth.widget.SubtitleTextView;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import dialogs.ControlDialog;
import dialogs.MenuDialog;
import dialogs.PlayerListener;
import dialogs.ResumeAskMyDialog;

import json.JsonMap;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import panels.AdPanel;
import panels.InfoPanel;

import subtitles.SubtitleCue;
import subtitles.SubtitleFile;

import tracking.ReportTimer;

public class PlayActivityMy extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerControls.PlaybackCallback {

    /**
     * One ranged piece of a download, starting at offset and spanning length. The connection stays
     * null unless one is passed in.
     */
    class DownloadChunk {
        RandomAccessFile file;
        HttpsURLConnection connection = null;
        String url;
        String fileName;
        long offset;
        long length;
        SegmentDownloadTask task;
        boolean done;
        boolean failed;

        public DownloadChunk(String url, String baseDir, String fileName, long offset, long length, SegmentDownloadTask task, HttpsURLConnection http) {
            this.url = url;
            this.fileName = fileName;
            this.offset = offset;
            this.length = length;
            this.task = task;
            this.done = false;
            this.failed = false;
            if (http != null) {
                this.connection = http;
            }
        }

        public String getFileName() {
            return fileName;
        }

        public String getFullPath() {
            return PlayActivityMy.baseDir + fileName;
        }

        public void markDone() {
            done = true;
        }
    }

    class MediaSegment {
        String name;
        double duration;
        long startMs;
        String url;
        int state;
        String source;

        public MediaSegment(String name, double durationSec, double duration, long startMs, String source, String url) {
            this.name = name;
            this.duration = duration;
            this.startMs = startMs;
            this.url = url;
            this.state = 0;
            PlayActivityMy.this.nowMillis();
            this.source = source;
        }

        public double getDuration() {
            return duration;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public String getFullPath() {
            return PlayActivityMy.baseDir + name;
        }

        /**
         * State 0 is the pending state set by the constructor.
         */
        public boolean isPending() {
            return state == 0;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
    static String baseDir = AppPaths.k;
    private SessionClient sessionClient;
    ThreadPoolExecutor taskExecutor;
    public MenuDialog menuDialog;
    public PlayerListener playerController;
    ResumeAskMyDialog resumeDialog;
    public AdPanel adController;
    private PlayerView playerView;
    private ThreadPoolExecutor prefetchExecutor;
    public ExoPlayer exoPlayer;
    PrefetchTask prefetchTask;
    DefaultTrackSelector trackSelector;
    private ThreadPoolExecutor manifestExecutor;
    ManifestFetchTask manifestTask;
    private ThreadPoolExecutor snapshotExecutor;
    SnapshotDownloader snapshotTask;
    Handler positionHandler;
    SubtitleFile subtitles;
    SubtitleTextView subtitleView;
    public AppSettings settings;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    PlayerControls controller;
    ControlDialog controlDialog;
    LinearLayout rewindLayout;
    LinearLayout forwardLayout;
    TextView rewindTimeText;
    InfoPanel infoPanel;
    TextView forwardTimeText;
    TextView hintText;
    TextView titleText;
    TextView positionText;
    TextView durationText;
    PlayUrlTask playUrlTask;
    TextView speedText;
    TextView bufferText;
    TextView debugText;
    TextView statusText;
    String mediaTitle;
    ThreadPoolExecutor chunkExecutor;
    int lastVideoWidth;
    int lastVideoHeight;
    String lastReportedMediaId = "";
    boolean reportDisabled;
    String sourceUrl;
    String currentUrl;
    String mediaId;
    public int audioTrackIndex;
    public int subtitleTrackIndex;
    int loadedCount;
    int retryCount;
    public int maxCacheBytes;
    ArrayList<MediaSegment> segments;
    String lastError;
    int currentSegmentIndex;
    String sourcePath;
    public ArrayList<Object> cachedItems;
    private Handler subtitleHandler;
    private Runnable subtitleRunnable;
    long positionSec;
    long durationSec;
    private Handler progressHandler;
    private Runnable progressRunnable;
    private final Handler stallHandler;
    private boolean stallCheckEnabled;
    private boolean stalled;
    private final Runnable stallRunnable;
    long pendingSeekPosition;
    Handler playUrlHandler;
    Runnable playUrlRunnable;
    Handler snapshotHandler;
    Runnable hideSnapshotsRunnable;
    int seekOffset;
    private Integer startOffsetIndex;
    private Integer cachedBandwidth;
    Integer selectedQuality;
    private OkHttpClient streamClient;
    private OkHttpClient cronetClient;
    private OkHttpClient apiClient;
    OkHttpClient activeClient;
    ArrayList<DownloadChunk> chunks;
    int chunkCount;
    int finishedChunks;
    Handler dataModeHandler;
    Runnable hideDataModeRunnable;
    Bitmap adBitmap;
    public ReportTimer reportTimer;
    Handler adsHandler;
    Runnable hideAdsRunnable;
    Boolean adsLoaded;
    long lastPlaybackPosition;
    boolean playbackStarted;
    Runnable positionTrackerRunnable;

    public PlayActivityMy() {
        Integer integer = 0;
        reportDisabled = false;
        sourceUrl = "";
        currentUrl = "";
        mediaId = "";
        // A value of -1 means no audio or subtitle track has been chosen yet.
        audioTrackIndex = -1;
        subtitleTrackIndex = -1;
        loadedCount = 0;
        retryCount = 0;
        maxCacheBytes = 100000;
        segments = new ArrayList<>();
        lastError = "";
        currentSegmentIndex = -1;
        sourcePath = null;
        cachedItems = new ArrayList<>();
        subtitleHandler = new Handler();
        subtitleRunnable = new Runnable() {
            @Override
            public void run() {
                int playerType = AppSettings.playerType;
                if (playerType == 1) {
                    MediaPlayer player = PlayActivityMy.this.mediaPlayer;
                    if (player != null && player.isPlaying()) {
                        int currentPosition = PlayActivityMy.this.getCurrentPosition();
                        // Cues are checked in map order. The first cue containing the position is
                        // shown and the scan stops. A cue that has already ended clears the
                        // display.
                        for (SubtitleCue cue : PlayActivityMy.this.subtitles.cues.values()) {
                            if (currentPosition >= cue.start.getMillis() && currentPosition <= cue.end.getMillis()) {
                                PlayActivityMy.this.setCurrentCue(cue);
                                break;
                            }
                            if (currentPosition > cue.end.getMillis()) {
                                PlayActivityMy.this.setCurrentCue(null);
                            }
                        }
                    }
                } else if (playerType == 3) {
                    PlayActivityMy activity = PlayActivityMy.this;
                    if (activity.exoPlayer != null && activity.isPlaying()) {
                        long position = PlayActivityMy.this.getCurrentPosition();
                        for (SubtitleCue cue : PlayActivityMy.this.subtitles.cues.values()) {
                            if (position >= cue.start.getMillis() && position <= cue.end.getMillis()) {
                                PlayActivityMy.this.setCurrentCue(cue);
                                break;
                            }
                            if (position > cue.end.getMillis()) {
                                PlayActivityMy.this.setCurrentCue(null);
                            }
                        }
                    }
                }
                // This reposts itself every 100 ms whatever the player type. Only
                // clearProgressText removes it.
                PlayActivityMy.this.subtitleHandler.postDelayed(this, 100L);
            }
        };
        // A value of -1 means not yet sampled by progressRunnable.
        positionSec = -1L;
        durationSec = -1L;
        progressHandler = new Handler(Looper.getMainLooper());
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    PlayActivityMy activity;
                    int duration;
                    if (AppSettings.playerType == 1) {
                        PlayActivityMy activity1 = PlayActivityMy.this;
                        // Samples are whole seconds, so 125400 ms becomes 125.
                        activity1.positionSec = activity1.getCurrentPosition() / 1000;
                        activity = PlayActivityMy.this;
                        // The duration is read only until a positive value is obtained.
                        if (activity.durationSec <= 0L) {
                            duration = activity.getDuration();
                            activity.durationSec = duration / 1000;
                        }
                    } else {
                        PlayActivityMy activity1 = PlayActivityMy.this;
                        activity1.positionSec = activity1.getCurrentPosition() / 1000;
                        activity = PlayActivityMy.this;
                        if (activity.durationSec <= 0L) {
                            duration = activity.getDuration();
                            activity.durationSec = duration / 1000;
                        }
                    }
                    // The repost sits inside the try, so an exception stops the 5 s loop.
                    PlayActivityMy.this.progressHandler.postDelayed(this, 5000L);
                } catch (Exception e) {}
            }
        };
        stallHandler = new Handler(Looper.getMainLooper());
        stallCheckEnabled = false;
        stalled = false;
        stallRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    PlayActivityMy.this.recoverStall();
                } catch (Exception e) {}
                if (AppSettings.playerType == 3) {
                    PlayActivityMy activity = PlayActivityMy.this;
                    if (activity.exoPlayer != null && activity.stallCheckEnabled) {
                        // Removing before posting keeps at most one pending copy. The loop ends
                        // once ExoPlayer is null or stall checking is off.
                        PlayActivityMy.this.stallHandler.removeCallbacks(this);
                        PlayActivityMy.this.stallHandler.postDelayed(this, 1000L);
                    }
                }
            }
        };
        new Runnable() {
            @Override
            public void run() {
                PlayActivityMy.this.hintText.setVisibility(4);
            }
        };
        // A value of -1 means no seek is pending.
        pendingSeekPosition = -1L;
        playUrlHandler = new Handler();
        playUrlRunnable = new Runnable() {
            @Override
            public void run() {
                PlayActivityMy.this.playUrlTask = new PlayUrlTask();
                PlayActivityMy activity = PlayActivityMy.this;
                activity.playUrlTask.executeOnExecutor(activity.taskExecutor, new String[0]);
            }
        };
        snapshotHandler = new Handler(Looper.getMainLooper());
        hideSnapshotsRunnable = new Runnable() {
            @Override
            public void run() {
                ImageView ivRew = (ImageView) PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.ivSnapshotREW);
                Glide.with(ivRew).clear(ivRew);
                ImageView ivFf = (ImageView) PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.ivSnapshotFF);
                Glide.with(ivFf).clear(ivFf);
                PlayActivityMy.this.rewindLayout.setVisibility(8);
                PlayActivityMy.this.forwardLayout.setVisibility(8);
            }
        };
        seekOffset = 0;
        startOffsetIndex = integer;
        cachedBandwidth = integer;
        selectedQuality = -1;
        streamClient = null;
        cronetClient = null;
        apiClient = null;
        activeClient = null;
        chunks = new ArrayList<>();
        chunkCount = 0;
        finishedChunks = 0;
        dataModeHandler = new Handler(Looper.getMainLooper());
        hideDataModeRunnable = new Runnable() {
            @Override
            public void run() {
                PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.tvDataMode).setVisibility(8);
                PlayActivityMy activity = PlayActivityMy.this;
                // This also drops any other pending copy of the hide task.
                activity.dataModeHandler.removeCallbacks(activity.hideDataModeRunnable);
            }
        };
        adBitmap = null;
        reportTimer = new ReportTimer();
        adsHandler = new Handler(Looper.getMainLooper());
        hideAdsRunnable = new Runnable() {
            @Override
            public void run() {
                PlayActivityMy.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.layoutAds).setVisibility(8);
                        PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.btnHideAds).setVisibility(8);
                        ImageView ivAds = (ImageView) PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.ivAds);
                        // A bitmap set directly is detached from the view before it is recycled,
                        // so the view never draws a recycled bitmap. Otherwise the image came
                        // through Glide and is cleared there.
                        if (ivAds.getDrawable() != null) {
                            Bitmap bitmap = PlayActivityMy.this.adBitmap;
                            if (bitmap != null && !bitmap.isRecycled()) {
                                ivAds.setImageBitmap(null);
                                PlayActivityMy.this.adBitmap.recycle();
                                PlayActivityMy.this.adBitmap = null;
                            } else {
                                Glide.with(ivAds).clear(ivAds);
                            }
                        }
                    }
                });
            }
        };
        adsLoaded = Boolean.FALSE;
        lastPlaybackPosition = 0L;
        playbackStarted = false;
        positionTrackerRunnable = new Runnable() {
            @Override
            public void run() {
                if (AppSettings.playerType == 3) {
                    PlayActivityMy activity = PlayActivityMy.this;
                    if (activity.exoPlayer != null) {
                        // The position is recorded only while playing. getAbsolutePosition falls
                        // back to this value when the player is idle.
                        if (activity.isPlaying()) {
                            PlayActivityMy activity1 = PlayActivityMy.this;
                            activity1.lastPlaybackPosition = activity1.getPlayerPosition();
                        }
                        PlayActivityMy activity1 = PlayActivityMy.this;
                        // Removing first keeps one pending copy at a 300 ms period. The loop stops
                        // when the player type is not 3 or exoPlayer is null.
                        activity1.positionHandler.removeCallbacks(activity1.positionTrackerRunnable);
                        PlayActivityMy activity2 = PlayActivityMy.this;
                        activity2.positionHandler.postDelayed(activity2.positionTrackerRunnable, 300L);
                    }
                }
            }
        };
    }

    // Pauses playback when the cached data ahead runs low and resumes once enough is buffered.
    private void recoverStall() {
        if (AppSettings.playerType != 3) {
            return;
        }
        if (exoPlayer == null) {
            return;
        }
        if (!stallCheckEnabled) {
            return;
        }
        long position = getAbsolutePosition();
        // Here ahead is how many ms of cached media lie beyond the position. With 6 s segments,
        // position 10000 and the segment at 12000 uncached, ahead is 2000. It is negative when the
        // segment holding the position is itself uncached.
        long ahead = getPlayableEnd(position) - position;
        if (!stalled) {
            // The pause only triggers with 0 to 4999 ms cached ahead. A negative value, meaning
            // playback is already inside an uncached segment, does not pause here.
            if (exoPlayer.isPlaying() && ahead >= 0L && ahead < 5000L) {
                stalled = true;
                settings.savedPosition = (int) position;
                exoPlayer.pause();
                findViewById(com.pelrira.iptvauth.R.id.pbHeaderProgress).setVisibility(0);
            }
            return;
        }
        // Resuming needs 30 s cached ahead, against the 5 s that triggers the pause. The gap keeps
        // the one-second check from toggling pause and play on every tick. Near the end there may
        // never be 30 s left to cache, so being within 5 s of the total also resumes.
        if (ahead >= 30000L || isNearEnd(position)) {
            resumeDownloads(-1);
            // Any failure of retry() is ignored, so play() and the flag reset still run.
            try {
                exoPlayer.retry();
            } catch (Exception e) {}
            exoPlayer.play();
            stalled = false;
            findViewById(com.pelrira.iptvauth.R.id.pbHeaderProgress).setVisibility(8);
        }
    }

    private static ConnectionPool newConnectionPool() {
        // Up to 32 idle connections are kept, each for one minute.
        return new ConnectionPool(32, 1L, TimeUnit.MINUTES);
    }

    private static Dispatcher newDispatcher() {
        // Limits are 64 requests in total and 64 per host, so many segment requests to a single
        // host can run at once. The cached pool adds threads as needed.
        Dispatcher dispatcher = new Dispatcher(Executors.newCachedThreadPool());
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(64);
        return dispatcher;
    }

    private long getAbsolutePosition() {
        long position;
        try {
            Player player = exoPlayer;
            // State 1 is Player.STATE_IDLE. While the player is idle or null, the last position
            // recorded by positionTrackerRunnable is used instead.
            position = player != null && player.getPlaybackState() != 1 ? getPlayerPosition() : lastPlaybackPosition;
        } catch (Exception e) {
            position = lastPlaybackPosition;
        }
        // The player position is shifted by the offset for startOffsetIndex. Callers compare the
        // result with start times summed over the segment list.
        return getSegmentOffset(startOffsetIndex) + position;
    }

    // Returns the start (ms) of the first uncached segment at or after the one holding the position.
    private long getPlayableEnd(long position) {
        int index = 0;
        long segmentStart = 0L;
        int found = 0;
        while (index < segments.size()) {
            MediaSegment segment = segments.get(index);
            // Seconds become ms and are truncated per segment, so 6.006 s adds 6006.
            long segmentEnd = (long) (segment.getDuration() * 1000.0) + segmentStart;
            // found is set once. After that, the loop only looks for the first segment without a
            // cached file.
            if (found == 0 && position >= segmentStart && position < segmentEnd) {
                found = 1;
            }
            if (found != 0 && !isSegmentCached(segment.getFullPath())) {
                return segmentStart;
            }
            index++;
            segmentStart = segmentEnd;
        }
        return segmentStart;
    }

    private OkHttpClient createHttpClient(String referer) {
        try {
            Base64.encodeToString(settings.getAuthToken().getBytes("UTF-8"), 2);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            long connectTimeout = AppSettings.connectTimeoutMs;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            return builder.connectTimeout(connectTimeout, unit).readTimeout(AppSettings.readTimeoutMs, unit).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private OkHttpClient createCronetClient(String referer) {
        try {
            Base64.encodeToString(settings.getAuthToken().getBytes("UTF-8"), 2);
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(AppSettings.createSslContext(referer).getSocketFactory(), settings.trustManager).hostnameVerifier(AppSettings.hostnameVerifier);
            long connectTimeout = AppSettings.connectTimeoutMs;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // callTimeout caps a whole call at 60 s, on top of the connect and read timeouts. Each
            // client gets its own dispatcher and connection pool.
            return builder.connectTimeout(connectTimeout, unit).readTimeout(AppSettings.readTimeoutMs, unit).callTimeout(60000L, unit)
                    .addInterceptor(CronetInterceptor.newBuilder(CronetProvider.getEngine(getApplicationContext()))
                    .build()).dispatcher(newDispatcher()).connectionPool(newConnectionPool()).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private OkHttpClient createDefaultClient(String referer) {
        return buildClient(referer, false);
    }

    private OkHttpClient buildClient(String referer, boolean useProxy) {
        try {
            Base64.encodeToString(settings.getAuthToken().getBytes("UTF-8"), 2);
            OkHttpClient.Builder builder;
            if (useProxy) {
                // With useProxy, traffic goes through a local SOCKS proxy on
                // MyApplicationMain.proxyPort.
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", MyApplicationMain.proxyPort));
                OkHttpClient.Builder builder1 = new OkHttpClient.Builder()
                        .sslSocketFactory(AppSettings.createSslContext(referer).getSocketFactory(), settings.trustManager).hostnameVerifier(AppSettings.hostnameVerifier);
                long connectTimeout = AppSettings.connectTimeoutMs;
                TimeUnit unit = TimeUnit.MILLISECONDS;
                builder = builder1.connectTimeout(connectTimeout, unit).readTimeout(AppSettings.readTimeoutMs, unit).proxy(proxy);
            } else {
                OkHttpClient.Builder builder1 = new OkHttpClient.Builder()
                        .sslSocketFactory(AppSettings.createSslContext(referer).getSocketFactory(), settings.trustManager).hostnameVerifier(AppSettings.hostnameVerifier);
                long connectTimeout = AppSettings.connectTimeoutMs;
                TimeUnit unit = TimeUnit.MILLISECONDS;
                builder = builder1.connectTimeout(connectTimeout, unit).readTimeout(AppSettings.readTimeoutMs, unit);
            }
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void startSession() {
        (sessionClient = new SessionClient(new SessionClient.Callback() {
            @Override
            public void onError(String message) {
                PlayActivityMy.this.showError(message);
            }

            @Override
            public boolean isActive() {
                // The session treats the screen as gone once it is finishing or destroyed.
                return !PlayActivityMy.this.isFinishing() && !PlayActivityMy.this.isDestroyed();
            }

            @Override
            public String getWatchPayload() {
                PlayActivityMy activity = PlayActivityMy.this;
                // The watch payload is sent once per mediaId change. Both ids start as "", so
                // nothing is sent until a mediaId is set.
                if (!activity.lastReportedMediaId.equals(activity.mediaId) && !PlayActivityMy.this.reportDisabled) {
                    JsonMap payload = new JsonMap();
                    payload.clear();
                    payload.put("mediaId", PlayActivityMy.this.mediaId);
                    PlayActivityMy activity1 = PlayActivityMy.this;
                    // The id is recorded before returning, so repeated calls for the same media
                    // return "".
                    activity1.lastReportedMediaId = activity1.mediaId;
                    return payload.toJson();
                }
                return "";
            }

            @Override
            public String getInfoPayload() {
                JsonMap payload = new JsonMap();
                payload.clear();
                payload.put("id", PlayActivityMy.this.mediaId);
                payload.put("type", 1);
                return payload.toJson();
            }

            @Override
            public void onFinish() {
                PlayActivityMy.this.finish();
            }

            @Override
            public String getProgressPayload() {
                // Math.abs makes a lastSentAt later than now still count as elapsed, so reporting
                // cannot get stuck.
                long elapsed = Math.abs(PlayActivityMy.this.nowMillis() - PlayActivityMy.this.reportTimer.lastSentAt);
                PlayActivityMy activity = PlayActivityMy.this;
                ReportTimer timer = activity.reportTimer;
                // Progress is rate-limited. With intervalSec 30, a payload is built only once
                // 30000 ms have passed, and every other call returns "".
                if (elapsed >= timer.intervalSec * 1000L) {
                    timer.lastSentAt = activity.nowMillis();
                    JsonMap payload = new JsonMap();
                    payload.clear();
                    payload.put("id", PlayActivityMy.this.mediaId);
                    payload.put("type", 1);
                    long position = PlayActivityMy.this.positionSec;
                    // positionSec and durationSec start at -1 until sampled, so negatives are
                    // reported as 0.
                    payload.put("curPos", position <= 0L ? 0L : position);
                    long duration = PlayActivityMy.this.durationSec;
                    payload.put("duration", duration <= 0L ? 0L : duration);
                    payload.put("adsTs", AppPrefs.preferences.getString("ads_ts_vod", ""));
                    payload.put("adsExpire", AppPrefs.preferences.getLong("ads_hide_until", 0L));
                    return payload.toJson();
                }
                return "";
            }

            @Override
            public void onMessage(String message) {
                PlayActivityMy.this.handleServerMessage(message);
            }
        })).start();
    }

    private boolean isNearEnd(long position) {
        boolean nearEnd = false;
        long total = 0L;
        for (int index = 0; index < segments.size(); index++) {
            total += (long) (segments.get(index).getDuration() * 1000.0);
        }
        // An empty segment list gives a total of 0, which never counts as near the end.
        return total > 0L && total - position < 5000L ? true : nearEnd;
    }

    private long nowMillis() {
        // This clock is monotonic since boot and includes deep sleep. Changing the wall clock does
        // not shift intervals measured with it.
        return SystemClock.elapsedRealtime();
    }

    private void showError(String message) {
        // This is posted to the UI thread so it can be called from any thread. The resume dialog
        // is closed first so it does not cover the error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = PlayActivityMy.this.resumeDialog;
                if (dialog != null && dialog.isShowing()) {
                    PlayActivityMy.this.resumeDialog.close();
                }
                String text = PlayActivityMy.this.settings.getErrorMessage(message);
                ((TextView) PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.errMsg)).setText(text);
                PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.layoutErrMsg).setVisibility(0);
            }
        });
    }

    private void clearProgressText() {
        // Stops the 100 ms subtitle loop before blanking the text.
        subtitleHandler.removeCallbacks(subtitleRunnable);
        subtitleView.setText("");
    }

    private String formatTime(int ms) {
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        // Hours are not wrapped. 3725000 ms gives 1:02:05, while 65000 ms gives 01:05.
        if (hours > 0) {
            return String.format("%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds));
        }
        return String.format("%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds));
    }
}
