/*
 * Runs a download-and-play loop for one title. PlayUrlTask, on a single background thread, loads
 * the playlist into segments and queues range downloads. SegmentDownloadTask writes each part into
 * a preallocated file on a larger pool. Once a second the loop rewrites index.m3u8 with only the
 * consecutive segments that carry a .done marker. The player is opened on that local list once
 * enough segments from playlistStartIndex are cached, and its relative position is made absolute
 * by adding getDurationMs(playlistStartIndex). Seeks stop the player, move playlistStartIndex and
 * prefetchIndex, and start a fresh PlayUrlTask after a 500 ms debounce, while onPause stores the
 * resume point, empties the cache and finishes.
 */
package com.pelrira.vodauth;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import ads.AdConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.net.cronet.okhttptransport.CronetInterceptor;
import com.google.zxing.BarcodeFormat;
import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.CronetProvider;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;
import com.pelrira.iptvauth.SessionClient;
import com.pelrira.iptvauth.SnapshotDialog;
import com.pelrira.vodauth.widget.SubtitleTextView;
import dialogs.AudioTrackDialog;
import dialogs.ControlDialog;
import dialogs.MenuDialog;
import dialogs.ResumeAskMyDialog;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import n0.ProgressDialog;
import n0.QrEncoder;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import proxy.ProxyServer;
import subtitles.SrtParser;
import subtitles.SubtitleCue;
import subtitles.SubtitleTrack;

/**
 * Activity that plays a segmented stream by caching segments under baseDir and pointing the player
 * at a local playlist. It also acts as the player's listener, the surface callback and the
 * controls' playback callback. The segments are downloaded in parallel parts into that cache.
 * <p>
 * Plays segmented media with one of two backends chosen by AppSettings.playerType: 1 drives a
 * MediaPlayer on a SurfaceView, 3 drives an ExoPlayer in a PlayerView. Seek keys jump whole
 * segments rather than seeking inside one, and positions are reported in milliseconds across the
 * whole list of segments.
 * <p>
 * A timed ad image or QR code, driven by a JSON config, is overlaid on the video.
 */
public class PlayActivityMy extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerControls.PlaybackCallback {


    /**
     * One byte range of one segment, shared by a polling loop (downloadChunks or fetchSegments)
     * and the SegmentDownloadTask that fills it. The task finds its chunk by its index in chunks,
     * passed as a string argument. The task writes done and failed and the poller reads them; a
     * failed part is restarted under the same index with a new task.
     */
    class DownloadChunk {
        /**
         * Opened "rw" and pre-sized by whoever queues the chunk, and closed in the poller's
         * finally block. Each part of a segment opens its own handle on the same path, so each
         * part seeks and writes through its own handle.
         */
        RandomAccessFile file;
        /**
         * When non-null, SegmentDownloadTask reuses this connection instead of opening one. The
         * task's plain-connection path always disconnects it and sets it back to null when it
         * ends.
         */
        HttpsURLConnection connection = null;
        /**
         * Playlist URL that stripIndexSuffix turns into the directory the segment name is appended
         * to. The task replaces a null value with the current sourceUrl.
         */
        String url;
        String fileName;
        /**
         * Byte offset of the range inside the segment file. It is also the position the task seeks
         * to before writing the received bytes.
         */
        long offset;
        /**
         * Range length in bytes. A value of 0 asks for the whole segment, which the task reads to
         * the end of the response.
         */
        long length;
        SegmentDownloadTask task;
        boolean done;
        boolean failed;

        /**
         * The path is rebuilt by getFullPath from the static baseDir and fileName, so the baseDir
         * argument passed here does not change where the chunk is written or marked.
         */
        public DownloadChunk(String url, String baseDir, String fileName, long offset, long length, SegmentDownloadTask task, HttpsURLConnection http) {
            this.url = url;
            this.fileName = fileName;
            this.offset = offset;
            this.length = length;
            this.task = task;
            this.done = false;
            this.failed = false;
            // A supplied connection is kept for the task to reuse; every caller in this class
            // passes null, so the task opens its own.
            if (http != null) {
                this.connection = http;
            }
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * The pollers append ".done" to this path to create the completion marker next to the
         * segment file, which isSegmentDone and writePlaylist then look for.
         */
        public String getFullPath() {
            return PlayActivityMy.baseDir + fileName;
        }

        /**
         * Called by the task only after the received bytes were written to the file, so a chunk
         * marked done has its data stored at its offset.
         */
        public void markDone() {
            done = true;
        }
    }

    /**
     * Replaced by a new client on every onResume through startSession.
     */
    private SessionClient sessionClient;
    public MenuDialog menuDialog;
    public AudioTrackDialog audioTrackDialog;
    private PlayerView playerView;
    public ExoPlayer exoPlayer;
    DefaultTrackSelector trackSelector;
    /**
     * Current story fetch; restartTask cancels it before starting the next one on storyExecutor.
     */
    StoryFetchTask storyTask;
    SubtitleTextView subtitleView;
    /**
     * Set in onCreate from MyApplicationMain.getVodAuth(). Its pendingPosition holds an absolute
     * position in ms that getCurrentPosition and getSegmentIndexAtPosition prefer while the player
     * is not playing; a negative value means none.
     */
    public AppSettings settings;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    PlayerControls controller;
    LinearLayout rewindPreviewLayout;
    TextView rewindTimeText;
    TextView forwardTimeText;
    TextView hintText;
    TextView titleText;
    TextView positionText;
    TextView durationText;
    TextView speedText;
    TextView bufferText;
    TextView debugText;
    TextView statusText;
    String mediaTitle;
    /**
     * The watch payload is sent once per mediaId; this holds the id last reported so the same id
     * is not sent twice.
     */
    String lastReportedMediaId = "";
    boolean reportDisabled;
    String sourceUrl;
    String mediaId;
    /**
     * Requested audio track from the intent, -1 when none. ExoPlayer mode passes it to
     * selectAudioTrack as the group index; MediaPlayer mode shifts values above 0 by one before
     * selectTrack.
     */
    public int audioTrackIndex;
    public int subtitleTrackIndex;
    int loadedCount;
    int retryCount;
    /**
     * How far ahead of the play position, in ms, PlayUrlTask keeps advancing prefetchIndex.
     * onCreate loads it from preferences and forces it back to 100000 outside 50000..180000.
     */
    public int prebufferMs;
    /**
     * Parsed playlist entries in playlist order. fetchPlaylist appends only names not yet present,
     * and both fetchPlaylist and the file scan in cleanupStaleFiles lock this list while they use
     * it.
     */
    ArrayList<MediaSegment> segments;
    /**
     * Aspect ratio read in onResume; onPause restores it only when it is not negative.
     */
    int savedAspectRatio;
    String sourcePath;
    public ArrayList<Object> cachedItems;
    private Runnable subtitleRunnable;
    private boolean stallCheckEnabled;
    long pendingSeekPosition;
    int seekOffset;
    /**
     * Furthest segment the download loop may fetch; fetchSegments works up to and including it,
     * and PlayUrlTask advances it by at most one per pass.
     */
    private Integer prefetchIndex;
    /**
     * A negative value lets PlayUrlTask update playbackPosMs and prefetchIndex on each pass.
     */
    Integer pendingSeekIndex;
    /**
     * Direct OkHttp client built by createDefaultClient; used for the playlist and snapshot
     * archive when no other route applies.
     */
    private OkHttpClient streamClient;
    /**
     * Built by buildClient with useProxy true, so its calls go through the local SOCKS proxy.
     */
    private OkHttpClient cronetClient;
    private OkHttpClient apiClient;
    /**
     * Cronet-backed client built lazily by PlayUrlTask when Cronet is enabled; used for requests
     * rewritten to an IP route. onPause shuts it down and sets it to null.
     */
    OkHttpClient activeClient;
    /**
     * Rebuilt at the start of every downloadChunks or fetchSegments call. SegmentDownloadTask
     * looks its entry up by index, and the poller cancels all tasks in its finally block before
     * the next call clears the list.
     */
    ArrayList<DownloadChunk> chunks;
    int chunkCount;
    int finishedChunks;
    /**
     * Main-thread handler used both to hide the data-mode notice and to clear the seek previews.
     */
    Handler dataModeHandler;
    Runnable hideDataModeRunnable;
    /**
     * QR bitmap currently shown in ivAds. It is recycled before being replaced, when the overlay
     * hides, and in onPause; images loaded by Glide are not stored here.
     */
    Bitmap adBitmap;
    boolean playbackStarted;

