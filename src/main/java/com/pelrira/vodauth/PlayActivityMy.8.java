package com.pelrira.vodauth;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrira.iptvauth.R;
import com.pelrira.iptvauth.SnapshotDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import dialogs.ControlDialog;
import dialogs.MenuDialog;
import dialogs.PlayerListener;
import dialogs.ResumeAskMyDialog;
import n0.ProgressDialog;
import subtitles.SrtParser;
import subtitles.SubtitleTrack;
import okhttp3.OkHttpClient;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;

import proxy.ProxyServer;

/**
 * Plays segmented media with one of two backends chosen by AppSettings.playerType: 1 drives a
 * MediaPlayer on a SurfaceView, 3 drives an ExoPlayer in a PlayerView. Seek keys jump whole
 * segments rather than seeking inside one.
 */
public class PlayActivityMy extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerControls.PlaybackCallback {

    static String baseDir = AppPaths.tempDir;
    private SnapshotDialog snapshotDialog;
    public MenuDialog menuDialog;
    MediaPlayer mediaPlayer;
    Handler playbackHandler;
    Runnable playbackRunnable;
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    PlayerControls controller;
    ControlDialog controller2;
    String mediaId;
    String extraText;
    long durationMs;
    long createdAt;
    ArrayList<MediaSegment> segments;
    SubtitleTrack chapterMap;
    Handler delayHandler;
    LinearLayout controlsLayout;
    LinearLayout forwardLayout;
    TextView fastForwardTimeView;
    TextView rewindHintText;
    Runnable jumpRunnable;
    ThreadPoolExecutor downloadExecutor;
    int currentSegmentIndex;
    int seekTargetMs;
    PlayUrlTask pendingTask;
    ProgressDialog loadingDialog;
    private ThreadPoolExecutor executor;
    PrefetchTask subtitleTask;
    private ThreadPoolExecutor cleanupExecutor;
    ManifestFetchTask cacheTask;
    ResumeAskMyDialog resumeDialog;
    public PlayerListener playerController;
    private OkHttpClient apiClient;
    private OkHttpClient streamClient;
    private OkHttpClient cronetClient;
    OkHttpClient activeClient;
    private Handler uiHandler;
    private Runnable controlRunnable;

    private final Handler controlsHandler;
    private final Runnable controlsRunnable;
    int pendingSeekMs;
    public ExoPlayer exoPlayer;
    Handler dataModeHandler;
    Runnable clearSnapshotsTask;

    private Integer cachedInt;
    public AppSettings settings;
    TextView debugLabel1;
    TextView debugLabel3;
    TextView debugLabel4;
    TextView bufferStats;
    TextView bufferingEndView;
    TextView debugLabel6;
    TextView debugLabel7;
    private boolean released;
    private Integer cachedBandwidth;
    private boolean seekPending;
    private Handler timerHandler;
    private Runnable hideHintRunnable;
    private PlayerView playerView;
    private ThreadPoolExecutor auxExecutor;
    Integer bandwidthKbps;
    int debugKeyStep;
    int retryCount;
    Bitmap adBitmap;
    Handler adHandler;

