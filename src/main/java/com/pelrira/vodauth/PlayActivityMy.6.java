package com.pelrira.vodauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.StatFs;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.widget.SubtitleTextView;
import dialogs.PlayerListener;
import dialogs.ResumeAskMyDialog;
import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import n0.ProgressDialog;
import org.apache.commons.io.FileUtils;

public class PlayActivityMy extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerControls.PlaybackCallback {
    static String baseDir = StoragePaths.cacheDir;
    ThreadPoolExecutor downloadExecutor;
    public PlayerListener playerController;
    ResumeAskMyDialog bufferingHelper;
    private ThreadPoolExecutor executor;
    PrefetchTask subtitleTask;
    private ThreadPoolExecutor auxExecutor;
    ManifestFetchTask cacheTask;
    SubtitleTextView subtitleView;
    public AppSettings settings;
    ProgressDialog loadingDialog;
    PlayUrlTask pendingTask;
    String currentUrl;
    String defaultText = "";
    boolean hasResume;
    String sourceUrl, mediaTitle, mediaId;
    int currentSegmentIndex;
    long resumePosition;
    Handler delayHandler;
    private Integer cachedInt;
    Integer bandwidthKbps;
    Handler dataModeHandler2;
    Runnable hideAdsRunnable;

    void initPlayback() {
        AppPrefs.editor.putString("ads_ts_vod", "");
        AppPrefs.editor.commit();
        findViewById(R.id.layoutAds).setVisibility(View.GONE);
        // The result stays cancelled unless something later sets another.
        setResult(Activity.RESULT_CANCELED);
        try {
            // Failure to clean, for example a missing directory, is ignored.
            FileUtils.cleanDirectory(new File(baseDir));
        } catch (Exception unused) {
        }
        cacheTask = new ManifestFetchTask();
        // The manifest fetch starts before the space check, so it runs even when the low-space
        // dialog then closes the activity.
        cacheTask.executeOnExecutor(auxExecutor, sourceUrl);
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
            AlertDialog create = builder.create();
            create.show();
            create.setCancelable(false);
            // -1 is the positive button, so key input lands on Ok.
            create.getButton(-1).requestFocus();
        } else {
            // The id is quoted and escaped because it is pasted into the SQL text.
            String DatabaseUtils2 = DatabaseUtils.sqlEscapeString(this.mediaId);
            this.hasResume = false;
            Cursor cursor = null;
            try {
                cursor = settings.db.rawQuery("select position,duration from resumelist where mid=" + DatabaseUtils2 + ";", null);
                cursor.moveToFirst();
                // Columns are read only when a row exists; with no row, playback starts from the
                // beginning.
                if (cursor.getCount() > 0) {
                    this.hasResume = true;
                    int i = cursor.getInt(0);
                    int i2 = cursor.getInt(1);
                    long j = (long) i;
                    this.resumePosition = j;
                    // Position and duration are in seconds, and a duration of 0 never counts as
                    // near the end. For example, 3595 of 3600 restarts because 3600 <= 3605, while
                    // 120 resumes at 115000 ms.
                    if (i2 != 0 && i2 <= 10L + j) {
                        // Stopped near the end: start from the beginning
                        this.resumePosition = -1;
                    } else {
                        // Resume 5 seconds earlier, in milliseconds
                        this.resumePosition = j - 5;
                        if (this.resumePosition < 0) {
                            this.resumePosition = 0;
                        }
                        this.resumePosition *= 1000;
                    }
                    // A stored position under 6 s ends up as 0, and a near-end one as -1, so
                    // neither asks the user; playback just starts.
                    if (this.resumePosition > 0) {
                        ResumeAskMyDialog resumeAskMyDialog = this.bufferingHelper;
                        // Any earlier resume dialog is closed and dropped before a new one can be
                        // made.
                        if (resumeAskMyDialog != null) {
                            if (resumeAskMyDialog.isShowing()) {
                                this.bufferingHelper.dismiss();
                            }
                            this.bufferingHelper = null;
                        }
                        // When this system property is "true", the saved position is used without
                        // asking.
                        if (SystemProps.get("persist.sys.flix.resume", "false").equals("true")) {
                            ProgressDialog progressDialog = this.loadingDialog;
                            if (progressDialog != null) {
                                progressDialog.show();
                            }
                            this.pendingTask = new PlayUrlTask();
                            this.pendingTask.executeOnExecutor(this.downloadExecutor, new String[0]);
                        } else {
                            // The dialog receives the raw stored seconds, not the adjusted
                            // millisecond position.
                            this.bufferingHelper = new ResumeAskMyDialog(this, i, i2, new ResumeAskMyDialog.ResumeAskMyListener() {
                                @Override
                                public void onChoice(boolean z) {
                                    if (!z) {
                                        // -1 means start from the beginning, as in the near-end
                                        // case.
                                        PlayActivityMy.this.resumePosition = -1;
                                    }
                                    if (PlayActivityMy.this.loadingDialog != null) {
                                        PlayActivityMy.this.loadingDialog.show();
                                    }
                                    PlayActivityMy.this.pendingTask = new PlayUrlTask();
                                    PlayActivityMy playActivityMy = PlayActivityMy.this;
                                    playActivityMy.pendingTask.executeOnExecutor(playActivityMy.downloadExecutor, new String[0]);
                                }
                            });
                            this.bufferingHelper.setCancelable(false);
                            this.bufferingHelper.show();
                        }
                    } else {
                        ProgressDialog progressDialog2 = this.loadingDialog;
                        if (progressDialog2 != null) {
                            progressDialog2.show();
                        }
                        this.pendingTask = new PlayUrlTask();
                        this.pendingTask.executeOnExecutor(this.downloadExecutor, new String[0]);
                    }
                } else {
                    if (SystemProps.get("persist.sys.flix.resume", "false").equals("true")) {
                        Toast.makeText(this, getString(R.string.no_resume_info), 1).show();
                    }
                    ProgressDialog progressDialog3 = this.loadingDialog;
                    if (progressDialog3 != null) {
                        progressDialog3.show();
                    }
                    this.pendingTask = new PlayUrlTask();
                    this.pendingTask.executeOnExecutor(this.downloadExecutor, new String[0]);
                }
                cursor.close();
            } catch (Exception unused2) {
                // The cursor is closed on every path, and an Exception here stops the method
                // without starting playback.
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
        // With the wifi-only setting on and no Wi-Fi or Ethernet link, a data-mode notice is shown
        // and the runnable is posted after 5000 ms.
        if (AppSettings.prefs.getBoolean("wifi_only", false) && !MyApplicationMain.isWifiOrEthernet()) {
            findViewById(R.id.tvDataMode).setVisibility(View.VISIBLE);
            this.dataModeHandler2.postDelayed(this.hideAdsRunnable, 5000);
        }
    }

    public void loadSubtitles() {
        // Any earlier subtitle task is cancelled and purged from the queue, so only the newest
        // load runs.
        AsyncTask<Void, Void, Void> asyncTask = this.subtitleTask;
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        this.executor.purge();
        clearProgressText();
        applySubtitleStyle();
        String string = AppSettings.prefs.getString("subtitle_lang", "");
        // An empty language means no subtitles and no message. Otherwise subtitles load only when
        // the URL contains "<lang>.srt".
        if (!string.equals("")) {
            if (this.currentUrl.contains(string + ".srt")) {
                this.subtitleTask = new PrefetchTask();
                this.subtitleTask.executeOnExecutor(this.executor, new Void[0]);
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.subtitle_no_msg) + "(" + string + ")", 1).show();
        }
    }

    /**
     * super is not called, so the back key does not close the player.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }
}