    /**
     * Runs before onCreate, so it only builds handlers and runnables. The handlers created with
     * new Handler() bind to the thread that constructs the activity, which is the main thread.
     */
    public PlayActivityMy() {
        reportDisabled = false;
        sourceUrl = "";
        subtitleUrl = "";
        mediaId = "";
        audioTrackIndex = -1;
        subtitleTrackIndex = -1;
        loadedCount = 0;
        retryCount = 0;
        // Default 100 s of prebuffer; onCreate replaces it from the vod_prebuffer preference.
        prebufferMs = 100000;
        segments = new ArrayList<>();
        playlistText = "";
        // -1 means no aspect ratio has been read yet, so onPause has nothing to restore.
        savedAspectRatio = -1;
        sourcePath = null;
        cachedItems = new ArrayList<>();
        uiHandler = new Handler();
        // Subtitle poller: shows the cue whose start..end range contains the absolute position, or
        // hides the view once the position has passed a cue's end. It reposts itself every 100 ms
        // whatever the player state, so only removeCallbacks in clearProgressText or
        // SubtitleLoadTask.onPreExecute stops it.
        subtitleRunnable = new Runnable() {
            @Override
            public void run() {
                int playerType = AppSettings.playerType;
                if (playerType == 1) {
                    MediaPlayer player = PlayActivityMy.this.mediaPlayer;
                    if (player != null && player.isPlaying()) {
                        int currentPosition = PlayActivityMy.this.getCurrentPosition();
                        // Cues are visited in the map's order. The first cue containing the
                        // position is shown and ends the scan. A cue that already ended hides the
                        // view, so when no cue contains the position the view stays hidden.
                        for (SubtitleCue cue : PlayActivityMy.this.subtitleTrack.cues.values()) {
                            if (currentPosition >= cue.start.getMillis() && currentPosition <= cue.end.getMillis()) {
                                PlayActivityMy.this.showSubtitle(cue);
                                break;
                            }
                            if (currentPosition > cue.end.getMillis()) {
                                PlayActivityMy.this.showSubtitle(null);
                            }
                        }
                    }
                } else if (playerType == 3) {
                    if (PlayActivityMy.this.exoPlayer != null && PlayActivityMy.this.isPlaying()) {
                        long position = PlayActivityMy.this.getCurrentPosition();
                        for (SubtitleCue cue : PlayActivityMy.this.subtitleTrack.cues.values()) {
                            if (position >= cue.start.getMillis() && position <= cue.end.getMillis()) {
                                PlayActivityMy.this.showSubtitle(cue);
                                break;
                            }
                            if (position > cue.end.getMillis()) {
                                PlayActivityMy.this.showSubtitle(null);
                            }
                        }
                    }
                }
                // Reposted unconditionally, so the poller keeps running through pauses and stalls
                // at ten checks per second.
                PlayActivityMy.this.uiHandler.postDelayed(this, 100L);
            }
        };
        positionSec = -1L;
        durationSec = -1L;
        progressHandler = new Handler(Looper.getMainLooper());
        // Samples position and duration in whole seconds every 5 s for the progress payload and
        // the resume record saved in onPause. Duration is only computed while still unknown (<=
        // 0). An exception skips the repost and so stops the sampling until the next first frame
        // reschedules it.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppSettings.playerType == 1) {
                        // Whole seconds, truncated; e.g. 612345 ms becomes 612.
                        PlayActivityMy.this.positionSec = PlayActivityMy.this.getCurrentPosition() / 1000;
                        if (PlayActivityMy.this.durationSec <= 0L) {
                            PlayActivityMy.this.durationSec = PlayActivityMy.this.getDuration() / 1000;
                        }
                    } else {
                        PlayActivityMy.this.positionSec = PlayActivityMy.this.getCurrentPosition() / 1000;
                        if (PlayActivityMy.this.durationSec <= 0L) {
                            PlayActivityMy.this.durationSec = PlayActivityMy.this.getDuration() / 1000;
                        }
                    }
                    PlayActivityMy.this.progressHandler.postDelayed(this, 5000L);
                } catch (Exception e) {}
            }
        };
        stallCheckHandler = new Handler(Looper.getMainLooper());
        stallCheckEnabled = false;
        stalled = false;
        // Runs recoverStall. In ExoPlayer mode, while stall checks are enabled, it repeats every
        // second. Removing before posting keeps a single pending copy.
        stallCheckRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    PlayActivityMy.this.recoverStall();
                } catch (Exception e) {}
                if (AppSettings.playerType == 3) {
                    if (PlayActivityMy.this.exoPlayer != null && PlayActivityMy.this.stallCheckEnabled) {
                        PlayActivityMy.this.stallCheckHandler.removeCallbacks(this);
                        PlayActivityMy.this.stallCheckHandler.postDelayed(this, 1000L);
                    }
                }
            }
        };
        pendingSeekPosition = -1L;
        delayHandler = new Handler();
        // Fires 500 ms after a seek key or seekTo. Because every caller removes it before posting
        // it again, a burst of key presses starts only one new PlayUrlTask on the single-thread
        // downloadExecutor.
        jumpRunnable = new Runnable() {
            @Override
            public void run() {
                PlayActivityMy.this.pendingTask = new PlayUrlTask();
                PlayActivityMy.this.pendingTask.executeOnExecutor(PlayActivityMy.this.downloadExecutor, new String[0]);
            }
        };
        // Clears both preview images through Glide and hides both preview panels. It is posted 5 s
        // after a seek key and 100 ms after a first frame.
        clearSnapshotsTask = new Runnable() {
            @Override
            public void run() {
                ImageView ivRew = (ImageView) PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.ivSnapshotREW);
                Glide.with(ivRew).clear(ivRew);
                ImageView ivFf = (ImageView) PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.ivSnapshotFF);
                Glide.with(ivFf).clear(ivFf);
                PlayActivityMy.this.forwardPreviewLayout.setVisibility(View.GONE);
                PlayActivityMy.this.rewindPreviewLayout.setVisibility(View.GONE);
            }
        };
        seekOffset = 0;
        playlistStartIndex = 0;
        prefetchIndex = 0;
        pendingSeekIndex = -1;
        streamClient = null;
        cronetClient = null;
        apiClient = null;
        activeClient = null;
        chunks = new ArrayList<>();
        chunkCount = 0;
        finishedChunks = 0;
        dataModeHandler = new Handler(Looper.getMainLooper());
        // Hides the mobile-data notice that initPlayback shows for 5 s.
        hideDataModeRunnable = new Runnable() {
            @Override
            public void run() {
                PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.tvDataMode).setVisibility(View.GONE);
                PlayActivityMy.this.dataModeHandler.removeCallbacks(PlayActivityMy.this.hideDataModeRunnable);
            }
        };
        adBitmap = null;
        playbackInfo = new AdConfig();
        adHandler = new Handler(Looper.getMainLooper());
        // Hides the ad overlay and the hide button. It is posted after the ad timeout, or at once
        // when the user chooses to hide ads. It runs on the UI thread because it touches views.
        hideAdsRunnable = new Runnable() {
            @Override
            public void run() {
                PlayActivityMy.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.layoutAds).setVisibility(View.GONE);
                        PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.btnHideAds).setVisibility(View.GONE);
                        ImageView ivAds = (ImageView) PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.ivAds);
                        if (ivAds.getDrawable() != null) {
                            // A live adBitmap means the QR path set the image, so the bitmap is
                            // detached and recycled; otherwise the drawable came from Glide and is
                            // released through Glide.
                            if (PlayActivityMy.this.adBitmap != null && !PlayActivityMy.this.adBitmap.isRecycled()) {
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
        exoPlaying = Boolean.FALSE;
        lastKnownPosition = 0L;
        playbackStarted = false;
        // Every 300 ms in ExoPlayer mode it records the period position into lastKnownPosition
        // while playing. This gives getAbsolutePosition and PlayUrlTask a value to use while the
        // player is idle or stopped. It stops rescheduling once exoPlayer is null.
        playbackRunnable = new Runnable() {
            @Override
            public void run() {
                if (AppSettings.playerType == 3) {
                    if (PlayActivityMy.this.exoPlayer != null) {
                        if (PlayActivityMy.this.isPlaying()) {
                            PlayActivityMy.this.lastKnownPosition = PlayActivityMy.this.getPositionMs();
                        }
                        PlayActivityMy.this.playbackHandler.removeCallbacks(PlayActivityMy.this.playbackRunnable);
                        PlayActivityMy.this.playbackHandler.postDelayed(PlayActivityMy.this.playbackRunnable, 300L);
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
        // Absolute ms over the whole list, the same scale getPlayableEnd uses for segment start
        // times.
        long position = getAbsolutePosition();
        // Cached media beyond the position, e.g. position 95000 with the first uncached segment
        // starting at 98000 gives 3000, which pauses playback.
        long ahead = getPlayableEnd(position) - position;
        if (!stalled) {
            // Enters the stalled state only while actually playing with less than 5 s cached
            // ahead. The pause position is stored in pendingPosition so position queries keep a
            // value while paused.
            if (exoPlayer.isPlaying() && ahead >= 0L && ahead < 5000L) {
                stalled = true;
                settings.pendingPosition = (int) position;
                exoPlayer.pause();
                findViewById(com.pelrira.iptvauth.R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            }
            return;
        }
        // Resumes once 30 s are cached ahead, or within 5 s of the end, where no more segments can
        // be added. The band between 5 s and 30 s means a single new segment does not immediately
        // resume playback.
        if (ahead >= 30000L || isNearEnd(position)) {
            // Rewrites index.m3u8 without a segment cap before preparing, so the player reopens
            // the longer list.
            writePlaylist(-1);
            // Any failure of prepare() is ignored, so play() and the flag reset still run.
            try {
                exoPlayer.prepare();
            } catch (Exception e) {}
            exoPlayer.play();
            stalled = false;
            findViewById(com.pelrira.iptvauth.R.id.pbHeaderProgress).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps up to 32 idle connections for one minute; only the Cronet-backed client built by
     * createCronetClient uses it.
     */
    private static ConnectionPool newConnectionPool() {
        return new ConnectionPool(32, 1L, TimeUnit.MINUTES);
    }

    /**
     * Raises OkHttp's concurrency limits to 64 requests in total and 64 per host. Many range
     * requests against one server therefore run together instead of waiting behind OkHttp's
     * default per-host limit.
     */
    private static Dispatcher newDispatcher() {
        Dispatcher dispatcher = new Dispatcher(Executors.newCachedThreadPool());
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(64);
        return dispatcher;
    }

    private long getAbsolutePosition() {
        long position;
        try {
            Player player = exoPlayer;
            // While the player is idle or null, the last position recorded by playbackRunnable is
            // used instead.
            position = player != null && player.getPlaybackState() != Player.STATE_IDLE ? getPositionMs() : lastKnownPosition;
        } catch (Exception e) {
            // Any exception from the player also falls back to the last position sampled by
            // playbackRunnable.
            position = lastKnownPosition;
        }
        // The player position is shifted by the offset for playlistStartIndex. Callers compare the
        // result with start times summed over the segment list.
        return getDurationMs(playlistStartIndex) + position;
    }

    // Returns the start (ms) of the first uncached segment at or after the one holding the position.
    private long getPlayableEnd(long position) {
        int index = 0;
        long segmentStart = 0L;
        int found = 0;
        // Walks the segments, accumulating start times. found switches on at the segment holding
        // the position and stays on, so the first uncached segment from there on ends the walk.
        while (index < segments.size()) {
            MediaSegment segment = segments.get(index);
            // Durations are seconds and times are ms, e.g. a 6.0 s segment starting at 12000 ends
            // at 18000.
            long segmentEnd = (long) (segment.getDuration() * 1000.0) + segmentStart;
            if (found == 0 && position >= segmentStart && position < segmentEnd) {
                found = 1;
            }
            if (found != 0 && !isSegmentDone(segment.getFullPath())) {
                return segmentStart;
            }
            index++;
            segmentStart = segmentEnd;
        }
        // When every segment from the position on is cached, or the position lies beyond the list,
        // the total length of the list is returned.
        return segmentStart;
    }

    /**
     * OkHttp client with the configured connect and read timeouts and OkHttp's default TLS
     * handling. Any failure is rethrown as an unchecked exception, which ends onCreate.
     */
    private OkHttpClient createHttpClient(String referer) {
        try {
            Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            long connectTimeout = AppSettings.connectTimeoutMs;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            return builder.connectTimeout(connectTimeout, unit).readTimeout(AppSettings.readTimeoutMs, unit).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * OkHttp client whose calls are carried by Cronet through CronetInterceptor. It uses the app's
     * SSL context and hostname verifier, a 60 s call timeout, and the widened dispatcher and
     * connection pool. PlayUrlTask stores it as activeClient for requests rewritten to an IP
     * route.
     */
    private OkHttpClient createCronetClient(String referer) {
        try {
            Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(AppSettings.createSslContext(referer).getSocketFactory(), settings.trustManager).hostnameVerifier(AppSettings.hostnameVerifier);
            long connectTimeout = AppSettings.connectTimeoutMs;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            return builder.connectTimeout(connectTimeout, unit).readTimeout(AppSettings.readTimeoutMs, unit).callTimeout(60000L, unit)
                    .addInterceptor(CronetInterceptor.newBuilder(CronetProvider.getEngine(getApplicationContext()))
                    .build()).dispatcher(newDispatcher()).connectionPool(newConnectionPool()).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Direct connection without the proxy; the result becomes streamClient.
     */
    private OkHttpClient createDefaultClient(String referer) {
        return buildClient(referer, false);
    }

    private OkHttpClient buildClient(String referer, boolean useProxy) {
        try {
            Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
            OkHttpClient.Builder builder;
            if (useProxy) {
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

    /**
     * Starts a SessionClient whose callback supplies the watch, info and progress payloads and
     * receives errors, finish requests and server messages. It is called from onResume, so each
     * resume starts a new client.
     */
    private void startSession() {
        (sessionClient = new SessionClient(new SessionClient.Callback() {
            @Override
            public void onError(String message) {
                PlayActivityMy.this.showError(message);
            }

            @Override
            public boolean isActive() {
                // The client checks this so it stops calling into the activity once it is
                // finishing or destroyed.
                return !PlayActivityMy.this.isFinishing() && !PlayActivityMy.this.isDestroyed();
            }

            @Override
            public String getWatchPayload() {
                // Returns a JSON payload once per new mediaId and then an empty string until the
                // id changes; reportDisabled suppresses it entirely.
                if (!PlayActivityMy.this.lastReportedMediaId.equals(PlayActivityMy.this.mediaId) && !PlayActivityMy.this.reportDisabled) {
                    JSONObject payload = new JSONObject();
                    payload.clear();
                    payload.put("mediaId", PlayActivityMy.this.mediaId);
                    PlayActivityMy.this.lastReportedMediaId = PlayActivityMy.this.mediaId;
                    return payload.toJSONString();
                }
                return "";
            }

            @Override
            public String getInfoPayload() {
                JSONObject payload = new JSONObject();
                payload.clear();
                payload.put("id", PlayActivityMy.this.mediaId);
                payload.put("type", 1);
                return payload.toJSONString();
            }

            @Override
            public void onFinish() {
                PlayActivityMy.this.finish();
            }

            @Override
            public String getProgressPayload() {
                // Measured on the monotonic clock. Math.abs keeps the gap positive even if
                // lastSentAt is ahead of the current reading.
                long elapsed = Math.abs(PlayActivityMy.this.nowMillis() - PlayActivityMy.this.playbackInfo.lastSentAt);
                // Progress is rate-limited. With checkInterval 30, a payload is built only once
                // 30000 ms have passed, and every other call returns "".
                if (elapsed >= PlayActivityMy.this.playbackInfo.checkInterval * 1000L) {
                    PlayActivityMy.this.playbackInfo.lastSentAt = PlayActivityMy.this.nowMillis();
                    JSONObject payload = new JSONObject();
                    payload.clear();
                    payload.put("id", PlayActivityMy.this.mediaId);
                    payload.put("type", 1);
                    // positionSec and durationSec come from progressRunnable. Their initial -1,
                    // before the first sample, is sent as 0.
                    long position = PlayActivityMy.this.positionSec;
                    payload.put("curPos", position <= 0L ? 0L : position);
                    long duration = PlayActivityMy.this.durationSec;
                    payload.put("duration", duration <= 0L ? 0L : duration);
                    // adsTs is the list of ad stamps already shown for VOD and adsExpire the
                    // hide-until time the user chose, both read from shared preferences.
                    payload.put("adsTs", AppPrefs.prefs.getString("ads_ts_vod", ""));
                    payload.put("adsExpire", AppPrefs.prefs.getLong("ads_hide_until", 0L));
                    return payload.toJSONString();
                }
                return "";
            }

            @Override
            public void onMessage(String message) {
                // Every server message is handed to loadAdConfig, which parses it as the ad
                // configuration JSON and ignores anything it cannot parse.
                PlayActivityMy.this.loadAdConfig(message);
            }
        })).start();
    }

    /**
     * True when the position lies within 5 s of the summed length. An empty list, with total 0, is
     * never near its end. For example, a total of 3600000 and a position of 3596000 leave 4000,
     * which counts.
     */
    private boolean isNearEnd(long position) {
        long total = 0L;
        for (int index = 0; index < segments.size(); index++) {
            total += (long) (segments.get(index).getDuration() * 1000.0);
        }
        return total > 0L && total - position < 5000L;
    }

    /**
     * Monotonic clock, so stall and download timings are not affected by wall-clock changes; the
     * ad hide times use wall-clock time instead.
     */
    private long nowMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Dismisses a visible resume prompt, then shows the text that settings.getErrorMessage maps
     * from the message. It can be called from any thread because the view work is posted to the UI
     * thread.
     */
    private void showError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = PlayActivityMy.this.resumeDialog;
                if (dialog != null && dialog.isShowing()) {
                    PlayActivityMy.this.resumeDialog.dismissSafely();
                }
                String text = PlayActivityMy.this.settings.getErrorMessage(message);
                ((TextView) PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.errMsg)).setText(text);
                PlayActivityMy.this.findViewById(com.pelrira.iptvauth.R.id.layoutErrMsg).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stops the subtitle poller and empties the subtitle view; called before every subtitle load
     * and on pause.
     */
    private void clearProgressText() {
        uiHandler.removeCallbacks(subtitleRunnable);
        subtitleView.setText("");
    }

    /**
     * For example, 3725000 ms gives 1:02:05 and 65000 ms gives 01:05. Hours are not zero-padded,
     * and below one hour only minutes and seconds are shown.
     */
    private String formatTime(int ms) {
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * One thread and a one-slot queue, running PlayUrlTask; callers cancel and purge the old task
     * before queuing a new one.
     */
    ThreadPoolExecutor downloadExecutor;
    /**
     * One thread and a one-slot queue for StoryFetchTask.
     */
    private ThreadPoolExecutor storyExecutor;
    SubtitleLoadTask subtitleTask;
    /**
     * 15 to 20 threads for the range downloads, with an unbounded queue. Because that queue never
     * fills, the pool never grows past the 15 core threads, and later parts wait in the queue.
     */
    ThreadPoolExecutor downloadExecutor2;
    public int playbackState;
    int segmentCount;
    private Handler progressHandler;
    Runnable jumpRunnable = null;
    int stallCount;
    /**
     * First segment of the local playlist the player was opened on. The player's own position
     * counts from this segment's start.
     */
    private Integer playlistStartIndex;
    /**
     * Current ad settings, plus the progress-send timer fields lastSentAt and checkInterval read
     * by getProgressPayload.
     */
    public AdConfig playbackInfo;
    Handler adHandler;
    Runnable hideAdsRunnable;
    /**
     * Mirror of ExoPlayer's isPlaying, updated by onIsPlayingChanged. PlayUrlTask and
     * SnapshotDownloader read it from background threads.
     */
    Boolean exoPlaying;
    /**
     * Position inside the local playlist in ms, sampled by playbackRunnable. Each startPlayback
     * resets it to 0.
     */
    long lastKnownPosition;

    /**
     * Asks before leaving playback. When the hide-ads button is visible, a third button hides ads
     * for hideDays days. Buttons are restyled after show() with the app's colours and focus
     * backgrounds, and No receives focus first.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit_stop)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
                // The stored episode id and mid are reset to -1 and "" before the activity
                // finishes.
                setResult(RESULT_CANCELED);
                settings.prefsEditor.putInt("playingEpisodeDbId" ,-1);
                settings.prefsEditor.putString("playingEpisodeMid" ,"");
                settings.prefsEditor.commit();
                finish();

            }
        }).setNegativeButton(getString(R.string.no), null);

        if (findViewById(R.id.btnHideAds).getVisibility() == View.VISIBLE) {

            // hideDays is cast to int both to choose the plural form and as the number inserted
            // into the label.
            builder.setNeutralButton(getResources().getQuantityString(R.plurals.hide_ads2, (int) playbackInfo.hideDays, (int) playbackInfo.hideDays), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {

                    // Because hideDays is a long, the product is computed in long arithmetic; e.g.
                    // 7 days add 604800000 ms to the wall-clock time.
                    long hideDuraction = System.currentTimeMillis() + playbackInfo.hideDays * 24 * 60 * 60 * 1000;
                    AppPrefs.editor.putLong("ads_hide_until", hideDuraction);
                    AppPrefs.editor.commit();
                    adHandler.removeCallbacks(hideAdsRunnable);
                    // Removing the scheduled timeout and posting at once hides the overlay now
                    // instead of when the ad timeout expires.
                    adHandler.post(hideAdsRunnable);
                }
            });

        }
        AlertDialog dialog = builder.create();

        // The dialog's window and buttons exist only after show(), so every styling call below
        // must come after it.
        dialog.show();
        dialog.getWindow().setDimAmount(0);

        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);

        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setTextColor(getColor(R.color.default_text_dark));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getColor(R.color.default_text_dark));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    v.setBackgroundResource(R.drawable.white_rectangle_selector);

                } else {

                    v.setBackgroundResource(R.drawable.button_border);

                }
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    v.setBackgroundResource(R.drawable.white_rectangle_selector);

                } else {

                    v.setBackgroundResource(R.drawable.button_border);

                }
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    v.setBackgroundResource(R.drawable.white_rectangle_selector);

                } else {

                    v.setBackgroundResource(R.drawable.button_border);

                }
            }
        });
        if (findViewById(R.id.btnHideAds).getVisibility() == View.VISIBLE) {

            // Adds 10 dp of side padding to the neutral button, e.g. 20 px at density 2.0, keeping
            // its top and bottom padding.
            int horizontalDp = (int) (10 * getResources().getDisplayMetrics().density);
            Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setPadding(horizontalDp, btnNeutral.getPaddingTop(),
                            horizontalDp, btnNeutral.getPaddingBottom());

        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();

    }
    /**
     * Maps the size preference to 25 (small), 35 (normal or any unknown value), 45 (big) or 55
     * (bigger) and applies it in dp. A colour other than yellow or white leaves the view's current
     * colour.
     */
    public void applySubtitleStyle() {
        String sizePref = AppSettings.prefs.getString("subtitle_size", "normal");
        String colorPref = AppSettings.prefs.getString("subtitle_color", "yellow");

        float sizeSp = 35;
        if (sizePref.equals("small")) sizeSp = 25;
        else if (sizePref.equals("big")) sizeSp = 45;
        else if (sizePref.equals("bigger")) sizeSp = 55;

        if (colorPref.equals("yellow"))
            subtitleView.setTextColor(Color.parseColor("#FFFF00"));
        else if (colorPref.equals("white"))
            subtitleView.setTextColor(Color.parseColor("#FFFFFF"));

        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSp);
    }

    /**
     * Empties the segment list. The next PlayUrlTask sees an empty list and fetches the playlist
     * again.
     */
    void clearSegments() {
        segments.clear();

    }

    /**
     * Marks every segment pending (state 0) so cleanupStaleFiles will queue it again. PlayUrlTask
     * calls this when it starts with a list already loaded, e.g. after a seek.
     */
    void resetSegmentFlags() {
        for (int i = 0; i < segments.size(); i++) {
            segments.get(i).state = 0;
        }

    }

    /**
     * Picks the segment that holds the play position. Mode 1 while playing and mode 3 while
     * ExoPlayer plays sum durations from playlistStartIndex; otherwise they start from 0 against
     * pendingPosition. Any other mode gives 0. A position past the end yields segments.size(), and
     * a negative pendingPosition falls back to playlistStartIndex.
     */
    int getSegmentIndexAtPosition() {
        int mode = AppSettings.playerType;
        int i = 0;
        double elapsed = 0;
        if (mode == 1) {
            // The MediaPlayer position counts from the start of the local playlist, so summing
            // starts at playlistStartIndex.
            if (mediaPlayer.isPlaying()) {
                for (i = playlistStartIndex; i < segments.size(); i++) {
                    elapsed += segments.get(i).duration;
                    // Returns the first segment whose end reaches the position. For example, with
                    // three 10 s segments from index 0 and position 15000, the first end is 10000
                    // and the second 20000, giving index 1.
                    if ((long) (elapsed * 1000L) >= mediaPlayer.getCurrentPosition())
                        return i;
                }
                return i;
            }
            if (settings.pendingPosition >= 0) {
                for (; i < segments.size(); i++) {
                    elapsed += segments.get(i).duration;
                    if ((long) (elapsed * 1000L) >= settings.pendingPosition)
                        return i;
                }
                return i;
            }
        } else if (mode == 3) {
            // exoPlaying and lastKnownPosition are sampled values, so this answer can lag the
            // player by up to one 300 ms sample.
            if (exoPlaying) {
                for (i = playlistStartIndex; i < segments.size(); i++) {
                    elapsed += segments.get(i).duration;
                    if ((long) (elapsed * 1000L) >= lastKnownPosition)
                        return i;
                }
                return i;
            }
            // pendingPosition is absolute, so summing starts at segment 0.
            if (settings.pendingPosition >= 0) {
                for (; i < segments.size(); i++) {
                    elapsed += segments.get(i).duration;
                    if ((long) (elapsed * 1000L) >= settings.pendingPosition)
                        return i;
                }
                return i;
            }
        } else {
            return 0;
        }
        // Reached when the player is not playing and no pendingPosition is set; the current start
        // segment is taken as the position.
        return playlistStartIndex;
    }

    /**
     * Deletes cache files for names that are no longer in segments, then queues downloads for up
     * to 5 segments starting at prefetchIndex. At most maxFiles of them count as accepted.
     * Returns true if any download was attempted.
     */
    boolean cleanupStaleFiles(final AsyncTask task, int maxFiles) {
        boolean ok = false;
        // Locks segments for the scan so fetchPlaylist cannot change the list while file names are
        // matched against it.
        synchronized (segments) {
            File folder = new File(baseDir);
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File f, String name) {
                    return name.endsWith(".ts") || name.endsWith(".sub");
                }
            };
            File[] files = folder.listFiles(filter);

            // Delete files not in current segment list
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    // A .sub file is matched by its segment's name, e.g. "a.ts.sub" is compared as
                    // "a.ts".
                    if (name.endsWith(".sub"))
                        name = name.replace(".sub", "");

                    int idx = 0;
                    while (idx < segments.size()) {
                        if (!name.equals(segments.get(idx).getName())) {
                            idx++;
                        } else {
                            break;
                        }
                    }

                    // No segment has this name. Its torrent registration is dropped and the file
                    // is deleted together with its .done, .torrent and .sub companions.
                    if (idx == segments.size()) {
                        AppSettings.downloadManager.removeTorrent(baseDir + name + ".torrent");

                        try {
                            File f2 = new File(baseDir + name);
                            if (f2.exists()) f2.delete();

                            f2 = new File(baseDir + name + ".done");
                            if (f2.exists()) f2.delete();

                            f2 = new File(baseDir + name + ".torrent");
                            if (f2.exists()) f2.delete();

                            f2 = new File(baseDir + name + ".sub");
                            if (f2.exists()) f2.delete();

                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Queues downloads for a window of five segments starting at prefetchIndex. j counts only
        // downloads that addDownload accepted, and it stops the window at maxFiles.
        int i = prefetchIndex, j = 0;
        while (i < prefetchIndex + 5 && i < segments.size()
                && j < maxFiles && !task.isCancelled()) {

            String segName = segments.get(i).getName();
            // A complete segment is reported to the download manager as cached instead of being
            // queued.
            if (isSegmentDone(baseDir + segments.get(i).getName())) {
                AppSettings.downloadManager.markCached(baseDir + segName);

            } else if (segments.get(i).isPending()) {
                // Only pending (state 0) segments are queued, and only without a .idx file and
                // with a non-empty URL. setState(1) below keeps a segment from being queued again
                // until resetSegmentFlags.
                File f3 = new File(baseDir + segName + ".idx");
                if (!f3.exists() && !segments.get(i).getUrl().equals("")) {
                    try {
                        if (!task.isCancelled()) {
                            // gapSeconds is the playing time between the current segment and this
                            // one. When queuing segment 7 from current segment 4, segments 5 and 6
                            // at 10 s each give 20 s. Subtracting segmentTimeoutMs and clamping at
                            // 0 gives the gapMs passed to addDownload.
                            double gapSeconds = 0;
                            for (int gi = getSegmentIndexAtPosition() + 1; gi < i; gi++) {
                                gapSeconds += segments.get(gi).duration;
                            }

                            long gapMs = (long) (gapSeconds * 1000) - AppSettings.segmentTimeoutMs;
                            if (gapMs < 0) gapMs = 0;

                            boolean added = AppSettings.downloadManager.addDownload(baseDir + segName, i,
                                    segments.get(i).getUrl(), getSegmentIndexAtPosition(), gapMs);

                            // The segment is marked queued even when addDownload returns false; ok
                            // turns true for any attempt.
                            segments.get(i).setState(1);
                            if (added) j++;
                            ok = true;
                        }
                    } catch (Exception e2) {
                    }
                }
            }
            i++;
        }
        return ok;
    }

    /**
     * Starts range downloads for uncached segments from prefetchIndex, then blocks until every
     * part is done or every part's .done marker exists. It also stops on the segment timeout or on
     * cancel. It returns true only on completion, and false when nothing was queued, on timeout,
     * on cancel or on error. A complete run updates finishedDownloads and downloadSpeed.
     */
    public boolean downloadChunks(final AsyncTask task, boolean isLive, int maxSegments) {
        boolean result = true;
        int segmentsStarted = 0;
        int skippedCount = 0;
        long totalBytes = 0;
        long startTime = nowMillis();

        int endIndex = segments.size();
        // Live mode further caps the count by liveSegmentLimit, and never above the list size.
        if (isLive) {
            endIndex = AppSettings.liveSegmentLimit;
            if (endIndex > segments.size()) endIndex = segments.size();
        }

        chunks.clear();

        // maxSegments is the final cap; e.g. 50 segments with maxSegments 3 start at most 3.
        if (endIndex > maxSegments) endIndex = maxSegments;

        // segmentsStarted counts segments, not parts, and the scan stops once it reaches endIndex
        // or the task is cancelled.
        for (int i = prefetchIndex; i < segments.size() && segmentsStarted < endIndex && !task.isCancelled(); i++) {
            String segName = segments.get(i).getName();
            // The segment URL is the playlist's directory plus the segment name, as produced by
            // stripIndexSuffix.
            String segUrl = stripIndexSuffix(sourceUrl) + segName;
            String fullPath = segments.get(i).getFullPath();
            long sizeBytes = segments.get(i).sizeBytes;
            // A .idx companion excludes the segment from this downloader entirely.
            File idxFile = new File(baseDir + segments.get(i).getName() + ".idx");

            if (!idxFile.exists()) {
                if (!isSegmentDone(fullPath)) {
                    // Outside live mode, only segments the download manager accepts are fetched
                    if (!isLive && !AppSettings.downloadManager.shouldDownload(segments.get(i).getFullPath(), i)) {
                        continue;
                    }

                    // startedDownloads feeds the debug overlay's download line.
                    segmentsStarted++;
                    AppSettings.startedDownloads++;

                    // Get segment length
                    long segLen = sizeBytes;
                    // A size of 0 in the playlist means unknown, so one request is made to read
                    // the Content-Length before splitting.
                    if (segLen == 0) {
                        HttpsURLConnection conn = null;
                        try {
                            try {
                                // NO_WRAP keeps the header value on one line.
                                String cred = Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
                                URL url = new URL(segUrl);
                                // The local SOCKS proxy is used only when it is both enabled and
                                // currently connected.
                                if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.proxyConnected)
                                    conn = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", MyApplicationMain.proxyPort)));
                                else
                                    conn = (HttpsURLConnection) url.openConnection();
                                conn.setConnectTimeout(AppSettings.connectTimeoutMs);
                                conn.setReadTimeout(AppSettings.readTimeoutMs);
                                conn.setSSLSocketFactory(AppSettings.createSslContext(segUrl).getSocketFactory());
                                conn.setHostnameVerifier(AppSettings.hostnameVerifier);
                                conn.setRequestProperty("Authorization", "Basic " + cred);
                                conn.setRequestProperty("User-Agent", AppSettings.getUserAgent());
                                conn.setRequestProperty("X-ID", settings.getDeviceId());
                                conn.setRequestProperty("X-R", settings.region);
                                conn.setRequestProperty("X-IMEI", MyApplicationMain.imei);
                                // A cancelled task stops scanning further segments
                                if (task.isCancelled()) {
                                    break;
                                }
                                int code = conn.getResponseCode();
                                if (code == 200) {
                                    // On a non-200 response or an exception, segLen stays 0, and a
                                    // reply without a length gives -1; then no parts are made,
                                    // although the segment already counts as started.
                                    segLen = conn.getContentLength();
                                }
                            } catch (Exception e) {
                                // the length stays unknown and the segment is skipped
                            } finally {
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    if (segLen > 0) {
                        try {
                            // Split into parts of at least 1 MiB
                            long threshold;
                            int splitCount = AppSettings.splitCount;

                            // Example: 10 MiB with splitCount 4 gives parts of 2.5 MiB. 3 MiB with
                            // splitCount 4 gives 0.75 MiB, which is raised to 1 MiB, so the
                            // segment gets three parts.
                            long part = segLen / (long) splitCount;
                            if (segLen % (long) splitCount != 0) part++;
                            if (part < 1048576L) part = 1048576L;
                            threshold = part;
                            if (segLen > threshold) {
                                // chunkCount is the ceiling of size over threshold. Parts use the
                                // floor average and the last part takes the remainder, e.g.
                                // 5,000,000 bytes with a threshold of 1,048,576 give five parts of
                                // 1,000,000.
                                long chunkCount = segLen / threshold;
                                if (segLen % threshold != 0) chunkCount++;
                                long chunkAvgSize = segLen / chunkCount;
                                long offset = 0;
                                // Each part opens its own RandomAccessFile on the segment path and
                                // sets the full length, so parts can write their ranges in any
                                // order. The new chunk's index in chunks is passed as the task's
                                // argument.
                                for (int c = 0; c < chunkCount && !task.isCancelled(); c++) {
                                    long chunkSize;
                                    if (c == chunkCount - 1)
                                        chunkSize = segLen - offset;
                                    else
                                        chunkSize = chunkAvgSize;

                                    DownloadChunk chunk = new DownloadChunk(sourceUrl,
                                            fullPath, segName, offset,
                                            chunkSize, null,
                                            null);
                                    if (offset == 0) {
                                        chunk.task = new SegmentDownloadTask();
                                    } else {
                                        chunk.task = new SegmentDownloadTask();
                                    }
                                    chunk.file = new RandomAccessFile(fullPath, "rw");
                                    chunk.file.setLength(segLen);
                                    offset += chunkSize;
                                    chunks.add(chunk);
                                    chunk.task.executeOnExecutor(downloadExecutor2, "" + (chunks.size() - 1));
                                }
                            } else if (!task.isCancelled()) {
                                // A segment no larger than one part is fetched as a single range
                                // covering the whole file.
                                DownloadChunk chunk = new DownloadChunk(sourceUrl,
                                        fullPath, segName, 0,
                                        segLen, null,
                                        null);
                                chunk.task = new SegmentDownloadTask();
                                chunk.file = new RandomAccessFile(fullPath, "rw");
                                chunk.file.setLength(segLen);
                                chunks.add(chunk);
                                chunk.task.executeOnExecutor(downloadExecutor2, "" + (chunks.size() - 1));

                            }
                        } catch (Exception e2) {
                        }
                        totalBytes += segLen;
                    }
                } else {
                    // skippedCount counts segments already cached; once it reaches endIndex the
                    // scan stops early.
                    skippedCount++;
                    if (skippedCount >= endIndex)
                        break;
                }
            }
        }

        // Each pass restarts at most one failed part, checks the timeout, then either finishes or
        // sleeps.
        if (chunks.size() > 0) {
            long downloadStart = 0;
            long now = 0;
            try {
                downloadStart = nowMillis();
                while (true) {
                    if (task.isCancelled()) {
                        result = false;
                        break;
                    }
                    // Restart the first failed part; stop at the first part still running
                    int idx;
                    for (idx = 0; idx < chunks.size(); idx++) {
                        if (chunks.get(idx).failed) {
                            String currentUrl = sourceUrl;
                            // The old task is cancelled and purged from the queue before a fresh
                            // task takes the same index, since tasks find their chunk by index.
                            chunks.get(idx).task.cancel(true);
                            downloadExecutor2.purge();
                            chunks.get(idx).task = null;
                            SegmentDownloadTask newTask = new SegmentDownloadTask();
                            chunks.get(idx).task = newTask;
                            chunks.get(idx).url = currentUrl;
                            chunks.get(idx).failed = false;
                            chunks.get(idx).done = false;
                            newTask.executeOnExecutor(downloadExecutor2, "" + idx);
                            break;
                        } else if (!chunks.get(idx).done) {
                            break;
                        }
                    }
                    // idx reaches the end only when no part failed and every part reported done.
                    boolean allDone = idx == chunks.size();

                    // The timeout counts from the start of polling, so restarting parts does not
                    // extend it.
                    if (nowMillis() - downloadStart > AppSettings.segmentTimeoutMs) {
                        if (AppSettings.logEnabled) {
                        }
                        result = false;
                        break;
                    }

                    if (allDone) {
                        // Create the .done markers for every part
                        for (int i2 = 0; i2 < chunks.size(); i2++) {
                            String donePath = chunks.get(i2).getFullPath() + ".done";
                            File f = new File(donePath);
                            if (!f.exists()) {
                                f.createNewFile();
                            }
                        }
                        result = true;
                        AppSettings.finishedDownloads++;
                        now = nowMillis();
                        if (totalBytes != 0L) {
                            long elapsed = now - startTime;
                            if (elapsed != 0L) {
                                // This is bytes per millisecond: 2,000,000 bytes in 4,000 ms gives
                                // 500. totalBytes adds up the lengths of the segments that
                                // received parts.
                                AppSettings.downloadSpeed = totalBytes / elapsed;
                            }
                        }
                        break;
                    } else {
                        // Verify all files individually
                        int verifiedCount = 0;
                        for (int i3 = 0; i3 < chunks.size(); i3++) {
                            String donePath = chunks.get(i3).getFullPath() + ".done";
                            File f = new File(donePath);
                            if (!f.exists()) {
                                break;
                            }
                            verifiedCount = i3 + 1;
                        }
                        // If every part's .done marker already exists, the call succeeds even
                        // though some task has not marked its chunk done.
                        if (verifiedCount == chunks.size()) {
                            result = true;
                            break;
                        }
                        try {
                            // Polls every 300 ms.
                            Thread.sleep(300);
                        } catch (Exception e3) {
                        }
                    }
                }
            } catch (Exception e4) {
                result = false;
            } finally {
                // Runs whatever the outcome: cancels every part's task, closes its file handle and
                // clears both fields. purge then removes cancelled tasks still waiting in the
                // queue.
                for (int i2 = 0; i2 < chunks.size(); i2++) {
                    chunks.get(i2).task.cancel(true);
                    try {
                        chunks.get(i2).file.close();
                    } catch (Exception e6) {
                    }
                    chunks.get(i2).task = null;
                    chunks.get(i2).file = null;

                }
                downloadExecutor2.purge();
            }
        } else {
            result = false;
        }
        return result;

    }

    /**
     * One thread and a one-slot queue for SnapshotDownloader.
     */
    private ThreadPoolExecutor auxExecutor;
    /**
     * Main-thread handler that runs the subtitle poller.
     */
    private Handler uiHandler;
    long durationSec;
    long positionSec;
    /**
     * Absolute resume point in ms; only a value above 0 moves the start segment. PlayUrlTask uses
     * it once and then sets it to -1.
     */
    long resumePosition;
    /**
     * Progress through the F3, F2, F2, F1 debug key sequence, from 0 to 2.
     */
    int debugKeyStep;

    /**
     * Fetches segments from playlistStartIndex through prefetchIndex inclusive. It stops after
     * segmentCount fetches, where segmentCount is the smallest of segments.size(), the prefetch
     * limit (prefetch only) and currentSegment. Returns true only when every queued chunk finishes
     * within downloadTimeout. Returns false when nothing was queued, on timeout, on cancel, or on
     * error.
     */
    public boolean fetchSegments(AsyncTask task, boolean prefetchMode, int currentSegment) {
        try {
            int segmentCount = this.segments.size();
            if (prefetchMode) {
                // If prefetching, cap at the prefetch limit
                int limit = AppSettings.prefetchSegments;
                if (limit > this.segments.size()) {
                    limit = this.segments.size();
                }
                segmentCount = limit;
            }

            // Reset the chunk list for this call
            this.chunks.clear();
            // Bandwidth is timed from here, so it includes size lookups and every segment in the
            // call. The sizes of all those segments are divided by that time.
            long pStart = nowMillis();

            // Limit the number of segments fetched to 'currentSegment' if it's smaller
            if (segmentCount > currentSegment) {
                segmentCount = currentSegment;
            }

            int fetchedCount = 0;
            // Sizes of the segments handled, used for the bandwidth estimate
            long lastFileSize = 0;

            // The label lets the block-copy cleanup abandon a segment and continue with the next
            // one. The loop starts at playlistStartIndex and never goes past prefetchIndex.
            segmentLoop:
            for (int i = this.playlistStartIndex.intValue(); i < this.segments.size() && fetchedCount < segmentCount && i <= this.prefetchIndex.intValue(); i++) {
                // Stop if the task was cancelled
                if (task.isCancelled()) {
                    break;
                }
                String name = segments.get(i).getName();
                String url = stripIndexSuffix(this.sourceUrl) + name;
                String filePath = this.segments.get(i).getFullPath();
                long fileSize = this.segments.get(i).sizeBytes;
                String idxPath = baseDir + this.segments.get(i).getName() + ".idx";

                // Segment files must stay inside the cache directory
                if (!isInsideBaseDir(filePath) || !isInsideBaseDir(baseDir + name) || !isInsideBaseDir(idxPath)) {
                    continue;
                }

                // Skip segments that have an .idx file or are already cached
                if (!new File(idxPath).exists() && !isSegmentDone(filePath) &&
                        (prefetchMode || AppSettings.downloadManager.shouldDownload(this.segments.get(i).getFullPath(), i))) {

                    // The download manager may already hold some fixed-size blocks of this segment
                    // in a .sub file. blockFlags marks which blocks are present: present blocks
                    // are copied locally and missing ones are downloaded.
                    int blockSize = AppSettings.downloadManager.getBlockSize(this.segments.get(i).getFullPath());
                    boolean[] blockFlags = AppSettings.downloadManager.getBlockFlags(this.segments.get(i).getFullPath());
                    long segmentLength = this.segments.get(i).sizeBytes;
                    long blockSizeLong = blockSize;
                    // Block count is the ceiling, e.g. 2,500,000 bytes in 1,048,576-byte blocks
                    // gives 3. A missing flag map, or one shorter than that count, turns block
                    // mode off for this segment.
                    int blockCount = (int) (segmentLength / blockSizeLong);
                    if (this.segments.get(i).sizeBytes % blockSizeLong != 0) {
                        blockCount++;
                    }
                    if (blockFlags == null || blockCount > blockFlags.length) {
                        blockCount = 0;
                    }
                    // We are about to download this segment => fetchedCount++
                    fetchedCount++;
                    AppSettings.segmentFetchCount++;

                    // Unknown size: ask the server for the content length
                    if (fileSize == 0) {
                        HttpsURLConnection connection = null;
                        try {
                            // NO_WRAP keeps a trailing newline out of the header value.
                            String credentials = Base64.encodeToString(this.settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
                            URL url2 = new URL(url);

                            // Use the local SOCKS proxy when it is enabled
                            if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.proxyConnected) {
                                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", MyApplicationMain.proxyPort));
                                connection = (HttpsURLConnection) url2.openConnection(proxy);
                            } else {
                                connection = (HttpsURLConnection) url2.openConnection();
                            }
                            connection.setConnectTimeout(AppSettings.connectTimeoutMs);
                            connection.setReadTimeout(AppSettings.readTimeoutMs);
                            connection.setSSLSocketFactory(AppSettings.createSslContext(url).getSocketFactory());
                            connection.setHostnameVerifier(AppSettings.hostnameVerifier);
                            connection.setRequestProperty("Authorization", "Basic " + credentials);
                            connection.setRequestProperty("User-Agent", AppSettings.getUserAgent());
                            connection.setRequestProperty("X-ID", this.settings.getDeviceId());
                            connection.setRequestProperty("X-R", this.settings.region);
                            connection.setRequestProperty("X-IMEI", MyApplicationMain.imei);
                            if (task.isCancelled()) {
                                connection.disconnect();
                                break;
                            }
                            int responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                fileSize = connection.getContentLength();
                            }
                        } catch (Exception unused) {
                        }
                        // The size-request connection is closed whether or not the request
                        // succeeded.
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }

                    // Without a positive size the segment gets no parts here, though fetchedCount
                    // already includes it.
                    if (fileSize > 0) {
                        lastFileSize += fileSize;
                        if (blockFlags != null && blockCount != 0) {
                            // Download missing blocks; copy present blocks from the .sub file
                            try {
                                // maxRun caps how many missing blocks one range may join.
                                // chunkSize yields 2 to 5 MiB, so with 1 MiB blocks a range covers
                                // at most 2 to 5 blocks.
                                long maxRun = chunkSize(fileSize) / blockSizeLong;
                                int block = 0;
                                // Compared after the block walk to tell whether this segment added
                                // any ranges.
                                int queuedBefore = this.chunks.size();
                                while (block < blockCount) {
                                    if (task.isCancelled()) {
                                        break;
                                    }
                                    if (!blockFlags[block]) {
                                        // Join following missing blocks into one chunk
                                        int run = 1;
                                        // Joins following missing blocks, e.g. flags false, false,
                                        // true with maxRun 5 join blocks 0 and 1 into one range,
                                        // and block 2 is then copied from the .sub file.
                                        for (int k = 1; k < maxRun; k++) {
                                            int next = block + k;
                                            if (next >= blockCount || blockFlags[next]) {
                                                break;
                                            }
                                            run++;
                                        }
                                        // The range covers run whole blocks from this block, and
                                        // the last range is clamped to the file size. For example,
                                        // block 2 of 1 MiB blocks in a 2,500,000-byte file gives
                                        // offset 2,097,152 and length 402,848.
                                        long offset = blockSize * block;
                                        long length = blockSize * run;
                                        // clamp if go beyond file size
                                        if (offset + length > fileSize) {
                                            length = fileSize - offset;
                                        }
                                        AppSettings.blockFetchCount += run;
                                        final String str = this.sourceUrl;
                                        SegmentDownloadTask downloadTask = new SegmentDownloadTask();
                                        final DownloadChunk dlChunk = new DownloadChunk(str, filePath, name, offset, length, downloadTask, null);
                                        dlChunk.file = new RandomAccessFile(filePath, "rw");
                                        dlChunk.file.setLength(fileSize);

                                        this.chunks.add(dlChunk);

                                        downloadTask.executeOnExecutor(this.downloadExecutor2, String.valueOf(this.chunks.size() - 1));
                                        block += run;
                                        continue;
                                    }

                                    // This block is present: copy it from the .sub file into the segment file
                                    ByteArrayOutputStream byteArrayOutputStream = null;
                                    RandomAccessFile targetFile = null;
                                    FileInputStream subStream = null;
                                    Throwable failure = null;
                                    try {
                                        // Copies the block from the .sub file into the segment
                                        // file at the same offset. Without a .sub file nothing is
                                        // copied and the walk moves on.
                                        if (new File(filePath + ".sub").exists()) {
                                            byteArrayOutputStream = new ByteArrayOutputStream();
                                            targetFile = new RandomAccessFile(filePath, "rw");
                                            targetFile.setLength(fileSize);
                                            subStream = new FileInputStream(new File(filePath + ".sub"));
                                            byte[] readBuffer = new byte[blockSize];
                                            long blockOffset = block * blockSize;
                                            // The block sits at the same offset in both files, so
                                            // the stream skips straight to it.
                                            subStream.skip(blockOffset);
                                            int total = 0;
                                            // Reads until a full block is collected or the .sub
                                            // file ends, so the final block may be shorter.
                                            do {
                                                int read = subStream.read(readBuffer, 0, blockSize);
                                                if (read == -1) {
                                                    break;
                                                }
                                                byteArrayOutputStream.write(readBuffer, 0, read);
                                                total += read;
                                            } while (total < blockSizeLong);
                                            targetFile.seek(blockOffset);
                                            targetFile.write(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                                        }
                                    } catch (Exception e) {
                                        // A block that cannot be copied is left as it is
                                    } catch (Throwable th) {
                                        failure = th;
                                    }
                                    try {
                                        if (targetFile != null) {
                                            targetFile.close();
                                        }
                                        if (subStream != null) {
                                            subStream.close();
                                        }
                                        if (byteArrayOutputStream != null) {
                                            byteArrayOutputStream.close();
                                        }
                                    } catch (Exception e) {
                                        // If closing a handle fails, the rest of this segment is
                                        // abandoned and the scan moves to the next segment.
                                        continue segmentLoop;
                                    }
                                    // Errors caught as Throwable are rethrown only after the
                                    // handles are closed.
                                    if (failure != null) {
                                        throw failure;
                                    }
                                    block++;
                                }

                                // Nothing queued for this segment and the scan not cancelled: mark
                                // it as done
                                if (this.chunks.size() == queuedBefore && !task.isCancelled()) {
                                    File file = new File(filePath + ".done");
                                    if (!file.exists()) {
                                        file.createNewFile();
                                    }
                                }
                            } catch (Exception e) {
                                // Skip this segment
                            }

                        } else {
                            // No block map: split the whole file into chunks
                            try {
                                // Splits into at most maxChunks parts of at least 1 MiB, e.g. 6
                                // MiB with maxChunks 4 gives four parts of 1.5 MiB.
                                long maxChunks = AppSettings.maxChunks;
                                long chunkLength = fileSize / maxChunks;
                                if (fileSize % maxChunks != 0) chunkLength++;
                                if (chunkLength < 1048576) chunkLength = 1048576;
                                if (fileSize > chunkLength) {
                                    long count = fileSize / chunkLength;
                                    long rest = fileSize % chunkLength;
                                    if (rest != 0) count++;
                                    long partLength = fileSize / count;

                                    for (long part = 0; part < count; part++) {
                                        // check if canceled
                                        if (task.isCancelled()) {
                                            break;
                                        }
                                        long offset = part * partLength;
                                        // The last part takes whatever the floor division left, so
                                        // the parts cover the file exactly.
                                        long length = part == count - 1 ? fileSize - offset : partLength;
                                        final String str = this.sourceUrl;
                                        SegmentDownloadTask downloadTask = new SegmentDownloadTask();
                                        final DownloadChunk dlChunk;
                                        if (offset == 0) {
                                            dlChunk = new DownloadChunk(str, filePath, name, 0, length, downloadTask, null);
                                        } else {
                                            dlChunk = new DownloadChunk(str, filePath, name, offset, length, downloadTask, null);
                                        }
                                        dlChunk.file = new RandomAccessFile(filePath, "rw");
                                        dlChunk.file.setLength(fileSize);

                                        this.chunks.add(dlChunk);

                                        downloadTask.executeOnExecutor(this.downloadExecutor2, this.chunks.size()-1+"");
                                    }
                                } else {
                                    if (task.isCancelled()) {
                                        break;
                                    }
                                    final String str = this.sourceUrl;
                                    SegmentDownloadTask downloadTask = new SegmentDownloadTask();
                                    final DownloadChunk dlChunk = new DownloadChunk(str, filePath, name, 0, fileSize, downloadTask, null);
                                    dlChunk.file = new RandomAccessFile(filePath, "rw");
                                    dlChunk.file.setLength(fileSize);
                                    this.chunks.add(dlChunk);
                                    downloadTask.executeOnExecutor(this.downloadExecutor2, this.chunks.size()-1+"");
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } // end for

            // If there are chunks waiting, poll
            if (this.chunks.size() <= 0) {
                return false;
            }

            boolean result = false;
            try {
                // The polling timeout, downloadTimeout, counts from here and is not extended when
                // a failed part is restarted.
                long loopStart = nowMillis();

                while (true) {
                    // Abort if task canceled
                    if (task.isCancelled()) {
                        break;
                    }

                    // Check each chunk
                    int idx = 0;
                    // Scans parts in order and stops at the first one that failed or is
                    // unfinished. A failed part is restarted under the same index with a new task.
                    while (idx < this.chunks.size() && !task.isCancelled()) {
                        // If the chunk has failed, cancel & restart
                        if (this.chunks.get(idx).failed) {
                            String restartUrl = this.sourceUrl;
                            this.chunks.get(idx).task.cancel(true);
                            this.downloadExecutor2.purge();
                            this.chunks.get(idx).task = null;
                            SegmentDownloadTask newTask = new SegmentDownloadTask();
                            this.chunks.get(idx).task = newTask;
                            this.chunks.get(idx).url = restartUrl;
                            this.chunks.get(idx).failed = false;
                            this.chunks.get(idx).done = false;
                            newTask.executeOnExecutor(this.downloadExecutor2, idx + "");
                            break;
                        } else if (!this.chunks.get(idx).done) {
                            // not done, break out to see if global time out
                            break;
                        }
                        idx++;
                    }

                    // If global timeout is exceeded
                    if (nowMillis() - loopStart > AppSettings.downloadTimeout) {
                        result = false;
                        break;
                    }
                    if (task.isCancelled()) {
                        result = false;
                        break;
                    }

                    if (idx == this.chunks.size()) {
                        // all chunks are done => create their .done marker files
                        for (int chunkIdx = 0; chunkIdx < this.chunks.size(); chunkIdx++) {
                            String chunkPath = this.chunks.get(chunkIdx).getFullPath();
                            File file2 = new File(chunkPath + ".done");
                            if (!file2.exists()) {
                                file2.createNewFile();
                            }
                        }
                        // Counted once per successful call, not once per segment.
                        AppSettings.segmentDoneCount++;
                        // Compute bandwidth
                        long endT = nowMillis();
                        // Bytes per millisecond over the whole call, e.g. 6,000,000 bytes in 3,000
                        // ms gives 2000.
                        if (lastFileSize != 0) {
                            long elapsed = endT - pStart;
                            if (elapsed != 0) {
                                AppSettings.bandwidth = lastFileSize / elapsed;
                            }
                        }
                        result = true;
                        break;
                    } else {
                        if (task.isCancelled()) {
                            result = false;
                            break;
                        }
                        // check is there any unfinished .done
                        int iDone;
                        for (iDone = 0; iDone < this.chunks.size(); iDone++) {
                            String chunkPath = this.chunks.get(iDone).getFullPath();
                            if (!new File(chunkPath + ".done").exists()) break;
                        }
                        if (iDone != this.chunks.size()) {
                            // Polls every 500 ms until all parts are done, their markers exist,
                            // the timeout passes or the task is cancelled.
                            try { Thread.sleep(500); } catch (Exception ignored) { }
                        } else {
                            result = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                result = false;
            } finally {
                // stop the download tasks and close their files
                int i = 0;
                while (i < this.chunks.size()) {
                    this.chunks.get(i).task.cancel(true);
                    try {
                        this.chunks.get(i).file.close();
                    } catch (Exception ignored) {
                    }
                    this.chunks.get(i).task = null;
                    this.chunks.get(i).file = null;
                    i++;
                }
                this.downloadExecutor2.purge();
            }
            return result;
        } catch (Throwable undeclared) {
            // Passes Errors rethrown from the block copy to the caller unchanged, without
            // declaring them.
            throw sneakyRethrow(undeclared);
        }
    }

    /**
     * Runs the platform hidisp tool to query the aspect ratio, waiting up to 3 s, then reads the
     * sys.getaspectratio property. Any failure, including a non-numeric value, yields 2.
     */
    int getAspectRatio() {
        try {
            Runtime.getRuntime().exec("/system/bin/hidisp getaspectratio").waitFor(3000L, TimeUnit.MILLISECONDS);
            return Integer.parseInt(SystemProps.get("sys.getaspectratio", "2"));
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Resolves baseDir canonically as the parent of a child path, then requires the target's
     * canonical path to start with it plus a separator. A path that leaves the directory through
     * .. or a symlink fails, e.g. baseDir + "../x.ts", and so does any IO error.
     */
    private static boolean isInsideBaseDir(String path) {
        try {
            File base = new File(baseDir + "x").getCanonicalFile().getParentFile();
            if (base == null) {
                return false;
            }
            // The trailing separator keeps a sibling folder whose name merely starts with the
            // cache folder's name from passing the check.
            String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks a range size of 2 to 5 MiB from the file size: whole MiB divided by 5, rounded, then
     * clamped. For example, 12 MiB gives round(2.4) = 2, or 2 MiB, and 40 MiB gives 8, clamped to
     * 5 MiB.
     */
    long chunkSize(long j) {
        long round = Math.round(j / 1048576L / 5.0d);
        if (round < 2) {
            round = 2;
        } else if (round > 5) {
            round = 5;
        }
        return round * 1048576;
    }

    /**
     * Converts ExoPlayer's window position into a position within period 0, in ms. Callers treat
     * it as the position inside the local playlist and add getDurationMs(playlistStartIndex) to
     * make it absolute.
     */
    public long getPositionMs() {
        // No player or an idle player reports 0.
        if (this.exoPlayer == null || this.exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
            return 0;
        }

        long periodPositionMs;
        Timeline timeline = this.exoPlayer.getCurrentTimeline();

        if (timeline == null || timeline.isEmpty()) {
            periodPositionMs = 0;
        } else {
            // Only the first period and its window are considered.
            Timeline.Period period = timeline.getPeriod(0, new Timeline.Period());
            Timeline.Window window = timeline.getWindow(period.windowIndex, new Timeline.Window());
            long position = this.exoPlayer.getCurrentPosition();
            long positionUs = C.msToUs(position);
            // Turns the window position into a position within the period.
            Pair pair = timeline.getPeriodPosition(window, period, period.windowIndex, positionUs);
            if (pair != null) {
                periodPositionMs = C.usToMs((Long) pair.second);
            } else {
                periodPositionMs = 0;
            }
        }
        return periodPositionMs;
    }

    public Long getBufferedPosition() {
        return 0L;
    }

    /**
     * Start time in ms of segment endIdx, summing the durations of segments 0..endIdx-1. For
     * example, durations 6.0 and 6.5 give 12500 for endIdx 2, and endIdx 0 gives 0. The result is
     * truncated to int.
     */
    int getDurationMs(int endIdx) {
        double sum = 0;
        for (long j = 0; j < endIdx; j++) {
            sum += segments.get((int) j).duration;
        }
        return (int) (sum * 1000);
    }

    /**
     * Cancels any story fetch and starts a new one. purge removes the cancelled task from
     * storyExecutor's one-slot queue so the new task can be accepted.
     */
    public void restartTask() {
        if (storyTask != null) {
            storyTask.cancel(true);
        }
        storyExecutor.purge();
        storyTask = new StoryFetchTask();
        storyTask.executeOnExecutor(storyExecutor, new String[0]);
    }

    ControlDialog controlDialog;
    TextView fastForwardTimeView;
    TextView rewindTimeView;
    String mediaDescription;
    int videoWidth;
    int videoHeight;
    String playlistText;
    int seekTargetMs;
    int totalDurationMs;
    Runnable playbackRunnable;

    /**
     * Turns a playlist URL into its directory by replacing /index.m3u8 or /index0.m3u8 through
     * /index4.m3u8 with "/"; e.g. .../p/index0.m3u8 becomes .../p/. Other playlist names are left
     * unchanged.
     */
    String stripIndexSuffix(String url) {
        return url.replace("/index.m3u8", "/")
                .replace("/index0.m3u8", "/")
                .replace("/index1.m3u8", "/")
                .replace("/index2.m3u8", "/")
                .replace("/index3.m3u8", "/")
                .replace("/index4.m3u8", "/");
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    /**
     * Seek from the controls. It stops the player, cancels the play task and picks the segment
     * containing progress ms, then schedules a fresh PlayUrlTask 500 ms later. With 10 s segments,
     * progress 25000 selects index 2, whose end of 30000 is the first to reach it.
     */
    @Override
    public void seekTo(int progress) {
        int i = 0;
        try {
            if (AppSettings.playerType == 1) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else if (AppSettings.playerType == 3) {
                playbackHandler.removeCallbacks(playbackRunnable);
                exoPlayer.stop();
                findViewById(com.pelrira.iptvauth.R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            downloadExecutor.purge();
            pendingTask = null;
        }
        // PlayUrlTask recomputes the start segment from resumePosition when it is above 0 and then
        // sets it to -1.
        resumePosition = progress;
        double elapsed = 0;
        for (; i < segments.size(); i++) {
            elapsed += segments.get(i).duration;
            if ((long) (1000.0 * elapsed) >= resumePosition)
                break;
        }
        // Both the playlist start and the prefetch point move to the chosen segment, so
        // downloading resumes from there.
        playlistStartIndex = i;
        prefetchIndex = i;
        if (AppSettings.playerType == 3) {
            // In ExoPlayer mode the shown position snaps to the start of the chosen segment until
            // playback resumes.
            settings.pendingPosition = getDurationMs(playlistStartIndex);
        }
        delayHandler.removeCallbacks(jumpRunnable);
        delayHandler.postDelayed(jumpRunnable, 500L);
    }

    @Override
    public void toggleFullScreen() {
    }

    /**
     * A segment counts as cached only when its .done marker exists. The data file alone is not
     * enough, because parts pre-size it to full length before any bytes arrive.
     */
    boolean isSegmentDone(String path) {
        File doneMarker = new File(path + ".done");
        return doneMarker.exists();
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Loads the playlist from the original host, then from each fallback host, until one succeeds.
     * Returns the number of live segments that are new since the previous playlist.
     */
    int fetchPlaylist(AsyncTask task, String url) {
        int newSegmentCount = 0;
        try {
            String credentials = Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
            ArrayList<String> hosts = new ArrayList<>();
            // The host is whatever precedes pathPrefix. A URL without pathPrefix, or with it at
            // position 0, returns 0 at once.
            int pathStart = url.indexOf(MyApplicationMain.pathPrefix);
            if (pathStart <= 0) return 0;
            String originalHost = url.substring(0, pathStart).replace("https://", "").replace("http://", "");
            hosts.addAll(settings.fallbackHosts);
            // The original host is tried first, then settings.fallbackHosts in order, and the loop
            // stops at the first successful load.
            hosts.add(0, originalHost);
            boolean loaded = false;
            for (int hostIndex = 0; hostIndex < hosts.size() && !loaded && !task.isCancelled(); hostIndex++) {
                String playlistUrl = "https://" + hosts.get(hostIndex) + url.substring(pathStart);
                String requestUrl;
                boolean viaIp;
                String hostKey;
                String ip;
                // With IP routing on and an address known for this host key, the host key plus
                // pathPrefix are swapped for the IP plus ipPathPrefix. usingIpRoute records which
                // form was used.
                if (MyApplicationMain.useIpRouting && !(hostKey = settings.extractHostKey(playlistUrl)).equals("")
                        && (ip = MyApplicationMain.hostIpMap.get(hostKey)) != null) {
                    requestUrl = playlistUrl.replace(hostKey + MyApplicationMain.pathPrefix, ip + MyApplicationMain.ipPathPrefix);
                    MyApplicationMain.usingIpRoute = true;
                    viaIp = true;
                } else {
                    MyApplicationMain.usingIpRoute = false;
                    requestUrl = playlistUrl;
                    viaIp = false;
                }
                Request request = new Request.Builder().url(requestUrl).addHeader("User-Agent", AppSettings.getUserAgent()).addHeader("Authorization", "Basic " + credentials)
                        .addHeader("X-ID", settings.getDeviceId()).addHeader("X-R", settings.region).addHeader("X-IMEI", MyApplicationMain.imei).build();
                Response response = null;
                try {
                    // Client choice: the client named cronetClient when Cronet is available and
                    // preferred, activeClient for IP routes, and streamClient otherwise.
                    if (MyApplicationMain.isCronetAvailable() && MyApplicationMain.preferCronet) {
                        response = cronetClient.newCall(request).execute();
                    } else if (MyApplicationMain.useIpRouting && viaIp) {
                        response = activeClient.newCall(request).execute();
                    } else {
                        response = streamClient.newCall(request).execute();
                    }
                    int code = response.code();
                    if (code == 200) {
                        // quicActive reflects the protocol of the latest 200 response.
                        if (response.protocol() == Protocol.QUIC) MyApplicationMain.quicActive = true;
                        else MyApplicationMain.quicActive = false;
                    }
                    // A 404 is reported through reportFailedUrl and the next host is tried.
                    if (code == 404) {
                        if (!task.isCancelled()) settings.reportFailedUrl(playlistUrl);
                    } else if (response.isSuccessful()) {
                        String newPlaylist = response.body().string();
                        settings.bytesDownloaded += response.body().contentLength();
                        response.body().close();
                        // Held while the old playlist is compared with the new one and replaced.
                        synchronized (playlistText) {
                            // Count the live segments that follow the last one of the previous playlist.
                            String lastOldSegment = null;
                            String[] oldLines = playlistText.split("\n");
                            for (int i = oldLines.length - 1; i > 0; i--) {
                                if (oldLines[i].startsWith("live")) {
                                    lastOldSegment = oldLines[i].trim();
                                    break;
                                }
                            }
                            String[] newLines = newPlaylist.split("\n");
                            boolean matched = false;
                            int liveCount = 0;
                            // Counts live lines after the old last one. For example, an old list
                            // ending at live105 and a new one listing live100 to live108 gives 3.
                            // If the old line is absent from the new list, every live line counts.
                            for (int i = 0; i < newLines.length; i++) {
                                if (newLines[i].startsWith("live")) liveCount++;
                                if (lastOldSegment != null) {
                                    if (lastOldSegment.equals(newLines[i].trim())) {
                                        matched = true;
                                    } else if (matched && newLines[i].startsWith("live")) {
                                        newSegmentCount++;
                                    }
                                }
                            }
                            if (!matched) newSegmentCount = liveCount;
                            playlistText = newPlaylist;
                        }
                        if (!task.isCancelled()) {
                            synchronized (segments) {
                                // On the UI thread, which owns the subtitle views.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadSubtitles();
                                    }
                                });
                                String lines[] = newPlaylist.split("\n");
                                double offsetSeconds = 0;
                                // Offsets restart at 0 on each load, and only names not yet in
                                // segments are appended, so known segments keep their state and
                                // order.
                                for (int i = 0; i < lines.length && !task.isCancelled(); i++) {
                                    if (lines[i].startsWith("#EXTINF:")) {
                                        String extInf = lines[i];
                                        // The EXTINF value must be a bare number once the comma is
                                        // removed, e.g. "#EXTINF:6.006," gives 6.006. A value that
                                        // does not parse ends this host's attempt through the
                                        // catch below.
                                        double durationSeconds = Double.parseDouble(extInf.replace("#EXTINF:", "").replace(",", ""));
                                        // The line after EXTINF is consumed as "name#size#url".
                                        // Lines with fewer than three fields are skipped and do
                                        // not advance the offset.
                                        String[] segmentDetails = lines[++i].split("#");
                                        if (segmentDetails.length >= 3) {
                                            int j = 0;
                                            while (j < segments.size() && !segments.get(j).getName().equals(segmentDetails[0].trim())) {
                                                j++;
                                            }
                                            // segmentDetails[1] is the size in bytes (0 when
                                            // unknown) and segmentDetails[2] the per-segment URL
                                            // that cleanupStaleFiles passes to the download
                                            // manager.
                                            if (j == segments.size())
                                                segments.add(new MediaSegment(segmentDetails[0].trim(), offsetSeconds, durationSeconds, Long.parseLong(segmentDetails[1].trim()), extInf, segmentDetails[2].trim()));
                                            offsetSeconds += durationSeconds;
                                        }
                                    }
                                }
                            }
                            loaded = true;
                            // sourceUrl is switched to the host that answered, so later segment
                            // URLs are built against it.
                            sourceUrl = playlistUrl;
                        }
                    }
                } catch (Exception e) {
                    // Timeouts leave routing unchanged and the loop moves on to the next host.
                    if (!e.getClass().getSimpleName().contains("SocketTimeoutException")
                            && !e.getClass().getSimpleName().contains("CronetTimeoutException")) {
                        // A certificate error on the IP route turns IP routing off.
                        if (e.getMessage() != null && (e.getMessage().contains("ERR_CERT_AUTHORITY_INVALID")
                                || e.getMessage().contains("ERR_CERT_DATE_INVALID")
                                || e.getMessage().contains("net::ERR_CERT_")) && MyApplicationMain.useIpRouting) {
                            MyApplicationMain.useIpRouting = false;
                        }
                    } else {
                        task.isCancelled();
                    }
                } finally {
                    if (response != null) response.close();
                }
            }
            hosts.clear();
        } catch (Exception e) {
        }
        return newSegmentCount;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * MediaPlayer path: passes the title info to the controls, sizes the surface, selects the
     * requested audio track, starts playback and the story fetch, and hides the loading dialog. If
     * selectTrack throws, playback still starts but the aspect ratio is not set.
     */
    void onMediaPrepared(MediaPlayer player) {
        if (controller != null) {
            controller.setMediaInfo(mediaId, mediaTitle, mediaDescription);
        }
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        adjustVideoSize();
        cachedItems.clear();
        try {
            int track = audioTrackIndex;
            // Track indexes above 0 are shifted by one before selectTrack, while 0 and -1 keep the
            // default track.
            if (track > 0) {
                track++;
                player.selectTrack(track);
            }
            player.start();
            restartTask();
            if (loadingDialog != null) {
                loadingDialog.hide();
            }
            setAspectRatio(2);
        } catch (Exception e) {
            player.start();
            restartTask();
            if (loadingDialog != null) {
                loadingDialog.hide();
            }
        }
    }

    /**
     * Adds the player's position within the current segment to the offset getDurationMs gives for
     * playlistStartIndex. While not playing, the seek target is reported unless it is negative. On
     * error the previous value is returned.
     */
    @Override
    public int getCurrentPosition() {
        // seekTargetMs is shared state, so it is updated under the activity's lock.
        synchronized (this) {
            try {
                long offsetMs = getDurationMs(playlistStartIndex);
                if (AppSettings.playerType == 1) {
                    if (mediaPlayer.isPlaying()) {
                        // For example, a start-segment offset of 600000 plus a player position of
                        // 12000 gives 612000.
                        seekTargetMs = (int) (offsetMs + mediaPlayer.getCurrentPosition());
                    } else if (settings.pendingPosition < 0) {
                        seekTargetMs = (int) offsetMs;
                    } else {
                        seekTargetMs = settings.pendingPosition;
                    }
                } else if (AppSettings.playerType == 3) {
                    if (isPlaying()) {
                        seekTargetMs = (int) (offsetMs + getPositionMs());
                    } else if (settings.pendingPosition < 0) {
                        seekTargetMs = (int) offsetMs;
                    } else {
                        seekTargetMs = settings.pendingPosition;
                    }
                }
            } catch (Exception e) {
            }
        }
        return seekTargetMs;
    }

    /**
     * Sum of all segment durations in ms, stored in totalDurationMs. On error the previously
     * stored value is returned.
     */
    @Override
    public int getDuration() {
        double totalSeconds = 0;
        try {
            for (int i = 0; i < segments.size(); i++) {
                totalSeconds += segments.get(i).duration;
            }
            totalDurationMs = (int) (totalSeconds * 1000);
        } catch (Exception e) {
        }
        return totalDurationMs;
    }

    /**
     * A null cue hides the view.
     */
    public void showSubtitle(SubtitleCue subtitle) {
        if (subtitle == null) {
            subtitleView.setVisibility(View.INVISIBLE);
            return;
        }
        // Keep line breaks through the HTML-to-text pass.
        String text = subtitle.text.replace("<br />", "$$$NEWLINE$$$");
        // text() drops every tag, so the placeholder is the only line-break marker left. It is
        // turned back into <br /> and Html.fromHtml renders it.
        Document m = Jsoup.parse(text);
        text = m.text();
        text = text.replace("$$$NEWLINE$$$", "<br />");

        subtitleView.setText(Html.fromHtml(text));
        subtitleView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
        // Lifts the subtitle above visible controls by their height plus 20 px; with controls
        // hidden it sits at the bottom edge.
        if (AppSettings.playerType == 1) {
            if (controller.isVisible()) {
                params.bottomMargin = controller.getHeight() + 20;
            } else params.bottomMargin = 0;
        } else if (AppSettings.playerType == 3) {
            if (controlDialog.isShowing()) {
                params.bottomMargin = controlDialog.findViewById(com.pelrira.iptvauth.R.id.layoutRoot).getHeight() + 20;
            } else params.bottomMargin = 0;
        }
        subtitleView.setLayoutParams(params);
    }

    /**
     * Sets the platform display aspect mode through the hidisp tool, waiting up to 3 s; any
     * failure is ignored.
     */
    void setAspectRatio(int mode) {
        try {
            Runtime.getRuntime().exec("/system/bin/hidisp setaspectratio " + mode).waitFor(3000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }
    }

    /**
     * In ExoPlayer mode buffering also counts as playing, so a stall is not reported as a pause.
     * exoPlaying follows ExoPlayer's narrower isPlaying state.
     */
    @Override
    public boolean isPlaying() {
        try {
            if (AppSettings.playerType == 1) {
                return mediaPlayer.isPlaying();
            } else if (AppSettings.playerType == 3) {
                if (exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING || exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY)
                    return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Forces group groupIndex, track trackIndex on every audio renderer that has such a group,
     * clearing that renderer's earlier overrides and enabling it. It throws when no track info is
     * mapped yet, and a negative group changes nothing.
     */
    public void selectAudioTrack(int groupIndex, int trackIndex) {
        if (groupIndex < 0) {
            return;    // Group doesn't exist.
        }
        MappingTrackSelector.MappedTrackInfo trackInfo = Assertions.checkNotNull(this.trackSelector.getCurrentMappedTrackInfo());
        // The groups of the first audio renderer, wherever the renderers put it.
        int audioRenderer = 0;
        while (audioRenderer < trackInfo.getRendererCount() - 1 && trackInfo.getRendererType(audioRenderer) != C.TRACK_TYPE_AUDIO) audioRenderer++;
        TrackGroupArray audioTrackGroups = trackInfo == null ? null : trackInfo.getTrackGroups(audioRenderer);
        // Returns without change when the first audio renderer found has no such group.
        if (audioTrackGroups == null || audioTrackGroups.length == 0 || groupIndex >= audioTrackGroups.length) {
            return;
        }
        // Build the new track selection override.
        DefaultTrackSelector.Parameters.Builder builder = this.trackSelector.getParameters().buildUpon();
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            if (trackInfo.getRendererType(i) != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            TrackGroupArray availableGroups = trackInfo.getTrackGroups(i);
            if (availableGroups ==
                    null || availableGroups.length == 0 || groupIndex >= availableGroups.length) {
                continue;
            }
            builder.clearSelectionOverrides(i).setRendererDisabled(i, false);
            int[] tracks = { trackIndex };
            DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
            builder.setSelectionOverride(i, trackInfo.getTrackGroups(i), override);
        }
        // Apply the edited track selector parameters.
        this.trackSelector.setParameters(builder);
    }

    /**
     * Created in the ExoPlayer branch of onCreate and runs playbackRunnable.
     */
    Handler playbackHandler;
    /**
     * Shown while segments load and hidden by the first frame or onMediaPrepared.
     */
    ProgressDialog loadingDialog;
    TextView downloadReportText;
    TextView resolutionText;
    TextView infoText;
    String defaultText = "";
    /**
     * True when a resumelist row exists for mediaId.
     */
    boolean hasResume;
    private final Handler stallCheckHandler;
    /**
     * True while recoverStall has paused playback or after a player error, until enough media is
     * cached ahead.
     */
    private boolean stalled;
    private final Runnable stallCheckRunnable;

    /**
     * Parses a session message as ad settings. show equal to 1 enables an ad, and checkInterval,
     * 50 s by default, paces progress sends. An enabled ad is shown when its ts has not been seen,
     * it has a url and a positive width and height, and no user hide is active. A non-http url is
     * a Base64 image loaded by Glide, and an http or https url is drawn as a QR code.
     */
    void loadAdConfig(String str) {
        JSONParser jsonParser = new JSONParser();
        HashMap jsonObject = null;
        try {
            jsonParser.reset();
            jsonObject = (JSONObject) jsonParser.parse(str);
            // json-simple parses integers as Long, hence the casts. A value of another type
            // throws, and the outer catch drops the whole message.
            playbackInfo.enabled = jsonObject.get("show") != null && ((Long) jsonObject.get("show")).longValue() == 1;
            playbackInfo.checkInterval = jsonObject.get("checkInterval") != null ? ((Long) jsonObject.get("checkInterval")).longValue() : 50;
            // urlMain is stored even when the ad is disabled.
            if (jsonObject.get("urlMain") != null) {
                String urlMain = (String) jsonObject.get("urlMain");
                AppPrefs.editor.putString("ads_url_main", urlMain);
                AppPrefs.editor.commit();
            }
            if (playbackInfo.enabled) {
                playbackInfo.ts = (String) (jsonObject.get("ts") != null ? jsonObject.get("ts") : "");
                playbackInfo.marginTop = (Long) (jsonObject.get("marginTop") != null ? jsonObject.get("marginTop") : 0L);
                playbackInfo.marginRight = (Long) (jsonObject.get("marginRight") != null ? jsonObject.get("marginRight") : 0L);
                playbackInfo.width = (Long) (jsonObject.get("width") != null ? jsonObject.get("width") : 0L);
                playbackInfo.height = (Long) (jsonObject.get("height") != null ? jsonObject.get("height") : 0L);
                playbackInfo.percent = (Long) (jsonObject.get("percent") != null ? jsonObject.get("percent") : 0L);
                playbackInfo.alpha = (Long) (jsonObject.get("alpha") != null ? jsonObject.get("alpha") : 0L);
                playbackInfo.sid = (String) (jsonObject.get("sid") != null ? jsonObject.get("sid") : "");
                playbackInfo.timeout = (Long) (jsonObject.get("timeout") != null ? jsonObject.get("timeout") : 0L);
                playbackInfo.interval = (Long) (jsonObject.get("interval") != null ? jsonObject.get("interval") : 0L);
                playbackInfo.repeat = (Long) (jsonObject.get("repeat") != null ? jsonObject.get("repeat") : 0L);
                playbackInfo.msgSize = (Long) (jsonObject.get("msgSize") != null ? jsonObject.get("msgSize") : 10L);
                playbackInfo.msgColor = (String) (jsonObject.get("msgColor") != null ? jsonObject.get("msgColor") : "#FFFFFFFF");
                playbackInfo.time1 = (Long) (jsonObject.get("time1") != null ? jsonObject.get("time1") : 500L);
                playbackInfo.time2 = (Long) (jsonObject.get("time2") != null ? jsonObject.get("time2") : 150L);
                playbackInfo.time3 = (Long) (jsonObject.get("time3") != null ? jsonObject.get("time3") : 250L);
                // The hide button and its click handler only take effect when hideDays is above zero.
                playbackInfo.hideDays = (Long) (jsonObject.get("hideDays") != null ? jsonObject.get("hideDays") : 0L);

                // Language-specific keys such as "url-" or "msg-" plus the device language take
                // precedence over the plain url and msg.
                String language = Build.VERSION.SDK_INT >= 24 ? getResources().getConfiguration().getLocales().get(0).getLanguage() : getResources().getConfiguration().locale.getLanguage();
                if (jsonObject.get("url-" + language) != null) {
                    playbackInfo.url = (String) (jsonObject.get("url-" + language) != null ? jsonObject.get("url-" + language) : "");
                } else {
                    playbackInfo.url = (String) (jsonObject.get("url") != null ? jsonObject.get("url") : "");
                }
                playbackInfo.urlText = (String) (jsonObject.get("url_text") != null ? jsonObject.get("url_text") : "");
                if (jsonObject.get("msg-" + language) != null) {
                    playbackInfo.msg = (String) (jsonObject.get("msg-" + language) != null ? jsonObject.get("msg-" + language) : "");
                } else {
                    playbackInfo.msg = (String) (jsonObject.get("msg") != null ? jsonObject.get("msg") : "");
                }

                boolean displayAd = true;
                // The hide-until time is wall-clock ms, matching what the hide buttons store.
                if (System.currentTimeMillis() > AppPrefs.prefs.getLong("ads_hide_until", 0)) {
                    displayAd = true;
                } else {
                    displayAd = false;
                }

                String ts_vod = AppPrefs.prefs.getString("ads_ts_vod", "");
                // Each ad shows once per ts. ads_ts_vod accumulates every shown stamp, is searched
                // by substring, and initPlayback resets it for each title.
                if (!playbackInfo.ts.equals("") && !ts_vod.contains(playbackInfo.ts)) {
                    if (playbackInfo.url != null && !playbackInfo.url.equals("") && playbackInfo.width > 0 && playbackInfo.height > 0 && displayAd) {
                        AppPrefs.editor.putString("ads_ts_vod", ts_vod + playbackInfo.ts);
                        AppPrefs.editor.commit();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LinearLayout layoutAds = (LinearLayout) findViewById(com.pelrira.iptvauth.R.id.layoutAds);
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutAds.getLayoutParams();
                                    // Margins arrive in dp and are converted, e.g. 16 dp at
                                    // density 2.0 gives 32 px.
                                    layoutParams.topMargin = (int) (playbackInfo.marginTop * getResources().getDisplayMetrics().density);
                                    layoutParams.rightMargin = (int) (playbackInfo.marginRight * getResources().getDisplayMetrics().density);
                                    layoutAds.setLayoutParams(layoutParams);

                                    TextView btnHideAds = (TextView) findViewById(com.pelrira.iptvauth.R.id.btnHideAds);
                                    // The hide button and message stay hidden until the image
                                    // animation ends or the QR code is drawn.
                                    btnHideAds.setVisibility(View.GONE);

                                    TextView tvAds = (TextView) findViewById(com.pelrira.iptvauth.R.id.tvAds);
                                    tvAds.setVisibility(View.GONE);
                                    tvAds.setText("");
                                    if (playbackInfo.msg != null && !playbackInfo.msg.equals("")) {
                                        tvAds.setText(playbackInfo.msg);
                                        tvAds.setTextColor(Color.parseColor(playbackInfo.msgColor));
                                        // msgSize is in sp and defaults to 10.
                                        tvAds.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) playbackInfo.
                                                msgSize);
                                    }
                                    if (!playbackInfo.url.startsWith("http://") && !playbackInfo.url.startsWith("https://")) {
                                        // Base64-encoded image
                                        ImageView ivAds = (ImageView) findViewById(com.pelrira.iptvauth.R.id.ivAds);
                                        // Starts fully transparent; the entrance animation or the
                                        // alpha step below makes it visible.
                                        ivAds.setAlpha(0f);
                                        findViewById(com.pelrira.iptvauth.R.id.layoutAds).setVisibility(View.VISIBLE);
                                        // Malformed input throws, and the surrounding catch ends
                                        // the overlay setup.
                                        byte[] decodedBytes = Base64.decode(playbackInfo.url, Base64.DEFAULT);
                                        // Releases a previous QR bitmap before Glide takes over
                                        // the view.
                                        if (ivAds.getDrawable() != null && adBitmap != null && !adBitmap.isRecycled()) {
                                            ivAds.setImageBitmap(null);
                                            adBitmap.recycle();
                                            adBitmap = null;
                                        }
                                        float logicalWidth = 0;
                                        float logicalHeight = 0;
                                        Resources r = getResources();
                                        // percent sizes a square from the shorter screen side,
                                        // clamped to 50..600 px; e.g. 1080 px at 20 percent gives
                                        // 216.
                                        if (playbackInfo.percent > 0) {
                                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                            logicalWidth = displayMetrics.widthPixels >= displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
                                            logicalHeight = logicalWidth = Math.max(50, Math.min((int) (logicalWidth * playbackInfo.percent / 100), 600));
                                        } else {
                                            // Without percent, width and height are dp values
                                            // converted to pixels.
                                            logicalWidth = TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    playbackInfo.width,
                                                    r.getDisplayMetrics()
                                            );
                                            logicalHeight = TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    playbackInfo.height,
                                                    r.getDisplayMetrics()
                                            );
                                        }

                                        final TextView finalTvAds = tvAds;
                                        final TextView finalBtnHideAds = btnHideAds;
                                        final float finalLogicalWidth = logicalWidth;
                                        final float finalLogicalHeight = logicalHeight;
                                        // The ts is the cache signature and both Glide caches are
                                        // skipped, so each payload decodes afresh. RGB_565 uses
                                        // two bytes per pixel instead of four.
                                        Glide.with(ivAds).load(decodedBytes).signature(new ObjectKey(playbackInfo.ts)).dontTransform()
                                                .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).format(DecodeFormat.PREFER_RGB_565).override((int) logicalWidth,
                                                (int) logicalHeight).listener(new RequestListener<Drawable>() {
                                            // Shows the message when it is non-empty and, when
                                            // hideDays is above zero, the hide button.
                                            private void showTextView(TextView tvAds, TextView btnHideAds) {
                                                if (!tvAds.getText().toString().isEmpty())
                                                    tvAds.setVisibility(View.VISIBLE);
                                                if (playbackInfo.hideDays > 0)
                                                    btnHideAds.setVisibility(View.VISIBLE);
                                            }
                                            // Returns to natural scale with an overshoot over
                                            // time3 ms, then reveals the message and button.
                                            private void animateIn(ImageView imageView, TextView tvAds, TextView btnHideAds) {
                                                imageView.animate().scaleX(1f).scaleY(1f)
                                                        .setDuration((int) playbackInfo.time3)
                                                        .setInterpolator(new OvershootInterpolator(3f))
                                                        .withEndAction(() -> showTextView(tvAds, btnHideAds)).start();
                                            }
                                            // Shrinks to 0.8 over time2 ms, then runs animateIn.
                                            private void animateOut(ImageView imageView, TextView tvAds, TextView btnHideAds) {
                                                imageView.animate().scaleX(0.8f).scaleY(0.8f)
                                                        .setDuration((int) playbackInfo.time2)
                                                        .setInterpolator(new AccelerateInterpolator())
                                                        .withEndAction(() -> animateIn(imageView, tvAds, btnHideAds)).start();
                                            }
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model,
                                                                        Target<Drawable> target, boolean isFirstResource) {
                                                // Returning false lets Glide handle the failure
                                                // itself; no hide timeout is scheduled in this case.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model,
                                                                           Target<Drawable> target,
                                                                           DataSource dataSource, boolean isFirstResource) {
                                                // alpha is given in percent, e.g. 80 gives 0.8, and
                                                // values over 100 are capped at 1.
                                                float alpha = (float) (playbackInfo.alpha) / 100;
                                                if (alpha > 1) {
                                                    alpha = 1f;
                                                }
                                                boolean enableScalingAnim = true;
                                                if (enableScalingAnim) {
                                                    float maxAllowed = getResources().getDisplayMetrics().heightPixels * 0.5f;
                                                    // Growth is limited to 2.5 times and to half the
                                                    // screen height; e.g. a 1080 px screen and a 300 px
                                                    // image give min(2.5, 1.8) = 1.8.
                                                    float scaleFactor = Math.min(2.5f, maxAllowed / finalLogicalHeight);

                                                    // Set initial size
                                                    ViewGroup.LayoutParams params = ivAds.getLayoutParams();
                                                    params.width = (int) finalLogicalWidth;
                                                    params.height = (int) finalLogicalHeight;
                                                    ivAds.setLayoutParams(params);

                                                    ivAds.setPivotX(finalLogicalWidth); // top-right
                                                    ivAds.setPivotY(0);
                                                    // Sequence: from 0.2 to scaleFactor over time1 ms
                                                    // with fade-in, then down to 0.8 over time2, then
                                                    // back to 1.0 over time3, so the image ends at its
                                                    // natural size.
                                                    ivAds.setScaleX(0.2f);
                                                    ivAds.setScaleY(0.2f);

                                                    // Animate
                                                    ivAds.animate()
                                                            .scaleX(scaleFactor)
                                                            .scaleY(scaleFactor)
                                                            .alpha(alpha)
                                                            .setDuration((int) playbackInfo.time1)
                                                            .setInterpolator(new DecelerateInterpolator())
                                                            .withEndAction(() -> animateOut(ivAds, finalTvAds, finalBtnHideAds))
                                                            .start();
                                                } else {
                                                    ivAds.setAlpha(alpha);
                                                    // Show the hide ads button and ads text
                                                    if (!finalTvAds.getText().toString().isEmpty())
                                                        finalTvAds.setVisibility(View.VISIBLE);
                                                    if (playbackInfo.hideDays > 0)
                                                        finalBtnHideAds.setVisibility(View.VISIBLE);
                                                }
                                                // Start the timeout
                                                adHandler.removeCallbacks(hideAdsRunnable);
                                                // timeout is in seconds, e.g. 15 gives 15000 ms. A
                                                // timeout of 0 hides the overlay as soon as the
                                                // handler runs.
                                                adHandler.postDelayed(hideAdsRunnable, playbackInfo.timeout * 1000);
                                                return false; // Let Glide handle setting the resource
                                            }
                                        }).into(ivAds);
                                    } else {
                                        // Web address shown as a QR code
                                        ImageView ivAds = (ImageView) findViewById(com.pelrira.iptvauth.R.id.ivAds);
                                        ivAds.setAlpha(0f);
                                        findViewById(com.pelrira.iptvauth.R.id.layoutAds).setVisibility(View.VISIBLE);

                                        try {
                                            float logicalWidth = 0;
                                            float logicalHeight = 0;
                                            Resources resources = getResources();
                                            if (playbackInfo.percent > 0) {
                                                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                                logicalWidth = displayMetrics.widthPixels >= displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
                                                logicalHeight = logicalWidth = Math.max(50, Math.min((int) (logicalWidth * playbackInfo.percent / 100), 600));
                                            } else {
                                                logicalWidth = TypedValue.applyDimension(
                                                        TypedValue.COMPLEX_UNIT_DIP,
                                                        playbackInfo.width,
                                                        resources.getDisplayMetrics()
                                                );
                                                logicalHeight = TypedValue.applyDimension(
                                                        TypedValue.COMPLEX_UNIT_DIP,
                                                        playbackInfo.height,
                                                        resources.getDisplayMetrics()
                                                );
                                            }
                                            // The QR encodes the url as text at the computed pixel
                                            // size. A null result keeps the previous image.
                                            Bitmap bmap = QrEncoder.encodeAsBitmap(playbackInfo.url, BarcodeFormat.QR_CODE, (int) logicalWidth, (int) logicalHeight);
                                            if (bmap != null) {
                                                // Clear previous bitmap
                                                if (ivAds.getDrawable() != null && adBitmap != null && !adBitmap.isRecycled()) {
                                                    ivAds.setImageBitmap(null);
                                                    adBitmap.recycle();
                                                    adBitmap = null;
                                                }
                                                // adBitmap keeps the reference so hideAdsRunnable
                                                // and onPause can recycle it later.
                                                ivAds.setImageBitmap(bmap);
                                                adBitmap = bmap;
                                            }
                                        } catch (Exception e) {
                                            ;
                                        }

                                        float alpha = (float) (playbackInfo.alpha) / 100;
                                        if (alpha > 1) {
                                            alpha = 1f;
                                        }
                                        ivAds.setAlpha(alpha);

                                        // Show the hide ads button and ads text
                                        if (!tvAds.getText().toString().isEmpty())
                                            tvAds.setVisibility(View.VISIBLE);
                                        if (playbackInfo.hideDays > 0)
                                            btnHideAds.setVisibility(View.VISIBLE);
                                        // Start the timeout
                                        adHandler.removeCallbacks(hideAdsRunnable);
                                        adHandler.postDelayed(hideAdsRunnable, playbackInfo.timeout * 1000);
                                    }
                                    // With hideDays of 0 the button gets no text or handler, and
                                    // neither path makes it visible.
                                    if (playbackInfo.hideDays > 0) {
                                        btnHideAds.setText(getResources().getQuantityString(com.pelrira.iptvauth.R.plurals.hide_ads, (int) playbackInfo.hideDays, (int) playbackInfo.hideDays));
                                        btnHideAds.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Long arithmetic because hideDays is a long; e.g. 3
                                                // days add 259200000 ms to the wall-clock time.
                                                final long hideUntil = System.currentTimeMillis() + (playbackInfo.hideDays * 24 * 60 * 60 * 1000);
                                                AppPrefs.editor.putLong("ads_hide_until", hideUntil);
                                                AppPrefs.editor.commit();
                                                adHandler.removeCallbacks(hideAdsRunnable);
                                                adHandler.post(hideAdsRunnable); // Execute immediately
                                            }
                                        });
                                        btnHideAds.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                // Swaps the background to show focus, matching the
                                                // dialog buttons.
                                                btnHideAds.setBackgroundResource(hasFocus ? com.pelrira.iptvauth.R.drawable.white_rectangle_selector : com.pelrira.iptvauth.R.drawable.button_border);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    ;
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ;
        } finally {
            // Clears the parsed map once its values have been copied into playbackInfo and
            // preferences.
            if (jsonObject != null)
                jsonObject.clear();
        }
    }

    /**
     * Points ExoPlayer at the local playlist through an HLS source and starts it. Stall checks
     * stay off until the first rendered frame, and dataMode goes back to -1. It also reloads
     * subtitles, refreshes the story and restarts the 300 ms position sampler.
     */
    void startPlayback(String videoUri) {
        exoPlaying = false;
        lastKnownPosition = 0;
        settings.dataMode = -1;
        stallCheckEnabled = false;
        stalled = false;
        stallCheckHandler.removeCallbacks(stallCheckRunnable);

        Uri uri = Uri.parse(videoUri);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        // DATA SOURCE
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exoplayer2example"), bandwidthMeter);

        // MEDIA SOURCE HLS
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));

        // true resets the player's position, so the newly written list plays from its beginning.
        exoPlayer.setMediaSource(mediaSource, true);
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();

        controlDialog.setMediaInfo(mediaTitle, mediaId, mediaDescription);

        loadSubtitles();
        restartTask();
        playbackHandler.removeCallbacks(playbackRunnable);
        playbackHandler.postDelayed(playbackRunnable, 300);
    }

    ResumeAskMyDialog resumeDialog;
    private ThreadPoolExecutor executor;
    SnapshotDownloader snapshotDownloader;
    PlayUrlTask pendingTask;
    Handler delayHandler;

    /**
     * Prepares a fresh start. It clears the shown-ad list and the cache directory, starts the
     * snapshot download and checks free space, then decides where playback begins. A resumelist
     * row offers resuming 5 s before the saved point, directly when persist.sys.flix.resume is
     * true or else through a prompt. Otherwise a PlayUrlTask starts from the beginning.
     */
    void initPlayback() {
        AppPrefs.editor.putString("ads_ts_vod", "");
        AppPrefs.editor.commit();
        findViewById(R.id.layoutAds).setVisibility(View.GONE);
        setResult(Activity.RESULT_CANCELED);
        try {
            // Emptied so segments and .done markers from a previous title are never reused.
            FileUtils.cleanDirectory(new File(baseDir));
        } catch (Exception unused) {
        }
        snapshotDownloader = new SnapshotDownloader();
        // The snapshot download starts before the space check, so it runs even when the low-space
        // dialog then closes the activity.
        snapshotDownloader.executeOnExecutor(auxExecutor, sourceUrl);
        clearSegments();
        StatFs statFs = new StatFs(baseDir);
        // At least 300 MB of free space is needed for the cache
        if (statFs.getFreeBlocksLong() * statFs.getBlockSizeLong() <= 314572800L) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.need_more_for_cache_myvod_title));
            builder.setMessage(getString(R.string.need_more_for_cache_myvod));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PlayActivityMy.this.finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            alert.setCancelable(false);
            // Key input lands on Ok.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        } else {
            // The id is escaped into an SQL literal because the query is built by concatenation.
            String escapedId = DatabaseUtils.sqlEscapeString(this.mediaId);
            this.hasResume = false;
            Cursor cursor = null;
            try {
                cursor = settings.database.rawQuery("select position,duration from resumelist where mid=" + escapedId + ";", null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    this.hasResume = true;
                    int position = cursor.getInt(0);
                    int duration = cursor.getInt(1);
                    this.resumePosition = position;
                    // Saved values are seconds. Within 10 s of the end counts as finished, e.g.
                    // 3595 of 3600.
                    if (duration != 0 && duration <= 10L + position) {
                        // Stopped near the end: start from the beginning
                        this.resumePosition = -1;
                    } else {
                        // Resume 5 seconds earlier, in milliseconds
                        this.resumePosition = position - 5;
                        if (this.resumePosition < 0) {
                            this.resumePosition = 0;
                        }
                        // For example, a saved 125 s gives (125 - 5) * 1000 = 120000 ms.
                        this.resumePosition *= 1000;
                    }
                    // A resume point of 0, from a save under 5 s, starts without asking.
                    if (this.resumePosition > 0) {
                        if (this.resumeDialog != null) {
                            if (this.resumeDialog.isShowing()) {
                                this.resumeDialog.dismiss();
                            }
                            this.resumeDialog = null;
                        }
                        // When this system property is true, the prompt is skipped and playback
                        // resumes directly.
                        if (SystemProps.get("persist.sys.flix.resume", "false").equals("true")) {
                            if (this.loadingDialog != null) {
                                this.loadingDialog.show();
                            }
                            this.pendingTask = new PlayUrlTask();
                            this.pendingTask.executeOnExecutor(this.downloadExecutor, new String[0]);
                        } else {
                            // Declining sets resumePosition to -1, so PlayUrlTask starts at the
                            // current playlistStartIndex.
                            this.resumeDialog = new ResumeAskMyDialog(this, position, duration, new ResumeAskMyDialog.ResumeAskMyListener() {
                                @Override
                                public void onChoice(boolean resume) {
                                    if (!resume) {
                                        PlayActivityMy.this.resumePosition = -1;
                                    }
                                    if (PlayActivityMy.this.loadingDialog != null) {
                                        PlayActivityMy.this.loadingDialog.show();
                                    }
                                    PlayActivityMy.this.pendingTask = new PlayUrlTask();
                                    PlayActivityMy.this.pendingTask.executeOnExecutor(PlayActivityMy.this.downloadExecutor, new String[0]);
                                }
                            });
                            this.resumeDialog.setCancelable(false);
                            this.resumeDialog.show();
                        }
                    } else {
                        if (this.loadingDialog != null) {
                            this.loadingDialog.show();
                        }
                        this.pendingTask = new PlayUrlTask();
                        this.pendingTask.executeOnExecutor(this.downloadExecutor, new String[0]);
                    }
                } else {
                    if (SystemProps.get("persist.sys.flix.resume", "false").equals("true")) {
                        Toast.makeText(this, getString(R.string.no_resume_info), Toast.LENGTH_LONG).show();
                    }
                    if (this.loadingDialog != null) {
                        this.loadingDialog.show();
                    }
                    this.pendingTask = new PlayUrlTask();
                    this.pendingTask.executeOnExecutor(this.downloadExecutor, new String[0]);
                }
                cursor.close();
            } catch (Exception unused2) {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
        // On a metered network with wifi_only set, the data-mode notice is shown for 5 s.
        if (AppSettings.prefs.getBoolean("wifi_only", false) && !MyApplicationMain.isWifiOrEthernet()) {
            findViewById(R.id.tvDataMode).setVisibility(View.VISIBLE);
            this.dataModeHandler.postDelayed(this.hideDataModeRunnable, 5000);
        }
    }

    /**
     * Reloads subtitles for the preferred language. It stops the poller, restyles the view, and
     * starts SubtitleLoadTask only when subtitleUrl mentions that language's .srt; otherwise it
     * shows a not-available toast. An empty preference loads nothing.
     */
    public void loadSubtitles() {
        if (this.subtitleTask != null) {
            this.subtitleTask.cancel(true);
        }
        // Purged so the one-slot executor accepts the new task after a cancel.
        this.executor.purge();
        clearProgressText();
        applySubtitleStyle();
        String lang = AppSettings.prefs.getString("subtitle_lang", "");
        if (!lang.equals("")) {
            if (this.subtitleUrl.contains(lang + ".srt")) {
                this.subtitleTask = new SubtitleLoadTask();
                this.subtitleTask.executeOnExecutor(this.executor, new Void[0]);
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.subtitle_no_msg) + "(" + lang + ")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Left empty so the default back handling, reached through onKeyUp, does not finish the
     * activity. BACK opens the exit dialog in onKeyDown instead.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Completion does not close the activity here; PlayUrlTask finishes it near the end of the
     * list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    TextView debugLabel;
    TextView serverReportText;
    TextView prefetchReportText;
    TextView responseReportText;
    TextView bufferingReportText;
    TextView memoryReportText;
    TextView serverIpReportText;
    /**
     * Registered in onCreate and removed in onDestroy.
     */
    ModeNotifier.ModeListener modeListener;
    String subtitleUrl;
    String status = "";
    /**
     * Passed to selectAudioTrack as the track index within the group; 0 by default.
     */
    public int audioGroupIndex;
    int audioTrackCount;
    /**
     * Numeric id taken from the stream URL path.
     */
    int contentId;
    private Runnable progressRunnable;
    Runnable clearSnapshotsTask;
    /**
     * Set on the first onTracksChanged so the audio track list is built only once.
     */
    boolean audioTracksListed;

    /**
     * Builds what playback needs: preferences, HTTP clients, executors, dialogs, and the ExoPlayer
     * with its listeners. It reads the intent extras and rewrites the source URL. On a metered
     * network with wifi_only set it asks first; otherwise initPlayback runs at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_activity_playmy);

        // Check if tutorial already shown
        boolean tutorialShown = AppSettings.prefs.getBoolean("jump_hint_shown", false);
        if (!tutorialShown) {
            findViewById(R.id.layoutRewindHint).setVisibility(View.VISIBLE);
        }
        // Lower Glide memory use during playback
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW);
        settings = MyApplicationMain.getVodAuth();

        // Prebuffer size from settings, reset to the default when out of range
        prebufferMs = 1000* AppSettings.prefs.getInt("vod_prebuffer",100);
        // e.g. a stored 20 gives 20000 ms, which is outside the range, so 100 is written back and
        // 100000 ms is used.
        if(prebufferMs < 50000 || prebufferMs > 180000) {
            prebufferMs = 100000;
            AppSettings.prefsEditor.putInt("vod_prebuffer", 100);
            AppSettings.prefsEditor.commit();
        }

// Inisialisasi klien HTTP
        if (apiClient == null) {
            apiClient = createHttpClient("NOT USED PARAMS");
        }
        if (streamClient == null) {
            streamClient = createDefaultClient("IPTV SERVERS");
        }
        if (cronetClient == null) {
            cronetClient = buildClient("IPTV SERVERS", true);
        }

        serverReportText = (TextView) findViewById(R.id.tvReporterServer);
        downloadReportText = findViewById(R.id.tvReporterDownload1);
        prefetchReportText = findViewById(R.id.tvReporterDownload2);
        responseReportText = findViewById(R.id.tvReporterResponse);
        bufferingReportText = findViewById(R.id.tvReporterBufferingEnd);
        memoryReportText = findViewById(R.id.tvReporterMemory);
        serverIpReportText = findViewById(R.id.tvReporterServerIP);

        // Any mode change rewrites the playlist with -1. In ExoPlayer mode after the first frame,
        // it also reruns stallCheckRunnable at once, dropping any delayed run.
        AppSettings.modeListeners.addListener(modeListener = new ModeNotifier.ModeListener() {
            @Override
            public void onModeChanged() {
                writePlaylist(-1);
                if(AppSettings.playerType == 3) {
                    if (stallCheckEnabled) {
                        stallCheckHandler.removeCallbacks(stallCheckRunnable);
                        stallCheckHandler.post(stallCheckRunnable);
                    }
                }
            }
        });

        controller = new PlayerControls(this,"");

        // downloadExecutor: one thread and one queued slot for PlayUrlTask; callers purge
        // cancelled tasks before queuing a new one.
        downloadExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override  public Thread newThread(Runnable r) { Thread th = new Thread(r); th.setPriority(Thread.NORM_PRIORITY); return th; }
        });
        // allowCoreThreadTimeOut lets idle download threads exit after 30 s.
        downloadExecutor2 = new ThreadPoolExecutor(15,20,30,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(),new ThreadFactory() {
            @Override public Thread newThread(Runnable r) { Thread th = new Thread(r); th.setPriority(Thread.NORM_PRIORITY); return th; }
        });downloadExecutor2.allowCoreThreadTimeOut(true);
        // executor runs SubtitleLoadTask, with one thread and one queued slot.
        executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override  public Thread newThread(Runnable r) { Thread th = new Thread(r); th.setPriority(Thread.NORM_PRIORITY); return th; }
        });
        // storyExecutor runs StoryFetchTask, which restartTask replaces each time.
        storyExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r);
                th.setPriority(Thread.NORM_PRIORITY);
                return th;
            }
        });
        // auxExecutor runs SnapshotDownloader.
        auxExecutor = new ThreadPoolExecutor(1,1,10,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(1),new  ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r);
                th.setPriority(Thread.NORM_PRIORITY);
                return th;
            }
        });

        debugLabel = (TextView) findViewById(R.id.main_rec_text);

        // -1 marks that no aspect ratio is saved yet.
        savedAspectRatio = -1;

        menuDialog = new MenuDialog(this);

        audioTrackDialog = new AudioTrackDialog(this);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Buffering...");

        subtitleView = (SubtitleTextView) findViewById(R.id.txtSubtitles);

        forwardPreviewLayout = findViewById(R.id.layoutFoward);
        rewindPreviewLayout = findViewById(R.id.layoutRewind);
        fastForwardTimeView = findViewById(R.id.tvFFTime);
        rewindTimeView = findViewById(R.id.tvRWTime);

        // grab playback options
        Intent intent = getIntent();
        sourceUrl = intent.getExtras().getString("com.pelrira.vod.PlayActivity.PlayUrl");
        // Resume point in ms from the intent, -1 when absent. initPlayback replaces it when a
        // resumelist row exists.
        resumePosition = intent.getLongExtra("com.pelrira.vod.PlayActivityMy.PlayResume", -1);
        mediaTitle = intent.getExtras().getString("com.pelrira.vod.PlayActivity.PlayTitle");
        mediaId = intent.getExtras().getString("com.pelrira.vod.PlayActivity.Mid");
        subtitleUrl = intent.getExtras().getString("com.pelrira.vod.PlayActivity.Subtitle");
        audioTrackIndex = intent.getExtras().getInt("com.pelrira.vod.PlayActivity.AudioTrack", -1);
        audioGroupIndex = 0;
        audioTrackCount = 0;
        durationSec = -1;
        positionSec = -1;

        // The path after "hls2/" carries the content id in its fifth part and the playlist name in its sixth
        sourceUrl = sourceUrl.replace(":17889", MyApplicationMain.vodPortSuffix);
        // The path from "hls2/" on is split on "/", so index 0 is "hls2" itself. For example
        // "hls2/a/b/c/123/list.m3u8" gives contentId 123 and playlist "list.m3u8". A URL without
        // "hls2/", with fewer parts or with a non-numeric id throws here.
        String hlsPath = sourceUrl.substring(sourceUrl.indexOf("hls2/"));
        String[] pathParts = hlsPath.split("/");
        contentId = Integer.parseInt(pathParts[4]);
        String playlistName = pathParts[5];
        // For these ids, and for every id from 15000 up, the playlist name is replaced by
        // index0.m3u8.
        if (contentId == 10565 || contentId == 10566 || contentId >= 15000) {
            sourceUrl = sourceUrl.replace(playlistName, "index0.m3u8");
        }
        // The player type is set just before the check below, so the ExoPlayer branch is the
        // one taken. Other code reading AppSettings.playerType also sees 3 from here on.
        AppSettings.playerType = 3;

        // Mode 1: MediaPlayer
        if (AppSettings.playerType == 1) {
            if (surfaceView == null) {
                surfaceView = (SurfaceView) findViewById(R.id.SurfaceView);
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);

            }
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);

                mediaPlayer.setOnErrorListener(this);

                mediaPlayer.setOnInfoListener(this);

                mediaPlayer.setOnPreparedListener(this);

                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);

                controller.setMediaPlayer(this);
                controller.setAnchorView((ViewGroup) findViewById(R.id.videoSurfaceContainer));
                controller.setEnabled(true);
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    }
                });

            }

        }
        // Mode 3: ExoPlayer
        else if (AppSettings.playerType == 3) {
            findViewById(R.id.videoSurfaceContainer).setVisibility(View.GONE);
            findViewById(R.id.videoSurfaceContainerExo).setVisibility(View.VISIBLE);
            controlDialog = new ControlDialog(this, AppSettings.controlConfig, new ControlDialog.Callback() {
            });

            playbackHandler = new Handler();
            exoPlaying = false;
            lastKnownPosition = 0;

            playerView = findViewById(R.id.exoPlayerView); // Layout harus memiliki PlayerView dengan id 'exoPlayerView'
            trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            15_000,   // Minimal buffer sebelum mulai playback
                            30_000,   // Maksimal buffer yang disimpan
                            1_500,    // Buffer minimum sebelum playback dimulai
                            3_000     // Buffer minimum untuk mulai playback setelah rebuffer
                    )
                    .setPrioritizeTimeOverSizeThresholds(true) // Prioritaskan waktu dibandingkan ukuran
                    .build();
            // Decoder fallback lets playback try another decoder when the first fails to
            // initialise, and extension renderers are allowed.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // When playing stops, the absolute position becomes pendingPosition and the
                    // stall start time is recorded for the debug overlay.
                    exoPlaying = isPlaying;
                    if (!exoPlaying) {
                        settings.pendingPosition = PlayActivityMy.this.getCurrentPosition();
                        AppSettings.stallStartMs = PlayActivityMy.this.nowMillis();
                        int playbackState = exoPlayer.getPlaybackState();
                        switch (playbackState) {
                            case Player.STATE_BUFFERING:
                                // Show the progress only while a play task is running and not near the end
                                if (pendingTask == null || pendingTask.isNearEnd()) {
                                    return;
                                }
                                findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                                break;
                        }
                    } else {
                        AppSettings.stallEndMs = PlayActivityMy.this.nowMillis();
                        // stallStartMs is taken when playing stops and stallEndMs when it
                        // resumes, so this is the length of the gap. For example, stopping at
                        // 10000 and resuming at 13500 gives 3500.
                        AppSettings.stallDurationMs = AppSettings.stallEndMs - AppSettings.stallStartMs;
                        findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    }
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        // Playback reaching its end closes the activity.
                        finish();
                    }
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    stallCheckEnabled = true;
                    stalled = false;

                    // Each callback is removed before it is posted again, so repeated first frames
                    // after a restart never stack duplicates. dataModeHandler, progressHandler,
                    // clearSnapshotsTask and progressRunnable must be assigned before the first frame,
                    // or this throws.
                    stallCheckHandler.removeCallbacks(stallCheckRunnable);
                    stallCheckHandler.postDelayed(stallCheckRunnable, 1000);
                    // Applies the requested audio group once tracks exist, with audioGroupIndex as
                    // the track inside it.
                    if (audioTrackIndex >= 0) {
                        selectAudioTrack(audioTrackIndex, audioGroupIndex);
                    }
                    dataModeHandler.removeCallbacks(clearSnapshotsTask);
                    dataModeHandler.postDelayed(clearSnapshotsTask, 100);
                    progressHandler.removeCallbacks(progressRunnable);
                    // The 5 s progress sampler starts 5 seconds after the
                    // first frame.
                    progressHandler.postDelayed(progressRunnable, 5000);

                    if(loadingDialog != null) loadingDialog.hide();
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onTracksChanged(Tracks tracks) {
                    // List the audio tracks once, on the first track info
                    if(!audioTracksListed){
                        audioTracksListed = true;
                        audioTrackDialog.setSelectedTrack(audioTrackIndex);
                        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                        if (mappedTrackInfo == null) return;

                        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                            int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
                            if (rendererType == C.TRACK_TYPE_AUDIO) {
                                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                                int tmpAudioTrackCount = 0;
                                // tmpAudioTrackCount only decides whether to list a renderer's
                                // tracks; audioTrackCount accumulates across all audio renderers.
                                for (int i = 0; i < trackGroups.length; i++) {
                                    tmpAudioTrackCount += trackGroups.get(i).length;
                                }
                                if (tmpAudioTrackCount > 0) {
                                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                            Format format = trackGroup.getFormat(trackIndex);
                                            // Each entry records its group and track index with
                                            // the language tag, which may be null.
                                            audioTrackDialog.addTrack(groupIndex, trackIndex, format.language);
                                            audioTrackCount++;
                                        }
                                    }
                                }
                            }
                        }
                        // The notice appears only with more than one audio track; ##NUM## in the
                        // string is replaced by the count.
                        if (audioTrackCount > 1) {
                            Toast audioNotice = Toast.makeText(PlayActivityMy.this, PlayActivityMy.this.getString(R.string.multi_audio).replace("##NUM##", "" + audioTrackCount), Toast.LENGTH_LONG);
                            // Text toasts have no view of their own from Android 11 on.
                            if (audioNotice.getView() != null) {
                                ((TextView) audioNotice.getView().findViewById(android.R.id.message)).setTextSize(20);
                            }
                            audioNotice.show();
                        }
                    }
                }
            });

            exoPlayer.addListener(new Player.Listener() {

                @Override
                public void onPlayerError(PlaybackException playbackError) {
                    // Restart once from the last position after playback has started
                    if (stallCheckEnabled && !stalled) {
                        stalled = true;
                        settings.pendingPosition = (int) PlayActivityMy.this.getAbsolutePosition();
                        findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        stallCheckHandler.removeCallbacks(stallCheckRunnable);
                        // Runs recoverStall at once; it resumes only when 30 s are cached ahead or
                        // playback is within 5 s of the end.
                        stallCheckHandler.post(stallCheckRunnable);
                    }
                }

            });
            // The built-in controller is off; key handling and ControlDialog take its place.
            playerView.setUseController(false);
            playerView.setPlayer(exoPlayer);
        }

        // On a metered network with wifi_only set, the user must confirm before initPlayback, and
        // No finishes the activity.
        if (!MyApplicationMain.isWifiOrEthernet()) {
            if (AppSettings.prefs.getBoolean("wifi_only", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog;
                builder.setMessage(getString(R.string.wifi_only_confirm))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog1, int id) {
                                initPlayback();
                            }
                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog12, int id) {
                                PlayActivityMy.this.setResult(RESULT_CANCELED);
                                PlayActivityMy.this.finish();
                            }
                        });
                dialog = builder.create();
                dialog.show();
                dialog.getWindow().setDimAmount(0.0f);
                dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
                ((TextView) dialog.findViewById(android.R.id.message)).setTextColor(getColor(R.color.default_text_dark));
                dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));
                dialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
                dialog.getButton(Dialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setAllCaps(false);
                dialog.getButton(Dialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((Button) v).setTextColor(getColor(R.color.textcolor_focus));
                            v.setBackgroundResource(R.drawable.white_rectangle_selector);
                        } else {
                            ((Button) v).setTextColor(getColor(R.color.white));
                            v.setBackgroundResource(R.drawable.button_border);
                        }
                    }
                });
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((Button) v).setTextColor(getColor(R.color.textcolor_focus));
                            v.setBackgroundResource(R.drawable.white_rectangle_selector);
                        } else {
                            ((Button) v).setTextColor(getColor(R.color.white));
                            v.setBackgroundResource(R.drawable.button_border);
                        }

                    }
                });
                // No is focused first.
                dialog.getButton(Dialog.BUTTON_NEGATIVE).requestFocus();
            } else {
                initPlayback();
            }
        } else {
            initPlayback();
        }

    }

    private SnapshotDialog snapshotDialog;
    String extraText;
    LinearLayout forwardPreviewLayout;

    /**
     * Releases the MediaPlayer and detaches the view from ExoPlayer, which onPause already
     * released. It shuts the executors down, unregisters the mode listener and sets Glide's memory
     * category back to normal.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppSettings.playerType == 1) {
            try {
                surfaceHolder = null;
                surfaceView = null;
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception ignored) {
            }
        }
        if (AppSettings.playerType == 3 && playerView != null) {
            playerView.setPlayer(null);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor.purge();
            executor = null;
        }
        if (storyExecutor != null) {
            storyExecutor.shutdown();
            storyExecutor.purge();
            storyExecutor = null;
        }
        // shutdown lets running work finish; onPause has already cancelled the play task.
        downloadExecutor.shutdown();
        downloadExecutor2.shutdown();
        auxExecutor.shutdown();
        AppSettings.modeListeners.removeListener(modeListener);
        Glide.get(this).setMemoryCategory(MemoryCategory.NORMAL);
    }

    /**
     * Returning false makes MediaPlayer call onCompletion after an error.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        return false;
    }

    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // On buffering start, the spinner is skipped when no play task runs or within 8 s of the
        // end (PlayUrlTask.isNearEnd).
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // buffering started
            if(pendingTask != null && !pendingTask.isNearEnd()) {
                this.findViewById( R.id.pbHeaderProgress ).setVisibility(View.VISIBLE );
            }
            AppSettings.stallStartMs = nowMillis();

        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // buffering ended
            this.findViewById( R.id.pbHeaderProgress ).setVisibility(View.GONE );
            AppSettings.stallEndMs = nowMillis();
            // Measured from the last buffering start, so an end without a preceding start uses a
            // stale start time.
            AppSettings.stallDurationMs = AppSettings.stallEndMs - AppSettings.stallStartMs;
        }
        else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // first video frame rendered: fit the surface to the screen keeping the aspect ratio
            this.findViewById( R.id.pbHeaderProgress ).setVisibility(View.GONE );
            if (controller.isVisible()) {
                controller.hide();
            }
            adjustVideoSize();
            // Rescheduled on every first frame, so the 5 s progress sampler starts 5 s after the
            // latest one.
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.postDelayed(progressRunnable, 5000L);

        }

        this.mediaPlayer.isPlaying();

        return false;
    }

    // Fits surfaceView to the window keeping the video aspect ratio (videoWidth/videoHeight).
    void adjustVideoSize() {
        final int width = this.getWindow().getDecorView().getWidth();
        final int height = getWindow().getDecorView().getHeight();
        // videoWidth over videoHeight is the source aspect ratio compared against the
        // window's.
        final float videoRatio = (float)videoWidth / (float)videoHeight;
        int viewWidth;
        int viewHeight;
        // A window wider than the video fits the height, and a narrower one fits the width. For
        // example, a 1920x1080 window with 1440x1080 video (ratio 1.333) gives 1440x1080, centred
        // with 240 px on each side.
        if ((float) width / height < videoRatio) {
            viewWidth = width;
            viewHeight = (int)((float)width / videoRatio);
        }
        else {
            viewWidth = (int)(height * videoRatio);
            viewHeight = height;
        }
        // The surface buffer keeps the video's own size and the layout scales it.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        final ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setX((float)((getWindow().getDecorView().getWidth() - viewWidth) / 2));
        surfaceView.setY((float)((getWindow().getDecorView().getHeight() - viewHeight) / 2));
        surfaceView.invalidate();
    }

    /**
     * Handles play/pause and segment-wise forward and back with preview snapshots. It also opens
     * the exit, info, menu and audio dialogs and watches for a hidden debug sequence. While the
     * first-run hint is shown every key goes to the default handling, and onKeyUp then dismisses
     * the hint.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (this.findViewById(R.id.layoutRewindHint).isShown()) {
            return super.onKeyDown(keyCode, event);
        }
        // key sequence F3, F2, F2, F1 toggles the debug mode
        if (keyCode == KeyEvent.KEYCODE_F3) {
            // F3 restarts the sequence; keys outside it leave the step unchanged.
            this.debugKeyStep = 0;
        } else if (keyCode == KeyEvent.KEYCODE_F2) {
            if (this.debugKeyStep == 0) {
                this.debugKeyStep = 1;
            } else if (this.debugKeyStep == 1) {
                this.debugKeyStep = 2;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_F1 && this.debugKeyStep == 2) {
            this.debugKeyStep = 0;
            if (this.settings.isDebugMode()) {
                this.settings.setDebugMode(false);
                Toast.makeText(this, "Debug mode off", Toast.LENGTH_SHORT).show();
                // Labels are only toggled when their state differs.
                if (this.serverReportText.getVisibility() != View.GONE) {
                    this.serverReportText.setVisibility(View.GONE);
                    this.downloadReportText.setVisibility(View.GONE);
                    this.prefetchReportText.setVisibility(View.GONE);
                    this.responseReportText.setVisibility(View.GONE);
                    this.bufferingReportText.setVisibility(View.GONE);
                    this.memoryReportText.setVisibility(View.GONE);
                    this.serverIpReportText.setVisibility(View.GONE);
                }
            }
            else {
                this.settings.setDebugMode(true);
                Toast.makeText(this, "Debug mode on", Toast.LENGTH_SHORT).show();
                if (this.serverReportText.getVisibility() != View.VISIBLE) {
                    this.serverReportText.setVisibility(View.VISIBLE);
                    this.downloadReportText.setVisibility(View.VISIBLE);
                    this.prefetchReportText.setVisibility(View.VISIBLE);
                    this.responseReportText.setVisibility(View.VISIBLE);
                    this.bufferingReportText.setVisibility(View.VISIBLE);
                    this.memoryReportText.setVisibility(View.VISIBLE);
                }
            }
        }

        if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){
            if (AppSettings.playerType == 1) {
                if (this.mediaPlayer.isPlaying()) {
                    // pendingPosition holds the absolute position: segment start plus position inside
                    // it, e.g. 600000 + 12000 = 612000 ms.
                    this.settings.pendingPosition = getDurationMs(playlistStartIndex) + this.mediaPlayer.getCurrentPosition();
                    this.mediaPlayer.pause();
                }
                else {
                    this.mediaPlayer.start();
                }
            }
            else if(AppSettings.playerType == 3){
                if(this.exoPlayer.isPlaying()) {
                    this.exoPlayer.pause();
                    this.settings.pendingPosition = getDurationMs(playlistStartIndex) + (int) getPositionMs();
                }
                else {
                    this.exoPlayer.play();
                }
            }
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !controller.isVisible())){
            // Next segment: the player is stopped, the task cancelled, and a new task starts at
            // the following segment 500 ms later. RIGHT only counts when the controls are hidden.
            // pendingPosition is cleared first so the lookup uses the playing position, or
            // playlistStartIndex when stopped.
            this.settings.pendingPosition = -1;

            // The segment index is taken before the player stops, while its position is still
            // valid.
            final int currentSegmentIndex = getSegmentIndexAtPosition();
            try {
                if (AppSettings.playerType == 1) {
                    this.mediaPlayer.stop();
                    this.mediaPlayer.reset();
                }
                else if(AppSettings.playerType == 3){
                    this.playbackHandler.removeCallbacks(this.playbackRunnable);
                    this.exoPlayer.stop();
                }
            } catch (Exception e) {
            }

            if (this.pendingTask != null) {
                this.pendingTask.cancel(true);
                this.downloadExecutor.purge();
                this.pendingTask = null;
            }
            // important: change the segment index to go to
            this.prefetchIndex = (this.playlistStartIndex = currentSegmentIndex + 1);
            // An index at or above the list size is pulled back to the last segment.
            if (this.playlistStartIndex >= this.segments.size()) {
                this.prefetchIndex = (this.playlistStartIndex = this.segments.size() - 1);
            }
            // The target is the start of the chosen segment, e.g. segment 7 of 10 s segments gives
            // 70000, shown as 01:10.
            this.seekTargetMs = getDurationMs(this.prefetchIndex);
            if (AppSettings.playerType == 3) {
                this.settings.pendingPosition = this.seekTargetMs;
            }
            this.delayHandler.removeCallbacks(this.jumpRunnable);
            this.delayHandler.postDelayed(this.jumpRunnable, 500L);
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                this.fastForwardTimeView.setText(this.formatTime(this.seekTargetMs));
                this.forwardPreviewLayout.setVisibility(View.VISIBLE);
                this.rewindPreviewLayout.setVisibility(View.GONE);
                this.dataModeHandler.removeCallbacks(this.clearSnapshotsTask);
                this.dataModeHandler.postDelayed(this.clearSnapshotsTask, 5000L);
                // Shows the snapshot image for the target segment when the archive provided one.
                this.showSnapshotHint(1, this.prefetchIndex);
            }
            else {
                // Media keys show the controls for 5 s instead of the preview panel.
                controller.show(5000);
            }
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !controller.isVisible())){
            // Previous segment, relative to the current one. pendingPosition is not cleared here,
            // so a paused position still selects the segment.
            final int currentSegmentIndex = getSegmentIndexAtPosition();
            try {
                if(AppSettings.playerType == 1) {
                    this.mediaPlayer.stop();
                    this.mediaPlayer.reset();
                }
                else if(AppSettings.playerType == 3){
                    this.playbackHandler.removeCallbacks(this.playbackRunnable);
                    this.exoPlayer.stop();
                }
            } catch (Exception e4) {
            }

            if (this.pendingTask != null) {
                this.pendingTask.cancel(true);
                this.downloadExecutor.purge();
                this.pendingTask = null;
            }
            // Clamped at 0, e.g. rewinding from segment 0 restarts segment 0.
            this.prefetchIndex = (this.playlistStartIndex = currentSegmentIndex - 1);
            if (this.playlistStartIndex < 0) {
                this.prefetchIndex = (this.playlistStartIndex = 0);
            }
            this.seekTargetMs = getDurationMs(this.prefetchIndex);
            if (AppSettings.playerType == 3) {
                this.settings.pendingPosition = this.seekTargetMs;
            }
            this.delayHandler.removeCallbacks(this.jumpRunnable);
            this.delayHandler.postDelayed(this.jumpRunnable, 500L);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                this.rewindTimeView.setText(this.formatTime(this.seekTargetMs));
                this.forwardPreviewLayout.setVisibility(View.GONE);
                this.rewindPreviewLayout.setVisibility(View.VISIBLE);
                this.dataModeHandler.removeCallbacks(this.clearSnapshotsTask);
                this.dataModeHandler.postDelayed(this.clearSnapshotsTask, 5000L);
                this.showSnapshotHint(-1, this.prefetchIndex);
            }
            else {
                controller.show(5000);
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK then also falls through to super.onKeyDown, whose back handling ends in the
            // empty onBackPressed.
            showExitDialog();
        }
        else if(keyCode == KeyEvent.KEYCODE_INFO){
            if (AppSettings.playerType == 1) {
                if (!controller.isVisible()) {
                    controller.show();
                }
            }
            else if(AppSettings.playerType == 3){
                controlDialog.show();
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            menuDialog.show();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // MENU first moves focus to a visible hide-ads button. A second MENU takes focus back
            // to the main view and opens the audio dialog.
            if(this.findViewById(R.id.btnHideAds).getVisibility() == View.VISIBLE) {
                if (!this.findViewById(R.id.btnHideAds).hasFocus()) {
                    this.findViewById(R.id.btnHideAds).requestFocus();
                    return true;
                } else {
                    this.findViewById(R.id.btnHideAds).clearFocus();
                    this.findViewById(R.id.MainView).requestFocus();
                }
            }

            audioTrackDialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any key release while the hint is shown hides it and records jump_hint_shown so it is not
     * shown again.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (this.findViewById(R.id.layoutRewindHint).isShown()) {
            this.findViewById(R.id.layoutRewindHint).setVisibility(View.GONE);
            AppSettings.prefsEditor.putBoolean("jump_hint_shown", true);
            AppSettings.prefsEditor.commit();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Leaving the screen ends this player. Ads and dialogs are cleared and the resume point is
     * stored, then the player is stopped and released. Tasks and HTTP calls are cancelled, the
     * cache is emptied, the aspect ratio is restored, and the activity finishes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        { // clear ads
            final ImageView adsImage = (ImageView) findViewById(R.id.ivAds);
            if (adsImage != null) {
                // Cancels running ad animations so their end actions do not start the next stage.
                adsImage.animate().cancel();
                adsImage.setScaleX(1f);
                adsImage.setScaleY(1f);
            }
            // Drops the pending ad timeout together with any other queued ad messages.
            adHandler.removeCallbacksAndMessages(null);
            findViewById(R.id.layoutAds).setVisibility(View.GONE);
            if(adBitmap != null && !adBitmap.isRecycled()){
                ((ImageView)(findViewById(R.id.ivAds))).setImageBitmap(null);
                adBitmap.recycle();
                adBitmap = null;
            }
            if(snapshotDialog != null){
                snapshotDialog.release();
                snapshotDialog = null;
            }
        }

        if (controller != null &&controller.isVisible()) {
            controller.hide();
        }
        if (controlDialog != null && controlDialog.isShowing()) {
            controlDialog.dismiss();
        }
        this.clearProgressText();
        progressHandler.removeCallbacks( progressRunnable );
        stallCheckHandler.removeCallbacks( stallCheckRunnable );

        stallCheckEnabled = false;
        stalled = false;
        if (AppSettings.playerType == 1) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    final int position = getCurrentPosition() / 1000;
                    final int duration = getDuration() / 1000;
                    // Only titles longer than 10 minutes get a resume point; within 10 s of the
                    // end the stored point is deleted instead.
                    if (duration > 600) {
                        final String sqlEscapeString = DatabaseUtils.sqlEscapeString(mediaId);
                        if (position < duration - 10) {
                            settings.database.execSQL("insert or replace into resumelist(mid,position,duration) values(" + sqlEscapeString + "," + position + "," + duration + ")");
                            settings.database.execSQL("update history set resumePos=" + position + ",duration=" + duration + "  where mid=" + sqlEscapeString);
                        }
                        else {
                            settings.database.execSQL("delete from resumelist where mid=" + sqlEscapeString);
                        }
                    }
                }
            } catch (Exception e2) {
            }
            try{
                if(mediaPlayer!=null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            } catch (Exception ignored) {
            }
        }
        else if(AppSettings.playerType == 3){
            // Same rule for ExoPlayer, using positionSec and durationSec as position and duration.
            if (positionSec > 0 && durationSec > 0 && durationSec > 600) {
                final String sqlEscapeString = DatabaseUtils.sqlEscapeString(mediaId);
                if (positionSec < durationSec - 10) {
                    settings.database.execSQL("insert or replace into resumelist(mid,position,duration) values(" + sqlEscapeString + "," + positionSec + "," + durationSec + ")");
                    settings.database.execSQL("update history set resumePos=" + positionSec + ",duration=" + durationSec + "  where mid=" + sqlEscapeString);
                }
                else {
                    settings.database.execSQL("delete from resumelist where mid=" + sqlEscapeString);
                }
            }
            try{
                if(exoPlayer !=null) {
                    this.playbackHandler.removeCallbacks(this.playbackRunnable);
                    exoPlayer.stop();
                    // The player is released here, so it cannot be restarted, and the activity
                    // finishes at the end of onPause.
                    exoPlayer.release();
                }
            } catch (Exception ignored) {
            }
        }

        if (pendingTask != null) {
            try {
                if (pendingTask.httpsConnection != null) {
                    pendingTask.httpsConnection.disconnect();
                }
            } catch (Exception ignored) {
            }

            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (downloadExecutor != null) {
            downloadExecutor.purge();
        }
        if (activeClient != null) {
            try {
                // Cancels Cronet calls in flight, stops their dispatcher threads and closes idle
                // connections. The client is set to null so a later PlayUrlTask builds a new one.
                activeClient.dispatcher().cancelAll();
                activeClient.dispatcher().executorService().shutdown();
                activeClient.connectionPool().evictAll();
                activeClient = null;
            } catch (Exception ignored) {
            }
        }
        if (snapshotDownloader != null) {
            snapshotDownloader.cancel(true);
            snapshotDownloader = null;
            auxExecutor.purge();
        }
        if(menuDialog!=null) {
            menuDialog.dismiss();
        }
        if(loadingDialog!=null) {
            loadingDialog.dismiss();
        }
        // Clears the download manager's state and the segment list, then deletes every cached
        // file.
        AppSettings.downloadManager.clear();
        clearSegments();

        try {
            FileUtils.cleanDirectory(new File(baseDir));
        } catch (Exception ignored) {
        }

        if (savedAspectRatio >= 0) {
            setAspectRatio(savedAspectRatio);
        }
        if(AppSettings.proxyEnabled){
            // Stops the local proxy that onResume started.
            ProxyServer.stop();
        }
        // Finishing here means a paused player never resumes; the title must be opened again.
        finish();
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        onMediaPrepared(mediaPlayer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(AppSettings.proxyEnabled){
            ProxyServer.start("127.0.0.1",8092,baseDir);
        }
        this.settings.reload();
        this.savedAspectRatio = getAspectRatio();
        startSession();
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
    }

    /**
     * Dismisses the resume prompt through dismissSafely once the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.resumeDialog != null && this.resumeDialog.isShowing()) {
            this.resumeDialog.dismissSafely();
        }
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width, final int height) {
    }

    /**
     * A missing file leaves subtitleTrack unchanged; parse errors are swallowed.
     */
    public void loadSubtitles(final String path) {
        if (this.subtitleTask != null) {
            this.subtitleTask.cancel(true);
        }
        this.executor.purge();
        this.clearProgressText();
        this.applySubtitleStyle();
        try {
            final File srtFile = new File(path);
            if (srtFile.exists()) {
                // The parsed track replaces the old one and the poller restarts; the file stream
                // is handed to the parser.
                this.subtitleTrack = new SrtParser().parse("sample.srt", new FileInputStream(srtFile));
                this.uiHandler.post(this.subtitleRunnable);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pause() {
        if(AppSettings.playerType == 1) {
            this.mediaPlayer.pause();
        }
        else if(AppSettings.playerType == 3) {
            this.exoPlayer.pause();
        }
    }

    /**
     * Unpacks a .tar.gz into outputDir, creating directories as needed. Any error stops extraction
     * quietly, and entries already written stay on disk.
     */
    void extractTarGz(File inputPath, File outputDir) {
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(inputPath))))) {
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved under outputDir; e.g. "../x.jpg" resolves outside it
                // and is skipped below.
                File outFile = new File(outputDir, entry.getName());
                // skip entries whose path leads outside the output directory
                if (!outFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!outFile.exists()) {
                        outFile.mkdirs();
                    }
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        // Reading the tar stream returns -1 at the end of the current entry, so
                        // each file gets exactly its own bytes.
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the MediaPlayer backend resumes here; in ExoPlayer mode this does nothing.
     */
    @Override
    public void start() {
        if(AppSettings.playerType == 1) {
            this.mediaPlayer.start();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
    }

    /**
     * Attaches the new surface to MediaPlayer and shows the seek hint on first use; if attaching
     * fails the activity closes.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        if(AppSettings.playerType == 1) {
            try {
                this.mediaPlayer.setDisplay(surfaceHolder);
                if (!AppSettings.prefs.getBoolean("jump_hint_shown", false)) {
                    this.findViewById(R.id.layoutRewindHint).setVisibility(View.VISIBLE);
                }
            } catch (Exception ignored) {
                this.finish();
            }
        }
    }

    /**
     * Detaches the surface from MediaPlayer when it goes away.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        if(AppSettings.playerType == 1) {
            try {
                this.mediaPlayer.setDisplay(null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A positive direction selects the fast-forward preview, otherwise the rewind one.
     * Always returns false.
     */
    boolean showSnapshotHint(int direction, final int segmentIndex) {
        // Index 42 gives cacheDir + "0000000042-s.jpg".
        final String path = String.format(AppPaths.cacheDir + "%010d-s.jpg", segmentIndex);
        final File file = new File(path);
        if (file.exists()) {
            try {
                ImageView imageView;
                if (direction > 0) {
                    imageView = (ImageView)this.findViewById(R.id.ivSnapshotFF);
                }
                else {
                    imageView = (ImageView)this.findViewById(R.id.ivSnapshotREW);
                }
                View view;
                if (direction > 0) {
                    view = this.findViewById(R.id.layoutSnapshotFF);
                }
                else {
                    view = this.findViewById(R.id.layoutSnapshotREW);
                }
                Glide.with(this).clear((View)imageView);
                // Decoded at the ImageView's current size with RGB_565, skipping both Glide caches
                // and the fade animation.
                Glide.with(this).load(file).format(DecodeFormat.PREFER_RGB_565).override(imageView.getWidth(), imageView.getHeight()).dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
                view.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }
        else {
            // Without a snapshot file the matching preview panel is hidden.
            if (direction > 0) {
                direction = 1;
            }
            else {
                direction = 0;
            }
            View view2;
            if (direction != 0) {
                view2 = this.findViewById(R.id.layoutSnapshotFF);
            }
            else {
                view2 = this.findViewById(R.id.layoutSnapshotREW);
            }
            view2.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Shared cache folder. It holds segment files, their .done, .sub, .idx and .torrent
     * companions, and index.m3u8, and it is emptied when playback starts and on pause.
     */
    static String baseDir = AppPaths.cacheDir;

    // =========================================================================
    // VARIOUS STATE
    // =========================================================================

    boolean started;

    public int bufferedCount;

    int counter;

    // ─────────────────────────────────────────────────────────────────────
    // writePlaylist() — writes the local index.m3u8 in baseDir.
    //
    // Copies the header lines of playlistText, then lists the segments that
    // already have a .done flag, starting at the current segment index.
    // Modes 0 and 1 stop after AppSettings.playlistSegmentLimit segments.
    // The file is only written when at least one segment was listed.
    // ─────────────────────────────────────────────────────────────────────
    void writePlaylist(int state) {
        String split[];
        int qt_sgs = 0;
        String content;
        boolean gravar = false;
        // Held while playlistText is read.
        synchronized (playlistText) {

            try {
                gravar = false;
                split = this.playlistText.split("\n");
                content = "";
                qt_sgs = 0;

                if (split != null) {
                    for (int i = 0; i <= split.length - 1; i++) {
                        String line = split[i].trim();

                        // The playlist's own segment entries are skipped; only header tags are
                        // copied, and segments are listed again from the cache below.
                        if (line.startsWith("#EXTINF:")) {
                            // skips the segment line that follows the #EXTINF tag
                            i++;
                        } else {

                            if (line.startsWith("#EXT-X-TARGETDURATION")) {
                                try {
                                    // Rewritten as an integer, e.g. "#EXT-X-TARGETDURATION:7"
                                    // stays 7; a value that does not parse becomes 5.
                                    content = content + String.format("#EXT-X-TARGETDURATION:%d", Integer.parseInt(line.replace("#EXT-X-TARGETDURATION:", "").replace(",", "")));
                                } catch (Exception ee1) {
                                    content = content + "#EXT-X-TARGETDURATION:" + 5;
                                }
                            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                                continue;
                            } else if (line.startsWith("##")) {
                                continue;
                            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                                continue;
                            } else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                                continue;
                            } else {
                                content = content + line;
                            }
                            content = content + "\n";

                        }
                    }
                    // The sequence number follows the segment index, e.g. at segment 12 the list
                    // states #EXT-X-MEDIA-SEQUENCE:12. On reload the player can then tell which
                    // entries are new.
                    int currentSegment = getSegmentIndexAtPosition();
                    content = content + "#EXT-X-MEDIA-SEQUENCE:" + currentSegment + "\n";

                    // Adds the downloaded segments from the current index on
                    qt_sgs = 0;
                    gravar = false;
                    // Lists consecutive cached segments only. The first segment without a .done
                    // marker ends the list, so the player never sees a segment that is still
                    // downloading.
                    while (currentSegment < segments.size()
                            && new File(baseDir + segments.get(currentSegment).name + ".done").exists()) {
                        try {
                            String extInf = segments.get(currentSegment).extInfLine.replace("#EXTINF:", "").replace(",", "");
                            double seconds = Double.parseDouble(extInf);
                            // Locale.US keeps a dot as the decimal separator, e.g. 6.006 becomes
                            // 6.006000.
                            content = content + String.format(Locale.US, "#EXTINF:%.6f,", seconds);
                        } catch (Exception e) {
                            content = content + "#EXTINF:" + 5 + ".000000,";
                        }
                        content = content + "\n";
                        content = content + segments.get(currentSegment).name;
                        content = content + "\n";

                        qt_sgs++;

                        // States 0 and 1, before playback starts, cap the list at
                        // playlistSegmentLimit. State 2 and the -1 from recoverStall and the mode
                        // listener list every cached segment.
                        if ((state == 0 || state == 1) && qt_sgs >= AppSettings.playlistSegmentLimit) {
                            gravar = true;
                            break;
                        }

                        currentSegment++;
                        gravar = true;
                    }
                }

                // With nothing to list, the previous index.m3u8 stays as it is.
                if (gravar) {

                    FileOutputStream fos = new FileOutputStream(PlayActivityMy.baseDir + "index.m3u8");
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    bos.write(content.getBytes());
                    bos.flush();
                    bos.close();
                    fos.close();
                }
            } catch (Exception e4) {

            }

        }

    }

    // Downloads the snapshot archive of the current stream and unpacks it into AppPaths.cacheDir.
    class SnapshotDownloader extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            int samplingInterval = 1000;
            int maxAttempts = 20;
            int attempts = 0;

            // Waits until playback is running (in mode 3, until ExoPlayer plays),
            // then about 20 more seconds.
            try {
                do {
                    if (isCancelled()) break;
                    Thread.sleep(samplingInterval);
                } while ((AppSettings.playerType == 3 || !isPlaying()) && (AppSettings.playerType != 3 || !exoPlaying)
                        || ++attempts <= maxAttempts);
            } catch (Exception e) {
            }

            if (isCancelled()) return null;

            // The archive sits beside the stream, with /hls2/ replaced by /snapshot/ and the
            // playlist name by snap.tar.gz.
            String path = sourceUrl.replace("/hls2/", "/snapshot/");
            String baseUrl = path.substring(0, path.indexOf("/index"));
            String snapUrl = baseUrl + "/snap.tar.gz";
            Response response = null;
            try {
                String encCredentials = Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);

                Request request = new Request.Builder()
                        .url(snapUrl)
                        .addHeader("User-Agent", AppSettings.getUserAgent())
                        .addHeader("Authorization", "Basic " + encCredentials)
                        .addHeader("X-ID", settings.getDeviceId())
                        .addHeader("X-R", settings.region)
                        .addHeader("X-IMEI", MyApplicationMain.imei)
                        .build();
                if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.proxyConnected == true) {
                    response = streamClient.newCall(request).execute();
                } else {
                    response = streamClient.newCall(request).execute();
                }
                int code = response.code();
                if (code == 404) {
                    // no snapshots for this stream
                } else if (code == 200) {
                    ResponseBody body = response.body();
                    long contentLength = body.contentLength();

                    // Archives of 20 MiB or more are not downloaded; an unknown length of -1
                    // passes this check.
                    if (contentLength < 20971520) {
                        int bufLen = 512000;
                        byte[] buffer = new byte[bufLen];

                        // Saved into cacheDir and deleted after extraction, so only the unpacked
                        // files remain.
                        try (InputStream in = response.body().byteStream();
                             OutputStream out = new BufferedOutputStream(
                                new FileOutputStream(AppPaths.cacheDir + "/snap.tar.gz"))) {
                            int downloaded = 0;
                            int bytesRead;
                            // A length of -1 (none given) reads to the end of the body.
                            while ((bytesRead = in.read(buffer)) != -1) {
                                out.write(buffer, 0, bytesRead);
                                downloaded += bytesRead;
                                if ((contentLength >= 0 && downloaded >= contentLength) || isCancelled()) break;
                            }
                        }
                        if (!isCancelled()) {
                            File tarGzFile = new File(AppPaths.cacheDir + "/snap.tar.gz");
                            File destDir = new File(AppPaths.cacheDir);
                            // Unpacks into cacheDir, the folder where showSnapshotHint looks for
                            // its -s.jpg files.
                            extractTarGz(tarGzFile, destDir);
                        }
                        File f = new File(AppPaths.cacheDir + "/snap.tar.gz");
                        if (f.exists()) {
                            f.delete();
                        }
                        return null;
                    }
                }

            } catch (Exception e) {
            } finally {
                if (response != null) {
                    response.body().close();
                }
            }
            return null;
        }

    }

    // =========================================================================
    // SEGMENT DOWNLOAD TASK
    // AsyncTask that downloads one segment (or byte-range chunk) into an
    // in-memory ByteArrayOutputStream, then writes it to the RandomAccessFile
    // at the correct offset (supports parallel byte-range downloads).
    // Uses either an HttpsURLConnection or OkHttp, depending on
    // AppSettings.okHttpEnabled.
    // =========================================================================
    class SegmentDownloadTask extends AsyncTask<String, Void, String> {
        // indexStr[0] = index of the chunk in chunks

        @Override
        protected String doInBackground(String... indexStr) {
            int index;
            String fileToDownload, url;
            long dloffset, dlength;
            RandomAccessFile fileWriter;

            try {
                // The argument is the chunk's index as a string; the chunk supplies URL, range and
                // target file.
                index = Integer.parseInt(indexStr[0]);

                fileToDownload = chunks.get(index).getFileName();
                // A chunk without a URL uses the current sourceUrl.
                if (chunks.get(index).url == null) {
                    chunks.get(index).url = sourceUrl;
                }
                url = stripIndexSuffix(chunks.get(index).url) + fileToDownload;
                dloffset = chunks.get(index).offset;
                dlength = chunks.get(index).length;
                fileWriter = chunks.get(index).file;

                if (!AppSettings.okHttpEnabled) {
                    try {
                        String encCredentials = Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
                        URL urlParsed = new URL(url);

                        // A connection is opened only when the chunk has none, so a supplied one
                        // is reused with its headers.
                        if (chunks.get(index).connection == null) {
                            if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.proxyConnected) {
                                Proxy addrPort_proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", MyApplicationMain.proxyPort));
                                chunks.get(index).connection = (HttpsURLConnection) urlParsed.openConnection(addrPort_proxy);
                            } else {
                                chunks.get(index).connection = (HttpsURLConnection) urlParsed.openConnection();
                            }

                            chunks.get(index).connection.setRequestProperty("Authorization", "Basic " + encCredentials);
                            chunks.get(index).connection.setRequestProperty("User-Agent", AppSettings.getUserAgent());
                            chunks.get(index).connection.setRequestProperty("X-ID", settings.getDeviceId());
                            chunks.get(index).connection.setRequestProperty("X-R", settings.region);
                            chunks.get(index).connection.setRequestProperty("X-IMEI", MyApplicationMain.imei);
                        }

                        chunks.get(index).connection.setConnectTimeout(AppSettings.connectTimeoutMs);
                        chunks.get(index).connection.setReadTimeout(AppSettings.readTimeoutMs);
                        chunks.get(index).connection.setSSLSocketFactory(AppSettings.createSslContext(url).getSocketFactory());
                        chunks.get(index).connection.setHostnameVerifier(AppSettings.hostnameVerifier);

                        // Partial downloads: the Range header makes the server return only
                        // the requested byte slice, which is then written at 'offset'.
                        if (dlength != 0) {
                            chunks.get(index).connection.setRequestProperty("Range", "bytes=" + dloffset + "-" + ((dloffset + dlength) - 1));
                        }

                        if (isCancelled()) {
                            return null;
                        }
                        int responseCode = chunks.get(index).connection.getResponseCode();

                        // A whole-file request must answer 200 and a range request 206. Any other
                        // code leaves the chunk neither done nor failed, and the poller waits for
                        // it until its timeout.
                        if ((dlength == 0 && responseCode == 200) || (dlength != 0 && responseCode == 206)) {
                            chunks.get(index).connection.getContentLength();
                            // A length of 0 asks for the whole segment, which is read to its end.
                            int len_blocosBuffer = dlength == 0 ? 65536 : (int) dlength;
                            // For a range the buffer is the full part, e.g. a 1,000,000-byte part
                            // reads into a 1,000,000-byte array; whole-file reads use 64 KiB.
                            byte[] data = new byte[len_blocosBuffer];

                            // Gzip segments are inflated straight into the file as the data
                            // arrives.
                            if (url.endsWith(".gz")) {
                                GZIPInputStream gzipInputStream = new GZIPInputStream(chunks.get(index).connection.getInputStream());
                                int gzRead;
                                while ((gzRead = gzipInputStream.read(data)) > 0 && !isCancelled()) {
                                    fileWriter.write(data, 0, gzRead);
                                }
                                gzipInputStream.close();
                                if (!isCancelled()) {
                                    chunks.get(index).markDone();
                                }
                            } else if (!url.endsWith(".lzma")) {
                                InputStream in = new BufferedInputStream(chunks.get(index).connection.getInputStream(), 65536);
                                ByteArrayOutputStream outBuf = new ByteArrayOutputStream();

                                try {
                                    int totalBytesRead = 0;
                                    int bytesRead;
                                    // Stops once the expected byte range has been read
                                    while ((bytesRead = in.read(data, 0, len_blocosBuffer)) != -1 && !isCancelled()) {
                                        outBuf.write(data, 0, bytesRead);
                                        totalBytesRead += bytesRead;
                                        // Stops as soon as the whole range is read, so nothing
                                        // past the requested end is consumed.
                                        if (dlength != 0 && totalBytesRead >= dlength)
                                            break;
                                    }

                                    in.close();

                                    if (!isCancelled()) {
                                        if (dlength != 0) {
                                            // Seeks to the part's offset and syncs to storage
                                            // before marking done, so a done part's bytes are on
                                            // disk.
                                            synchronized (fileWriter) {
                                                fileWriter.seek(dloffset);
                                                fileWriter.write(outBuf.toByteArray(), 0, outBuf.size());
                                                fileWriter.getFD().sync();
                                                chunks.get(index).markDone();
                                                settings.bytesDownloaded = settings.bytesDownloaded + (long) outBuf.size();
                                            }
                                        } else {
                                            // Whole-file data is written at the handle's position,
                                            // which is 0 for a freshly opened file.
                                            fileWriter.write(outBuf.toByteArray(), 0, outBuf.size());
                                            fileWriter.getFD().sync();
                                            chunks.get(index).markDone();
                                            settings.bytesDownloaded = settings.bytesDownloaded + (long) outBuf.size();
                                        }
                                    }

                                } catch (Exception e) {
                                    // truncated or malformed segment — ignored
                                } finally {
                                    outBuf.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // Each run ends by disconnecting, so a restarted task opens a new
                        // connection.
                        if (chunks.get(index).connection != null) {
                            chunks.get(index).connection.disconnect();
                            chunks.get(index).connection = null;
                        }
                    }
                    return null;
                }

                // ═════════════════════════════════════════════════════════════════════════
                // OKHTTP PIPELINE
                // ═════════════════════════════════════════════════════════════════════════
                String encCredentials = Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), Base64.NO_WRAP);
                if (isCancelled()) {
                    return null;
                }

                // Switches to the alternate host of this server, when one is known
                String hostKey;
                String ip;
                String requestUrl;
                boolean useAltHost;
                // Same IP-route rewrite as fetchPlaylist; usingIpRoute records whether this
                // request used it.
                if (MyApplicationMain.useIpRouting && !(hostKey = settings.extractHostKey(url)).equals("")
                        && (ip = MyApplicationMain.hostIpMap.get(hostKey)) != null) {
                    requestUrl = url.replace(hostKey + MyApplicationMain.pathPrefix, ip + MyApplicationMain.ipPathPrefix);
                    useAltHost = true;
                } else {
                    requestUrl = url;
                    useAltHost = false;
                }
                MyApplicationMain.usingIpRoute = useAltHost;

                // The Range header is always sent. A length of 0 gives an open range from the
                // offset, e.g. "bytes=0-".
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .addHeader("User-Agent", AppSettings.getUserAgent())
                        .addHeader("Authorization", "Basic " + encCredentials)
                        .addHeader("X-ID", settings.getDeviceId())
                        .addHeader("X-R", settings.region)
                        .addHeader("X-IMEI", MyApplicationMain.imei)
                        .addHeader("Range", "bytes=" + (dloffset) + "-" + (dlength != 0 ? (dloffset + dlength) - 1 : ""))
                        .build();

                ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
                Response response = null;
                InputStream inputStream = null;
                try {
                    // With the proxy enabled and connected, the call goes through the client named
                    // cronetClient. IP routes use activeClient, and all other calls use
                    // streamClient.
                    if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.proxyConnected == true) {
                        response = cronetClient.newCall(request).execute();
                    } else if (MyApplicationMain.useIpRouting && useAltHost) {
                        response = activeClient.newCall(request).execute();
                    } else {
                        response = streamClient.newCall(request).execute();
                    }

                    int responseCode = response.code();

                    if (response.isSuccessful()) {
                        if (response.protocol() == Protocol.QUIC) {
                            MyApplicationMain.quicActive = true;
                        } else {
                            MyApplicationMain.quicActive = false;
                        }
                    }

                    // A 404 is reported through reportFailedUrl and leaves the chunk unmarked.
                    if (responseCode == 404) {
                        if (!isCancelled()) {
                            settings.reportFailedUrl(url);
                        }
                    } else if (response.isSuccessful()) {
                        inputStream = response.body().byteStream();
                        // For a range the buffer holds the whole part, and each read asks only for
                        // the bytes still missing.
                        int contentLength = dlength == 0 ? 65536 : (int) dlength;
                        byte[] data = new byte[contentLength];

                        int totalBytesRead = 0;
                        int bytesRead;
                        // Reads exactly the requested byte range, or the whole segment to its end
                        // when the length is 0
                        do {
                            bytesRead = inputStream.read(data, 0, contentLength);
                            if (bytesRead == -1 || isCancelled()) break;

                            outBuf.write(data, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            if (dlength != 0) contentLength -= bytesRead;
                        } while (dlength == 0 || totalBytesRead < dlength);

                        // Counted before the cancel check, so bytes read by a cancelled task are
                        // also counted.
                        settings.bytesDownloaded = settings.bytesDownloaded + (long) outBuf.size();

                        if (!isCancelled()) {
                            if (dlength != 0) {
                                synchronized (fileWriter) {
                                    fileWriter.seek(dloffset);
                                    fileWriter.write(outBuf.toByteArray(), 0, outBuf.size());
                                    fileWriter.getFD().sync();
                                    chunks.get(index).markDone();
                                }
                            } else {
                                fileWriter.write(outBuf.toByteArray(), 0, outBuf.size());
                                fileWriter.getFD().sync();
                                chunks.get(index).markDone();
                            }
                        }
                    }
                } catch (Exception e2) {
                    // A timeout marks the chunk as failed; a certificate error turns off the alternate hosts
                    if (!e2.getClass().getSimpleName().contains("SocketTimeoutException")
                            && !e2.getClass().getSimpleName().contains("CronetTimeoutException")) {
                        if (e2.getMessage() != null
                                && (e2.getMessage().contains("ERR_CERT_AUTHORITY_INVALID")
                                || e2.getMessage().contains("ERR_CERT_DATE_INVALID"))
                                && MyApplicationMain.useIpRouting) {
                            MyApplicationMain.useIpRouting = false;
                        }
                    } else if (!isCancelled()) {
                        // Only timeouts set failed, and the poller then restarts this part with a
                        // new task.
                        chunks.get(index).failed = true;
                    }
                } finally {
                    if (response != null) {
                        response.body().close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                outBuf.close();
            } catch (Exception e3) {
            }
            return null;
        }

    }

    // Loads the story text of the current title in the preferred subtitle language.
    class StoryFetchTask extends AsyncTask<String, Void, String> {

        String story;

        @Override
        protected String doInBackground(String... strings) {
            // Falls back to "por" when the preference is missing or empty.
            String userLang = "por";
            String mid = mediaId;
            HttpURLConnection conn = null;

            try {
                String lang = AppSettings.prefs.getString("subtitle_lang", "por");
                if (!lang.equals("")) {
                    userLang = lang;
                }
                // Requests story.<lang>.txt for this media id under serverUrl; only a 200 response
                // sets the story.
                String uri = AppSettings.serverUrl + "/vod/files/" + mid + "/story." + userLang + ".txt";

                URL url = new URL(uri);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(conn.getInputStream());

                    byte[] buffer = new byte[524288];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int read;
                    while ((read = bufferedInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    bufferedInputStream.close();
                    // Decoded with the platform default charset.
                    this.story = out.toString();
                }

            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String str) {

            // Hands the story to the controls of the active backend; it is "" when the fetch did
            // not succeed.
            super.onPostExecute(str);
            if (AppSettings.playerType == 1) {
                if (PlayActivityMy.this.controller != null) {
                    PlayActivityMy.this.controller.setStory(this.story);
                }
            } else if (AppSettings.playerType == 3) {
                PlayActivityMy.this.controlDialog.setStory(this.story);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {

            story = "";

        }

    }

    /**
     * Parsed cues. It is null while SubtitleLoadTask runs or when nothing loaded, and the poller
     * reads it on the main thread.
     */
    SubtitleTrack subtitleTrack;

    LinearLayout debugLayout;
    TextView infoLabel;

    public ArrayList<Object> extraItems;

    long lastStatsMs;
    long lastSeekMs;

    /**
     * The background loop behind playback. It loads the playlist and picks the start segment from
     * resumePosition. Then, once a second, it queues downloads, tracks the position, advances
     * prefetchIndex, rewrites index.m3u8 and starts the player when enough segments are cached.
     * state 0 queues the first downloads, 1 waits, and 2 is the steady state after the player
     * starts.
     */
    private class PlayUrlTask extends AsyncTask<String, Void, String> {
        /**
         * Set on the UI thread once the player was started; after that the loop stops checking the
         * start condition.
         */
        boolean playbackStarted = false;
        Runtime runtime;
        ActivityManager activityManager;
        HttpsURLConnection httpsConnection;
        /**
         * 0 initial download, 1 waiting, 2 playing; it is also passed to writePlaylist to choose
         * the segment cap.
         */
        int state;
        /**
         * Total length of all segments in ms, fixed when the task starts.
         */
        long totalDurationMs;
        /**
         * Latest absolute position; -1 before the first sample. isNearEnd reads it from the UI
         * thread.
         */
        long playbackPosMs;
        /**
         * Previous sample, used to notice a MediaPlayer position that has stopped moving.
         */
        long lastPosMs;

        public PlayUrlTask() {
            this.runtime = null;
            this.activityManager = null;
            this.httpsConnection = null;

            this.state = 0;
            this.totalDurationMs = -1L;
            this.playbackPosMs = -1L;
            this.lastPosMs = 0L;
        }

        protected String doInBackground(String... strArr) {
            // Cleared so position queries follow the player from now on, not an earlier seek
            // target.
            settings.pendingPosition = -1;

            // Rebuilt here after onPause cleared it, when Cronet is enabled.
            if (activeClient == null && MyApplicationMain.cronetEnabled) {
                activeClient = createCronetClient("IPTV");
            }

            // With nothing loaded the playlist is requested up to twice. An existing list is
            // reused with every segment marked pending again.
            if (segments.size() == 0) {
                fetchPlaylist(this, sourceUrl);
                if (segments.size() == 0) {
                    fetchPlaylist(this, sourceUrl);
                }
            } else {
                resetSegmentFlags();
            }

            double sumDurations = 0.0D;
            for (int i = 0; i < segments.size(); i++) {
                sumDurations += segments.get(i).duration;
            }
            // For example, 600 segments of 6 s give 3600000.
            totalDurationMs = (long)(sumDurations * 1000.0D);

            if (resumePosition > 0L) {
                // Find the first segment at which the resume position is reached
                sumDurations = 0.0D;
                int i = 0;
                // Picks the first segment whose end reaches the resume point, e.g. 10 s segments
                // and 120000 ms give index 11, whose end is 120000.
                while (i < segments.size()
                        && ((long)((sumDurations += segments.get(i).duration) * 1000.0D) < resumePosition)) {
                    i++;
                }
                playlistStartIndex = Integer.valueOf(i);
                prefetchIndex = Integer.valueOf(i);
                // Used once, so later passes do not jump back to it; seekTo sets a new value.
                resumePosition = -1L;
            }

            settings.playStartMs = nowMillis();
            settings.statsStartMs = nowMillis();

            state = 0;
            while (!isCancelled()) {
                // The show or hide runnable is posted on every pass, following the debug overlay
                // setting. serverReportText stands in for the whole group, so the labels are only
                // toggled when it changes.
                runOnUiThread(settings
                    .isDebugMode()
                    ? new Runnable() {
                        @Override
                        public void run() {
                            if (serverReportText.getVisibility() != View.VISIBLE) {
                                serverReportText.setVisibility(View.VISIBLE);
                                downloadReportText.setVisibility(View.VISIBLE);
                                prefetchReportText.setVisibility(View.VISIBLE);
                                responseReportText.setVisibility(View.VISIBLE);
                                bufferingReportText.setVisibility(View.VISIBLE);
                                memoryReportText.setVisibility(View.VISIBLE);
                            }

                            String proxyTag;
                            if (MyApplicationMain.proxyEnabled) {
                                proxyTag = "" + ", P2";
                            } else {
                                proxyTag = "" + ", P0";
                            }

                            String authTag;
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

                            downloadReportText.setText(
                                    "D "
                                            + settings.finishedDownloads + "/" + settings.startedDownloads
                                            + "/" + settings.downloadFailed
                                            + ", "
                                            + settings.downloadSpeed
                                            + "KBps@"
                                            + settings.downloadSpeedAt);

                            prefetchReportText.setText("P "
                                    + settings.segmentDoneCount + "/" + settings.segmentFetchCount
                                    + "/" + settings.prefetchFailed
                                    + "@" + settings.prefetchAt);

                            responseReportText.setText("T "
                                    + MyApplicationMain.getIptvAuth().authSuccessCount + "/"
                                    + MyApplicationMain.getIptvAuth().authFailCount
                                    + proxyTag + authTag);

                            // A stallStartMs of 0 means no buffering start has been recorded.
                            // Otherwise this shows seconds since play start, seconds since buffer
                            // start, and total buffered seconds.
                            if (0L != settings.stallStartMs) {
                                bufferingReportText.setText(
                                        (nowMillis() - settings.playStartMs) / 1000L
                                                + "/"
                                                + (nowMillis() - settings.stallStartMs) / 1000L
                                                + "/"
                                                + settings.bufferTotalMs / 1000L
                                                + ", "
                                                + AppSettings.downloadManager.summary());
                            } else {
                                bufferingReportText.setText("0/0/0");
                            }

                            // Memory figures are shown in MiB after dividing by 1024 twice.
                            if (runtime == null) {
                                runtime = Runtime.getRuntime();
                            }
                            if (runtime != null) {
                                long totalMem = runtime.totalMemory();
                                long availMem = runtime.freeMemory();
                                long maxMem = runtime.maxMemory();
                                totalMem /= 1024L;
                                availMem /= 1024L;
                                maxMem /= 1024L;
                                totalMem /= 1024L;
                                availMem /= 1024L;
                                maxMem /= 1024L;

                                long systemAvailMb = 0L;
                                if (activityManager == null) {
                                    activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                                }
                                if (activityManager != null) {
                                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                                    activityManager.getMemoryInfo(memoryInfo);
                                    systemAvailMb = memoryInfo.availMem / 1048576L;
                                }

                                memoryReportText.setText(
                                        AppPaths.cacheDir.contains("/myiptv")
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
                                memoryReportText.setText(AppPaths.cacheDir.contains("/myiptv") + " / na");
                            }
                        }
                    }
                : new Runnable() {
                        @Override
                        public void run() {
                            if (serverReportText.getVisibility() != View.GONE) {
                                serverReportText.setVisibility(View.GONE);
                                downloadReportText.setVisibility(View.GONE);
                                prefetchReportText.setVisibility(View.GONE);
                                responseReportText.setVisibility(View.GONE);
                                bufferingReportText.setVisibility(View.GONE);
                                memoryReportText.setVisibility(View.GONE);
                                serverIpReportText.setVisibility(View.GONE);
                            }
                        }
                    });

                if (state == 0) {
                    // First pass: queues up to startSegmentCount downloads and, with prefetch on,
                    // fetches them in parallel before anything plays.
                    cleanupStaleFiles(this, AppSettings.startSegmentCount);
                    if (AppSettings.prefetchEnabled) {
                        downloadChunks(this, true, AppSettings.startSegmentCount);
                    }
                    // State 1 only waits. If the start condition still fails, state drops back to
                    // 0 and downloads are queued again on the next pass.
                    state = 1;
                } else if (state == 1) {
                    // waiting for enough segments to start playback
                } else if (state == 2) {
                    // Low memory keeps fewer segments queued.
                    cleanupStaleFiles(this, settings.isLowMemory() ? AppSettings.lowMemorySegmentCount : AppSettings.segmentKeepCount);
                    if (AppSettings.prefetchEnabled) {
                        // Fetches up to prefetchCount segments from playlistStartIndex through
                        // prefetchIndex, blocking this loop until they finish, time out or the
                        // task is cancelled.
                        fetchSegments(this, false, AppSettings.prefetchCount);
                    }
                    // A negative pendingSeekIndex means no seek is in progress. Position tracking
                    // only runs while player type 1 is playing, or while player type 3 is playing or
                    // stalled.
                    if (!isCancelled() && pendingSeekIndex.intValue() < 0) {
                        if ((AppSettings.playerType == 1 && mediaPlayer.isPlaying())
                                || (AppSettings.playerType == 3 && (exoPlaying || stalled))) {
                            sumDurations = 0.0D;
                            // Start time of the local playlist, the offset added to the player's
                            // relative position.
                            for (int i = 0; i < segments.size() && i < playlistStartIndex.intValue(); i++) {
                                sumDurations += segments.get(i).duration;
                            }
                            long ptsMs = (long) (sumDurations * 1000L);
                            if (AppSettings.playerType == 1) {
                                // The player's position is relative to the local playlist, which
                                // starts at playlistStartIndex. The duration of the skipped
                                // segments is added to make it absolute.
                                playbackPosMs = ptsMs + mediaPlayer.getCurrentPosition();
                            } else if (AppSettings.playerType == 3) {
                                int reportedPosition;
                                // While stalled in ExoPlayer mode, the stored pendingPosition is
                                // used, because the player is paused or idle then.
                                if (stalled && (reportedPosition = settings.pendingPosition) >= 0) {
                                    playbackPosMs = reportedPosition;
                                } else {
                                    playbackPosMs = ptsMs + lastKnownPosition;
                                }
                            }

                            sumDurations = 0.0D;
                            // Start time of the prefetch segment, compared with the position plus
                            // prebufferMs.
                            for (int i = 0; i < segments.size() && i < prefetchIndex.intValue(); i++) {
                                sumDurations += segments.get(i).duration;
                            }
                            ptsMs = (long) (sumDurations * 1000L);
                            // The prefetch index moves at most one segment per pass. For example,
                            // a prefetch start of 40000 with a position of 35000 and
                            // prebufferMs of 10000 advances, because 40000 < 45000.
                            if (ptsMs < playbackPosMs + prebufferMs) {
                                prefetchIndex = Integer.valueOf(prefetchIndex.intValue() + 1);
                            }

                            if (AppSettings.playerType == 3) {
                                // ExoPlayer mode finishes within 3 s of the end.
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

                if (isCancelled()) {
                    break;
                }
                // Rewritten every pass so newly completed segments reach the player.
                writePlaylist(state);
                if (isCancelled()) {
                    break;
                }
                // Tells the download manager which segment the prefetch has reached.
                AppSettings.downloadManager.setCurrentIndex(prefetchIndex);

                // Playback needs at least startSegmentCount consecutive cached segments from
                // playlistStartIndex. The first uncached segment ends the count.
                if (!playbackStarted && !isCancelled()) {
                    // Playback starts only once the list holds at least startSegmentCount
                    // segments.
                    if (segments.size() >= AppSettings.startSegmentCount) {
                        // Count the consecutive cached segments from the start index
                        int cached = 0;
                        for (int i = playlistStartIndex.intValue(); i < segments.size(); i++) {
                            if (!(isSegmentDone(baseDir + segments.get(i).getName()))) {
                                break;
                            }
                            cached++;
                        }

                        if (cached >= AppSettings.startSegmentCount) {
                            // Started on the UI thread, and state and playbackStarted change only
                            // after the player call succeeded.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isCancelled()) {
                                        return;
                                    }
                                    try {
                                        // Rewrites the list just before the player opens it, so
                                        // the newest cached segments are included.
                                        writePlaylist(state);
                                        if (AppSettings.playerType == 1) {
                                            mediaPlayer.setDataSource(AppPaths.localPlaylistUrl);
                                            mediaPlayer.prepareAsync();
                                        } else if (AppSettings.playerType == 3) {
                                            startPlayback(AppPaths.localPlaylistUrl);
                                        }
                                        state = 2;
                                        playbackStarted = true;
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            // Records the start time in seconds in a system property.
                            SystemProps.set("persist.sys.hlsstart", "" + (System.currentTimeMillis() / 1000L));
                            if (isCancelled()) {
                                break;
                            }
                        } else {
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
                        // One pass per second.
                        Thread.sleep(1000L);
                    }
                } catch (Exception e2) {
                }
            }

            // When the loop ends, pending OkHttp calls are cancelled and the local index.m3u8 is
            // removed.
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
         * True within 8 s of the end by the last sampled position; used to skip the buffering
         * spinner there. Before the first sample playbackPosMs is -1, so it holds only for a total
         * of about 8 s or less.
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
     * Downloads the SRT file for the preferred language from the subtitle service and parses it in
     * the background. On the UI thread it then restarts the poller, or shows a toast when nothing
     * could be loaded. With no language it loads nothing.
     */
    public class SubtitleLoadTask extends AsyncTask<Void, Void, Void> {
        String chosenLang = "";

        public SubtitleLoadTask() {
        }

        protected Void doInBackground(Void... voidArr) {
            this.chosenLang = AppSettings.prefs.getString("subtitle_lang", "");
            if ("".equals(this.chosenLang)) {
                // subtitleUrl is overwritten here, replacing the URL from the intent.
                subtitleUrl = null;
            } else {
                subtitleUrl = "http://media-files.example/SubtitleApi/files/" + mediaId + "/" + this.chosenLang + ".srt";
            }

            if (subtitleUrl != null) {
                try {
                    InputStream in = new URL(subtitleUrl).openStream();
                    // Errors leave subtitleTrack null, which onPostExecute reports with a toast.
                    subtitleTrack = new SrtParser().parse("sample.srt", in);
                } catch (Exception e) {
                }
            }
            return null;
        }

        protected void onPostExecute(Void voidR) {
            if (subtitleTrack != null) {
                subtitleView.setText("");
                uiHandler.post(subtitleRunnable);
            } else if (!this.chosenLang.equals("")) {
                Toast.makeText(getApplicationContext(),
                        getString(com.pelrira.iptvauth.R.string.subtitle_no_msg) + "(" + AppSettings.prefs.getString("subtitle_lang", "") + ")", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(voidR);
        }

        protected void onPreExecute() {
            // Runs on the UI thread before the download: stops the poller, drops the old cues and
            // empties the view.
            uiHandler.removeCallbacks(subtitleRunnable);
            subtitleTrack = null;
            subtitleView.setText("");
        }
    }

    /**
     * One playlist entry. name is also the cache file name, duration is in seconds and sizeBytes
     * is 0 when unknown. extInfLine holds the EXTINF line as read and url the segment's own URL.
     * state 0 means pending, and cleanupStaleFiles sets 1 once it queues the segment.
     */
    class MediaSegment {
        String name, url, extInfLine;
        double duration;
        int state;
        long sizeBytes;

        public MediaSegment(String name, double offsetSeconds, double duration, long sizeBytes, String extInfLine, String url) {
            this.name = name;
            this.duration = duration;
            this.sizeBytes = sizeBytes;
            this.url = url;
            this.state = 0;
            this.extInfLine = extInfLine;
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

        /**
         * Cache path of the segment file; the .done and other companion files are formed by
         * appending to it.
         */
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

    // Rethrows any Throwable without declaring it; the call site writes "throw sneakyRethrow(t)".
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        // The cast is unchecked and erased at run time, so any Throwable passes through unchanged.
        // The RuntimeException return type only lets call sites write throw.
        throw (T) t;
    }
}