    /**
     * The MediaPlayer release sits in a try because mediaPlayer may already be null; the exception
     * is swallowed.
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
        if (cleanupExecutor != null) {
            cleanupExecutor.shutdown();
            cleanupExecutor.purge();
            cleanupExecutor = null;
        }
        Glide.get(this).setMemoryCategory(MemoryCategory.NORMAL);
    }

    /**
     * Returning false makes MediaPlayer go on to call the completion listener after an error.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int n, final int n2) {
        return false;
    }

    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int n, final int n2) {
        // 701 and 702 are MediaPlayer's MEDIA_INFO_BUFFERING_START and END; 3 is
        // MEDIA_INFO_VIDEO_RENDERING_START.
        if (n == 701) {
            // buffering started
            if(pendingTask != null && !pendingTask.isStalled()) {
                this.findViewById( R.id.pbHeaderProgress ).setVisibility(View.VISIBLE );
            }
            AppSettings.stallStartMs = nowMillis();

        } else if (n == 702) {
            // buffering ended
            this.findViewById( R.id.pbHeaderProgress ).setVisibility(View.GONE );
            AppSettings.stallEndMs = nowMillis();
            // Measured from the last buffering start, so a 702 without a preceding 701 uses a
            // stale start time.
            AppSettings.stallDurationMs = AppSettings.stallEndMs - AppSettings.stallStartMs;
        }
        else if (n == 3) {
            // first video frame rendered: fit the surface to the screen keeping the aspect ratio
            this.findViewById( R.id.pbHeaderProgress ).setVisibility(View.GONE );
            if (controller.isVisible()) {
                controller.hide();
            }
            final int width = this.getWindow().getDecorView().getWidth();
            final int height = getWindow().getDecorView().getHeight();
            // retryCount over pendingSeekMs is the source aspect ratio compared against the
            // window's.
            final float n3 = (float)retryCount / (float)pendingSeekMs;
            final float n4 = width;
            final float n5 = height;
            int width2;
            int height2;
            // A source wider than the window fills the width, otherwise the height. Example:
            // window 1920x1080 (1.78) and ratio 2.0 give 1920x960, placed at y = (1080-960)/2 =
            // 60.
            if (n4 / n5 < n3) {
                width2 = width;
                height2 = (int)((float)width / n3);
            }
            else {
                width2 = (int)(n5 * n3);
                height2 = height;
            }
            // The buffer keeps the source size while the layout params scale the view.
            surfaceHolder.setFixedSize(retryCount, pendingSeekMs);
            final ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            layoutParams.width = width2;
            layoutParams.height = height2;
            surfaceView.setLayoutParams(layoutParams);
            surfaceView.setX((float)((getWindow().getDecorView().getWidth() - width2) / 2));
            surfaceView.setY((float)((getWindow().getDecorView().getHeight() - height2) / 2));
            surfaceView.invalidate();
            // Rescheduled on every first frame, so the hint hides 5 s after the latest one.
            timerHandler.removeCallbacks(hideHintRunnable);
            timerHandler.postDelayed(hideHintRunnable, 5000L);

        }

        this.mediaPlayer.isPlaying();

        return false;
    }

    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        // While the first-run hint is on screen, keys get default handling only; onKeyUp hides it.
        if (this.findViewById(R.id.layoutRewindHint).isShown()) {
            return super.onKeyDown(n, keyEvent);
        }
        // key sequence F3, F2, F2, F1 toggles the debug mode
        if (n == 133) {
            // F3 restarts the sequence; a third F2 keeps the step at 2, and other keys leave it
            // unchanged.
            this.debugKeyStep = 0;
        } else if (n == 132) {
            if (this.debugKeyStep == 0) {
                this.debugKeyStep = 1;
            } else if (this.debugKeyStep == 1) {
                this.debugKeyStep = 2;
            }
        }
        else if (n == 131 && this.debugKeyStep == 2) {
            this.debugKeyStep = 0;
            if (this.settings.isDebugMode()) {
                this.settings.setDebugMode(false);
                Toast.makeText(this, "Debug mode off", 0).show();
                // 8 is View.GONE and 0 is View.VISIBLE; labels are only toggled when their state
                // differs.
                if (this.debugLabel1.getVisibility() != 8) {
                    this.debugLabel1.setVisibility(8);
                    this.bufferStats.setVisibility(8);
                    this.debugLabel3.setVisibility(8);
                    this.debugLabel4.setVisibility(8);
                    this.bufferingEndView.setVisibility(8);
                    this.debugLabel6.setVisibility(8);
                    this.debugLabel7.setVisibility(8);
                }
            }
            else {
                this.settings.setDebugMode(true);
                Toast.makeText(this, "Debug mode on", 0).show();
                if (this.debugLabel1.getVisibility() != 0) {
                    this.debugLabel1.setVisibility(0);
                    this.bufferStats.setVisibility(0);
                    this.debugLabel3.setVisibility(0);
                    this.debugLabel4.setVisibility(0);
                    this.bufferingEndView.setVisibility(0);
                    this.debugLabel6.setVisibility(0);
                }
            }
        }

        // The debug sequence does not return, so those keys still fall through to the checks
        // below.
        if(n == 85){//playpause
            if (AppSettings.playerType == 1) {
                if (this.mediaPlayer.isPlaying()) {
                    // seekOffset holds the absolute position: segment start plus position inside
                    // it, e.g. 600000 + 12000 = 612000 ms.
                    this.settings.seekOffset = getDurationMs(cachedInt) + this.mediaPlayer.getCurrentPosition();
                    this.mediaPlayer.pause();
                }
                else {
                    this.mediaPlayer.start();
                }
            }
            else if(AppSettings.playerType == 3){
                if(this.exoPlayer.isPlaying()) {
                    this.exoPlayer.pause();
                    this.settings.seekOffset = getDurationMs(cachedInt) + (int) getPositionMs();
                }
                else {
                    this.exoPlayer.play();
                }
            }
            return true;
        }
        else if(n == 90 || n == 87 || (n == 22 && !controller.isVisible())){//fast_forward,next,right
            // Cleared before the jump; the ExoPlayer path overwrites it with the target below.
            this.settings.seekOffset = -1;

            // The index is read before the player is stopped, since stop and reset lose the
            // position.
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

            // A segment load still running would otherwise finish and start the old segment.
            if (this.pendingTask != null) {
                this.pendingTask.cancel(true);
                this.downloadExecutor.purge();
                this.pendingTask = null;
            }
            // important: change the segment index to go to
            this.cachedBandwidth = (this.cachedInt = currentSegmentIndex + 1);
            // An index above the list size is pulled back to the last segment.
            if (this.cachedInt > this.segments.size()) {
                this.cachedBandwidth = (this.cachedInt = this.segments.size() - 1);
            }
            this.seekTargetMs = getDurationMs(this.cachedBandwidth);
            if (AppSettings.playerType == 3) {
                this.settings.seekOffset = this.seekTargetMs;
            }
            // Repeated presses within 500 ms restart the delay, so only the final target is
            // loaded.
            this.delayHandler.removeCallbacks(this.jumpRunnable);
            this.delayHandler.postDelayed(this.jumpRunnable, 500L);
            // Only the D-pad shows the inline time and snapshot preview; media keys show the
            // controller for 5 s instead.
            if (n == 22) {
                this.fastForwardTimeView.setText(this.formatTime(this.seekTargetMs));
                this.controlsLayout.setVisibility(0);
                this.forwardLayout.setVisibility(8);
                // Rescheduled on each press, so previews clear 5 s after the last one.
                this.dataModeHandler.removeCallbacks(this.clearSnapshotsTask);
                this.dataModeHandler.postDelayed(this.clearSnapshotsTask, 5000L);
                this.showSnapshotHint(1, this.cachedBandwidth);
            }
            else {
                controller.show(5000);
            }
            return true;
        }
        else if(n == 89 || n == 88 || (n == 21 && !controller.isVisible())){//rewind,previous,left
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
            this.cachedBandwidth = (this.cachedInt = currentSegmentIndex - 1);
            // Rewinding from the first segment stays on segment 0.
            if (this.cachedInt < 0) {
                this.cachedBandwidth = (this.cachedInt = 0);
            }
            this.seekTargetMs = getDurationMs(this.cachedBandwidth);
            if (AppSettings.playerType == 3) {
                this.settings.seekOffset = this.seekTargetMs;
            }
            this.delayHandler.removeCallbacks(this.jumpRunnable);
            this.delayHandler.postDelayed(this.jumpRunnable, 500L);
            if (n == 21) {
                this.rewindHintText.setText(this.formatTime(this.seekTargetMs));
                this.controlsLayout.setVisibility(8);
                this.forwardLayout.setVisibility(0);
                this.dataModeHandler.removeCallbacks(this.clearSnapshotsTask);
                this.dataModeHandler.postDelayed(this.clearSnapshotsTask, 5000L);
                this.showSnapshotHint(-1, this.cachedBandwidth);
            }
            else {
                controller.show(5000);
            }
            return true;
        }
        else if (n == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
        }
        else if(n == 165){
            if (AppSettings.playerType == 1) {
                if (!controller.isVisible()) {
                    controller.show();
                }
            }
            else if(AppSettings.playerType == 3){
                controller2.show();
            }
        }
        else if (n == 86) {
            menuDialog.show();
            return true;
        }
        else if (n == KeyEvent.KEYCODE_MENU) {
            // With the hide-ads button shown, the first MENU press only focuses it; the next one
            // clears that focus and opens the player menu.
            if(this.findViewById(R.id.btnHideAds).getVisibility() == View.VISIBLE) {
                if (!this.findViewById(R.id.btnHideAds).hasFocus()) {
                    this.findViewById(R.id.btnHideAds).requestFocus();
                    return true;
                } else {
                    this.findViewById(R.id.btnHideAds).clearFocus();
                    this.findViewById(R.id.MainView).requestFocus();
                }
            }

            playerController.show();
            return true;
        }
        return super.onKeyDown(n, keyEvent);
    }

    @Override
    public boolean onKeyUp(final int n, final KeyEvent keyEvent) {
        if (this.findViewById(R.id.layoutRewindHint).isShown()) {
            this.findViewById(R.id.layoutRewindHint).setVisibility(8);
            // Stored once so the hint is never shown again; commit writes synchronously.
            AppSettings.prefsEditor.putBoolean("jump_hint_shown", true);
            AppSettings.prefsEditor.commit();
        }
        return super.onKeyUp(n, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        { // clear ads
            final ImageView ads_image = (ImageView) findViewById(R.id.ivAds);
            if (ads_image != null) {
                ads_image.animate().cancel();
                ads_image.setScaleX(1f);
                ads_image.setScaleY(1f);
            }
            adHandler.removeCallbacksAndMessages(null);
            findViewById(R.id.layoutAds).setVisibility(View.GONE);
            // The bitmap is detached from the ImageView before recycling so the view never draws a
            // recycled bitmap.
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
        if (controller2 != null && controller2.isShowing()) {
            controller2.dismiss();
        }
        this.clearProgressText();
        timerHandler.removeCallbacks( hideHintRunnable );
        controlsHandler.removeCallbacks( controlsRunnable );

        released = false;
        seekPending = false;
        if (AppSettings.playerType == 1) {
            try {
                // Position is read while still playing and before stop and reset below, which
                // would invalidate it. Values are whole seconds.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    final int position = getCurrentPosition() / 1000;
                    final int duration = getDuration() / 1000;
                    // Only titles longer than 600 s (10 min) get a resume point; within the last
                    // 10 s the entry is deleted instead.
                    if (duration > 600) {
                        // sqlEscapeString quotes mediaId so it can be placed directly in the SQL
                        // text.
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
            // Same rule for ExoPlayer, using createdAt and durationMs as position and duration.
            if (createdAt > 0 && durationMs > 0 && durationMs > 600) {
                final String sqlEscapeString = DatabaseUtils.sqlEscapeString(mediaId);
                if (createdAt < durationMs - 10) {
                    settings.database.execSQL("insert or replace into resumelist(mid,position,duration) values(" + sqlEscapeString + "," + createdAt + "," + durationMs + ")");
                    settings.database.execSQL("update history set resumePos=" + createdAt + ",duration=" + durationMs + "  where mid=" + sqlEscapeString);
                }
                else {
                    settings.database.execSQL("delete from resumelist where mid=" + sqlEscapeString);
                }
            }
            try{
                if(exoPlayer !=null) {
                    // The progress runnable is removed before release so it never touches a
                    // released player.
                    this.playbackHandler.removeCallbacks(this.playbackRunnable);
                    exoPlayer.stop();
                    exoPlayer.release();
                }
            } catch (Exception ignored) {
            }
        }

        if (pendingTask != null) {
            try {
                if (pendingTask.connection != null) {
                    pendingTask.connection.disconnect();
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
                // Cancels queued and running calls, then drops pooled connections; the client is
                // nulled so it is not reused.
                activeClient.dispatcher().cancelAll();
                activeClient.dispatcher().executorService().shutdown();
                activeClient.connectionPool().evictAll();
                activeClient = null;
            } catch (Exception ignored) {
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
            auxExecutor.purge();
        }
        if(menuDialog!=null) {
            menuDialog.dismiss();
        }
        if(loadingDialog!=null) {
            loadingDialog.dismiss();
        }
        // Segment state and every temp file, including snapshot images, are discarded on pause.
        AppSettings.cacheManager.clear();
        clearSegments();

        try {
            FileUtils.cleanDirectory(new File(baseDir));
        } catch (Exception ignored) {
        }

        if (currentSegmentIndex >= 0) {
            notifySegmentChanged(currentSegmentIndex);
        }
        if(AppSettings.proxyEnabled){
            ProxyServer.stop();
        }
        // Pausing always ends the activity; playback is not resumed in place.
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
        this.currentSegmentIndex = getAspectRatio();
        initAuthSession();
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.resumeDialog != null && this.resumeDialog.isShowing()) {
            this.resumeDialog.dismissSafely();
        }
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int n, final int n2) {
    }

    /**
     * A missing file leaves chapterMap unchanged; parse errors are swallowed.
     */
    public void loadSubtitles(final String path) {
        if (this.subtitleTask != null) {
            this.subtitleTask.cancel(true);
        }
        this.executor.purge();
        this.clearProgressText();
        this.applySubtitleStyle();
        try {
            final File file_srt = new File(path);
            if (file_srt.exists()) {
                this.chapterMap = new SrtParser().parse("sample.srt", new FileInputStream(file_srt));
                this.uiHandler.post(this.controlRunnable);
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
     * Extracts a .tar.gz into outputDir; errors are swallowed and already written files remain.
     */
    void extractTarGz(File inputPath, File outputDir) {
        try  {
            TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(inputPath))));
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // The separator suffix also rejects sibling folders sharing the prefix, e.g.
                // "out2" for "out", and an entry naming outputDir itself.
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
                        // The tar stream returns -1 at the end of the current entry, so this
                        // copies one file only.
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
            }
            in.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void start() {
        if(AppSettings.playerType == 1) {
            this.mediaPlayer.start();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int n, final int n2, final int n3) {
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        // Failure to attach the display ends the activity. The rewind hint appears until the flag
        // is stored in onKeyUp.
        if(AppSettings.playerType == 1) {
            try {
                this.mediaPlayer.setDisplay(surfaceHolder);
                if (!AppSettings.prefs.getBoolean("jump_hint_shown", false)) {
                    this.findViewById(R.id.layoutRewindHint).setVisibility(0);
                }
            } catch (Exception ignored) {
                this.finish();
            }
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        // Detaches the display so the player does not render into a destroyed surface.
        if(AppSettings.playerType == 1) {
            try {
                this.mediaPlayer.setDisplay(null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * n > 0 selects the fast-forward preview, otherwise the rewind one; n2 is the segment index.
     * Always returns false.
     */
    boolean showSnapshotHint(int n, final int n2) {
        // Index 42 gives tempDir + "0000000042-s.jpg".
        final String string = String.format(AppPaths.tempDir + "%010d-s.jpg", n2);
        final File file = new File(string);
        if (file.exists()) {
            try {
                ImageView imageView;
                if (n > 0) {
                    imageView = (ImageView)this.findViewById(R.id.ivSnapshotFF);
                }
                else {
                    imageView = (ImageView)this.findViewById(R.id.ivSnapshotREW);
                }
                View view;
                if (n > 0) {
                    view = this.findViewById(R.id.layoutSnapshotFF);
                }
                else {
                    view = this.findViewById(R.id.layoutSnapshotREW);
                }
                // The previous request is cleared first so a slow earlier load cannot overwrite
                // this image.
                Glide.with(this).clear((View)imageView);
                // Decoded at view size in RGB_565 with no memory or disk cache, so each preview is
                // read from the file as it is now.
                Glide.with(this).load(file).format(DecodeFormat.PREFER_RGB_565).override(imageView.getWidth(), imageView.getHeight()).dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
                view.setVisibility(0);
            } catch (Exception ignored) {
            }
        }
        else {
            // Without a snapshot file the matching preview panel is hidden instead.
            if (n > 0) {
                n = 1;
            }
            else {
                n = 0;
            }
            View view2;
            if (n != 0) {
                view2 = this.findViewById(R.id.layoutSnapshotFF);
            }
            else {
                view2 = this.findViewById(R.id.layoutSnapshotREW);
            }
            view2.setVisibility(8);
        }
        return false;
    }

}
