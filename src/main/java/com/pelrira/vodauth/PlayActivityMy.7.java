package com.pelrira.vodauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.TracksInfo;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.widget.SubtitleTextView;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import widgets.AdController;
import n0.ProgressDialog;

import dialogs.ControlDialog;
import dialogs.MenuDialog;
import dialogs.PlayerListener;
import dialogs.ResumeAskMyDialog;
import media.ChapterMap;
import okhttp3.OkHttpClient;

/**
 * This plays a VOD stream with either MediaPlayer (mode 1) or ExoPlayer (mode 3). The MediaPlayer
 * and SurfaceHolder callbacks serve mode 1.
 */
public class PlayActivityMy extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerControls.PlaybackCallback {
    ThreadPoolExecutor downloadExecutor;
    public MenuDialog menuDialog;
    public PlayerListener playerController;
    ResumeAskMyDialog resumeDialog;
    public AdController adController;
    private PlayerView playerView;
    private ThreadPoolExecutor executor;
    public ExoPlayer exoPlayer;
    PrefetchTask prefetchTask;
    DefaultTrackSelector trackSelector;
    private ThreadPoolExecutor cleanupExecutor;
    private ThreadPoolExecutor auxExecutor;
    Handler playbackHandler;
    ChapterMap chapterMap;
    SubtitleTextView subtitleView;
    public AppSettings settings;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    PlayerControls controller;
    ControlDialog controller2;
    LinearLayout forwardLayout;
    LinearLayout rewindLayout;
    TextView fastForwardTimeView;
    ProgressDialog loadingDialog;
    TextView rewindTimeView;
    TextView debugLabel;
    TextView debugLabel1;
    TextView bufferStats;
    TextView debugLabel3;
    TextView debugLabel4;
    TextView bufferingEndView;
    PlayUrlTask pendingTask;
    TextView debugLabel6;
    TextView debugLabel7;
    String subtitleUrl;
    ThreadPoolExecutor downloadExecutor2;
    String status = "";
    boolean hasResume;
    String sourceUrl;
    String mediaTitle;
    String mediaId;
    public int audioTrackIndex;
    public int audioGroupIndex;
    int audioTrackCount;
    int contentId;
    public int maxCacheBytes;
    ArrayList<MediaSegment> segments;
    int currentSegmentIndex;
    public ArrayList<Object> cachedItems;
    private Handler uiHandler;
    private Runnable uiRunnable;
    long createdAt;
    long durationMs;
    private Handler timerHandler;
    private Runnable hideHintRunnable;
    private final Handler controlsHandler;
    private boolean firstFrameRendered;
    private boolean errorHandled;
    private final Runnable controlsRunnable;
    long resumePosition;
    Handler dataModeHandler;
    Runnable clearSnapshotsTask;
    Handler delayHandler;
    Runnable jumpRunnable;
    private Integer cachedInt;
    private OkHttpClient apiClient;
    private OkHttpClient streamClient;
    private OkHttpClient cronetClient;
    OkHttpClient activeClient;
    Boolean isPlaying;
    long lastKnownPosition;
    boolean audioTracksListed;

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
        maxCacheBytes = 1000* AppSettings.prefs.getInt("vod_prebuffer",100);
        if(maxCacheBytes < 50000 || maxCacheBytes > 180000) {
            maxCacheBytes = 100000;
            AppSettings.prefsEditor.putInt("vod_prebuffer", 100);
            // commit() writes synchronously, so the corrected value is stored before playback
            // setup continues.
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

        debugLabel1 = (TextView) findViewById(R.id.tvReporterServer);
        bufferStats = findViewById(R.id.tvReporterDownload1);
        debugLabel3 = findViewById(R.id.tvReporterDownload2);
        debugLabel4 = findViewById(R.id.tvReporterResponse);
        bufferingEndView = findViewById(R.id.tvReporterBufferingEnd);
        debugLabel6 = findViewById(R.id.tvReporterMemory);
        debugLabel7 = findViewById(R.id.tvReporterServerIP);

        // Any mode change rewrites the playlist with -1. In ExoPlayer mode after the first frame,
        // it also reruns controlsRunnable at once, dropping any delayed run.
        AppSettings.modeListeners.addListener(new ModeNotifier.ModeListener() {
            @Override
            public void onModeChanged() {
                writePlaylist(-1);
                if(AppSettings.playbackMode == 3) {
                    if (firstFrameRendered) {
                        controlsHandler.removeCallbacks(controlsRunnable);
                        controlsHandler.post(controlsRunnable);
                    }
                }
            }
        });

        // The controller is created before the mode check because the MediaPlayer branch attaches
        // to it.
        controller = new PlayerControls(this,"");

        // There is one thread and room for one queued task. With the default abort policy, a third
        // task submitted while one runs and one waits throws RejectedExecutionException. The next
        // three pools follow the same rule.
        downloadExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override  public Thread newThread(Runnable r) { Thread th = new Thread(r); th.setPriority(Thread.NORM_PRIORITY); return th; }
        });
        // With an unbounded queue, no thread beyond the 15 core threads is ever started, and extra
        // tasks wait in the queue. allowCoreThreadTimeOut lets idle core threads end after 30
        // seconds.
        downloadExecutor2 = new ThreadPoolExecutor(15,20,30,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(),new ThreadFactory() {
            @Override public Thread newThread(Runnable r) { Thread th = new Thread(r); th.setPriority(Thread.NORM_PRIORITY); return th; }
        });downloadExecutor2.allowCoreThreadTimeOut(true);
        executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override  public Thread newThread(Runnable r) { Thread th = new Thread(r); th.setPriority(Thread.NORM_PRIORITY); return th; }
        });
        cleanupExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r);
                th.setPriority(Thread.NORM_PRIORITY);
                return th;
            }
        });
        auxExecutor = new ThreadPoolExecutor(1,1,10,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(1),new  ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r);
                th.setPriority(Thread.NORM_PRIORITY);
                return th;
            }
        });

        debugLabel = (TextView) findViewById(R.id.main_rec_text);

        new Handler();
        // -1 marks that no segment is current yet.
        currentSegmentIndex = -1;

        menuDialog = new MenuDialog(this);

        playerController = new PlayerListener(this);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Buffering...");

        subtitleView = (SubtitleTextView) findViewById(R.id.txtSubtitles);

        forwardLayout = findViewById(R.id.layoutFoward);
        rewindLayout = findViewById(R.id.layoutRewind);
        fastForwardTimeView = findViewById(R.id.tvFFTime);
        rewindTimeView = findViewById(R.id.tvRWTime);

        // grab playback options
        Intent intent = getIntent();
        // The intent must carry extras with the play URL, because a missing bundle or URL fails at
        // the first string operation below.
        sourceUrl = intent.getExtras().getString("com.pelrira.vod.PlayActivity.PlayUrl");
        // -1 means no resume position was passed.
        resumePosition = intent.getLongExtra("com.pelrira.vod.PlayActivityMy.PlayResume", -1);
        mediaTitle = intent.getExtras().getString("com.pelrira.vod.PlayActivity.PlayTitle");
        mediaId = intent.getExtras().getString("com.pelrira.vod.PlayActivity.Mid");
        subtitleUrl = intent.getExtras().getString("com.pelrira.vod.PlayActivity.Subtitle");
        audioTrackIndex = intent.getExtras().getInt("com.pelrira.vod.PlayActivity.AudioTrack", -1);
        audioGroupIndex = 0;
        audioTrackCount = 0;
        durationMs = -1;
        createdAt = -1;

        // The path after "hls2/" carries the content id in its fifth part and the playlist name in its sixth
        sourceUrl = sourceUrl.replace(":17889", MyApplicationMain.vodPortSuffix);
        // The path from "hls2/" on is split on "/", so index 0 is "hls2" itself. For example
        // "hls2/a/b/c/123/list.m3u8" gives contentId 123 and queue "list.m3u8". A URL without
        // "hls2/", with fewer parts or with a non-numeric id throws here.
        String url4 = sourceUrl.substring(sourceUrl.indexOf("hls2/"));
        String[] segments2 = url4.split("/");
        contentId = Integer.parseInt(segments2[4]);
        String queue = segments2[5];
        if (contentId == 10565 || contentId == 10566 || contentId >= 15000) {
            // String.replace swaps every occurrence of the playlist name anywhere in the URL, not
            // only the last path part. This applies only to ids 10565, 10566 and 15000 and above.
            sourceUrl = sourceUrl.replace(queue, "index0.m3u8");
        }
        // Both static modes are set just before the check below, so the ExoPlayer branch is the
        // one taken. Other code reading AppSettings.playbackMode also sees 3 from here on.
        AppSettings.playbackMode = 3;
        AppSettings.playbackKind = 3;

        // Mode 1: MediaPlayer
        if (AppSettings.playbackMode == 1) {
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
        else if (AppSettings.playbackMode == 3) {
            findViewById(R.id.videoSurfaceContainer).setVisibility(View.GONE);
            findViewById(R.id.videoSurfaceContainerExo).setVisibility(View.VISIBLE);
            controller2 = new ControlDialog(this, AppSettings.controlConfig, new ControlDialog.Callback() {
            });

            playbackHandler = new Handler();
            isPlaying = false;
            lastKnownPosition = 0;

            playerView = findViewById(R.id.exoPlayerView); // Layout harus memiliki PlayerView dengan id 'exoPlayerView'
            trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
            // In order, the arguments are the minimum buffer, the maximum buffer, the buffer
            // needed to start, and the buffer needed after a rebuffer. Playback starts at 1.5 s,
            // or 3 s after a stall, and loading continues up to 15 to 30 s. Each value must not
            // exceed the next larger limit, or build() throws.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            15_000,   // Minimal buffer sebelum mulai playback
                            30_000,   // Maksimal buffer yang disimpan
                            1_500,    // Buffer minimum sebelum playback dimulai
                            3_000     // Buffer minimum untuk mulai playback setelah rebuffer
                    )
                    .setPrioritizeTimeOverSizeThresholds(true) // Prioritaskan waktu dibandingkan ukuran
                    .build();
            // With decoder fallback, a decoder that fails to initialise is replaced by the next
            // one available. With extension mode ON, extension renderers are used when present,
            // after the platform ones.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean tmpIsPlaying) {
                    isPlaying = tmpIsPlaying;
                    if (!isPlaying) {
                        settings.lastPosition = PlayActivityMy.this.getCurrentPosition();
                        AppSettings.sessionStartMs = PlayActivityMy.this.nowMillis();
                        int playbackState = exoPlayer.getPlaybackState();
                        switch (playbackState) {
                            case Player.STATE_BUFFERING:
                                // Show the progress only while a play task is running and not stalled
                                if (pendingTask == null || pendingTask.isStalled()) {
                                    // Returning here also skips saving nothing further, since
                                    // position and time were already stored above.
                                    return;
                                }
                                findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                                break;
                            case Player.STATE_READY:
                                exoPlayer.getPlayWhenReady();
                                break;
                        }
                    } else {
                        AppSettings.sessionStopMs = PlayActivityMy.this.nowMillis();
                        // sessionStartMs is taken when playing stops and sessionStopMs when it
                        // resumes, so this is the length of the gap. For example, stopping at
                        // 10000 and resuming at 13500 gives 3500.
                        AppSettings.sessionDurationMs = AppSettings.sessionStopMs - AppSettings.sessionStartMs;
                        findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    }
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        // Reaching the end of the stream closes the activity.
                        finish();
                    }
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    firstFrameRendered = true;
                    // This re-arms the one-time error restart for the new playback.
                    errorHandled = false;

                    // Each callback is removed before it is posted again, so repeated first frames
                    // after a restart never stack duplicates. delayHandler, timerHandler,
                    // jumpRunnable and hideHintRunnable must be assigned before the first frame,
                    // or this throws.
                    controlsHandler.removeCallbacks(controlsRunnable);
                    controlsHandler.postDelayed(controlsRunnable, 1000);
                    // -1 means no audio track was passed in the intent, and the player's own
                    // choice is kept.
                    if (audioTrackIndex >= 0) {
                        selectAudioTrack(audioTrackIndex, audioGroupIndex);
                    }
                    delayHandler.removeCallbacks(jumpRunnable);
                    delayHandler.postDelayed(jumpRunnable, 100);
                    timerHandler.removeCallbacks(hideHintRunnable);
                    // The rewind/forward hint shown in onCreate is hidden 5 seconds after the
                    // first frame.
                    timerHandler.postDelayed(hideHintRunnable, 5000);

                    if(loadingDialog != null) loadingDialog.hide();
                }
            });

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onTracksInfoChanged(TracksInfo tracksInfo) {
                    // List the audio tracks once, on the first track info
                    if(!audioTracksListed){
                        // The flag is set before the null check, so a first call without mapped
                        // track info still uses up the one listing for this activity.
                        audioTracksListed = true;
                        playerController.setSelectedTrack(audioTrackIndex);
                        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                        if (mappedTrackInfo == null) return;

                        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                            int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
                            if (rendererType == C.TRACK_TYPE_AUDIO) {
                                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                                int tmpAudioTrackCount = 0;
                                for (int i = 0; i < trackGroups.length; i++) {
                                    // This total only decides whether the loop below runs.
                                    // audioTrackCount adds up the tracks of every audio renderer.
                                    tmpAudioTrackCount += trackGroups.get(i).length;
                                }
                                if (tmpAudioTrackCount > 0) {
                                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                            Format format = trackGroup.getFormat(trackIndex);
                                            playerController.addTrack(groupIndex, trackIndex, format.language);
                                            audioTrackCount++;
                                        }
                                    }
                                }
                            }
                        }
                        // The count replaces ##NUM## in the string. For example, groups of 1 and 2
                        // tracks show 3.
                        if (audioTrackCount > 1) {
                            Toast audioNotice = Toast.makeText(PlayActivityMy.this, PlayActivityMy.this.getString(R.string.multi_audio).replace("##NUM##", "" + audioTrackCount), Toast.LENGTH_LONG);
                            ((TextView) audioNotice.getView().findViewById(android.R.id.message)).setTextSize(20);
                            audioNotice.show();
                        }
                    }
                }
            });

            new HlsPlaylistTracker.PlaylistEventListener() {
                @Override
                public void onPlaylistChanged() {

                }

                @Override
                public boolean onPlaylistError(Uri url, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, boolean forceRetry) {
                    return false;
                }
            };

            exoPlayer.addListener(new Player.Listener() {

                @Override
                public void onPlayerError(PlaybackException playbackError) {
                    // Restart once from the last position after playback has started
                    if (firstFrameRendered && !errorHandled) {
                        errorHandled = true;
                        // The restart resumes from this saved position. The long is narrowed to
                        // int.
                        settings.lastPosition = (int) PlayActivityMy.this.currentStreamPosition();
                        findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        controlsHandler.removeCallbacks(controlsRunnable);
                        controlsHandler.post(controlsRunnable);
                    }
                }

            });
            // The built-in controller is off, so all on-screen controls come from ControlDialog.
            playerView.setUseController(false);
            playerView.setPlayer(exoPlayer);
        }



        // The confirmation appears only when the device is not on Wi-Fi or Ethernet and
        // "wifi_only" is set. In every other case, playback starts directly.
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
                                // Declining returns RESULT_CANCELED and closes the player without
                                // starting playback.
                                PlayActivityMy.this.setResult(RESULT_CANCELED);
                                PlayActivityMy.this.finish();
                            }
                        });
                dialog = builder.create();
                dialog.show();
                // getWindow styling and getButton only return the dialog's views after show(), so
                // all styling follows it.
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
                // The negative button gets the initial focus, so a stray confirm press does not
                // start playback on a metered network.
                dialog.getButton(Dialog.BUTTON_NEGATIVE).requestFocus();
            } else {
                initPlayback();
            }
        } else {
            initPlayback();
        }

    }
}
