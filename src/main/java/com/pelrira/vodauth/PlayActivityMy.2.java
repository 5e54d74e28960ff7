package com.pelrira.vodauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.widget.SubtitleTextView;
import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import ads.AdConfig;
import playback.PlaybackSession;
import playback.PlaybackStore;

/**
 * Video player activity that downloads stream segments in parallel parts into a local cache.
 */
public class PlayActivityMy extends Activity implements PlayerEvents.PlaybackCallback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    static String baseDir = StoragePaths.cacheDir;
    ThreadPoolExecutor downloadExecutor;
    public PlaybackSession session;
    PlaybackStore store;
    ManifestFetchTask manifestTask;
    private ThreadPoolExecutor cleanupExecutor;
    PrefetchTask subtitleTask;
    SubtitleTextView subtitleView;
    public AppSettings settings;
    MediaPlayer mediaPlayer;
    ThreadPoolExecutor downloadExecutor2;
    String sourceUrl;
    public int playbackState;
    ArrayList<MediaSegment> segments;
    int segmentCount;
    private Handler timerHandler;
    long pendingSeekMs;
    Runnable jumpRunnable = null;
    int stallCount;
    private Integer cachedInt;
    private Integer cachedBandwidth;
    ArrayList<DownloadChunk> chunks;
    public AdConfig playbackInfo;
    Handler adHandler;
    Runnable hideAdsRunnable2;
    Boolean isLive;
    long lastKnownPosition;

    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit_stop)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
                // 0 is RESULT_CANCELED. The stored episode id and mid are reset to -1 and ""
                // before the activity finishes.
                setResult(0);
                settings.editor.putInt("playingEpisodeDbId" ,-1);
                settings.editor.putString("playingEpisodeMid" ,"");
                settings.editor.commit();
                finish();

            }
        }).setNegativeButton(getString(R.string.no), null);


        if (findViewById(R.id.btnHideAds).getVisibility() == View.VISIBLE) {

            // The hide-ads choice appears only while the hide-ads button is visible.
            builder.setNeutralButton(getResources().getQuantityString(R.plurals.hide_ads2, (int) playbackInfo.hideDays, (int) playbackInfo.hideDays), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {

                    // This stores an absolute time in milliseconds. Three days adds 259,200,000
                    // ms.
                    long hideDuraction = System.currentTimeMillis() + playbackInfo.hideDays * 24 * 60 * 60 * 1000;
                    AppPrefs.editor.putLong("ads_hide_until", hideDuraction);
                    AppPrefs.editor.commit();
                    // Removing the callback before posting leaves exactly one pending run.
                    adHandler.removeCallbacks(hideAdsRunnable2);
                    adHandler.post(hideAdsRunnable2);
                }
            });


        }
        AlertDialog dialog = builder.create();


        // The buttons and message view are only available after show(), so all styling follows it.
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


        // Swapping backgrounds on focus shows which button is selected.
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


            int horizontalDp = (int) (10 * getResources().getDisplayMetrics().density);
            Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setPadding(horizontalDp, btnNeutral.getPaddingTop(),
                            horizontalDp, btnNeutral.getPaddingBottom());

        }
        // Focus starts on "No", so an immediate confirm keeps playing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();

    }
    public void applySubtitleStyle() {
        String sizePref = AppSettings.prefs.getString("subtitle_size", "normal");
        String colorPref = AppSettings.prefs.getString("subtitle_color", "yellow");

        // Unknown size values fall back to 35. An unknown color leaves the current color
        // unchanged.
        float sizeSp = 35;
        if (sizePref.equals("small")) sizeSp = 25;
        else if (sizePref.equals("big")) sizeSp = 45;
        else if (sizePref.equals("bigger")) sizeSp = 55;

        if (colorPref.equals("yellow"))
            subtitleView.setTextColor(Color.parseColor("#FFFF00"));
        else if (colorPref.equals("white"))
            subtitleView.setTextColor(Color.parseColor("#FFFFFF"));


        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeSp, getResources().getDisplayMetrics());
        // DIP units ignore the system font scale, so subtitles keep the chosen size.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSp);
    }

    void clearSegments() {
        segments.clear();

    }

    void resetSegmentFlags() {
        for (int i = 0; i < segments.size(); i++) {
            // State 0 makes every segment eligible for scheduling again.
            segments.get(i).state = 0;
        }

    }

    /**
     * Picks the segment that holds the play position. Mode 1 while playing and mode 3 in live use
     * sum durations from cachedInt; otherwise they start from 0 against startPositionMs. Any other
     * mode gives 0. A position past the end yields segments.size(), and a negative startPositionMs
     * falls back to cachedInt.
     */
    int getSegmentIndexAtPosition() {
        int mode = AppSettings.playMode;
        int i = 0;
        double elapsed = 0;
        if (mode == 1) {
            if (mediaPlayer.isPlaying()) {
                for (i = cachedInt; i < segments.size(); i++) {
                    elapsed += segments.get(i).duration;
                    // elapsed is cut to whole seconds before scaling, so 9.8 s compares as 9000
                    // ms.
                    if ((long) elapsed * 1000L >= mediaPlayer.getCurrentPosition())
                        return i;
                }
                return i;
            }
            if (settings.startPositionMs >= 0) {
                for (; i < segments.size(); i++) {
                    elapsed += segments.get(i).duration;
                    if ((long) elapsed * 1000L >= settings.startPositionMs)
                        return i;
                }
                return i;
            }
        } else if (mode == 3) {
            if (isLive) {
                for (i = cachedInt; i < segments.size(); i++) {
                    elapsed += segments.get(i).duration;
                    if ((long) elapsed * 1000L >= lastKnownPosition)
                        return i;
                }
                return i;
            }
            if (settings.startPositionMs >= 0) {
                for (; i < segments.size(); i++) {
                    elapsed += segments.get(i).duration;
                    if ((long) elapsed * 1000L >= settings.startPositionMs)
                        return i;
                }
                return i;
            }
        } else {
            return 0;
        }
        return cachedInt;
    }

    /**
     * Deletes cache files for names that are no longer in segments, then queues downloads for up
     * to 5 segments starting at cachedBandwidth. At most maxFiles of them count as accepted.
     * Returns true if any download was attempted.
     */
    boolean cleanupStaleFiles(final AsyncTask task, int maxFiles) {
        boolean ok = false;
        // Code that changes segments must hold this same lock while files are being matched.
        synchronized (segments) {
            File folder = new File(baseDir);
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File f, String name) {
                    // A missing folder makes listFiles return null, and then nothing is deleted.
                    // An empty segment list deletes every .ts and .sub file.
                    return name.endsWith(".ts") || name.endsWith(".sub");
                }
            };
            File[] files = folder.listFiles(filter);

            // Delete files not in current segment list
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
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
        // This phase runs outside the lock on segments.
        int i = cachedBandwidth, j = 0;
        while (i < cachedBandwidth + 5 && i < segments.size()
                && j < maxFiles && !task.isCancelled()) {

            String segName = segments.get(i).getName();
            if (isCached(baseDir + segments.get(i).getName())) {
                AppSettings.downloadManager.markCached(baseDir + segName);

            } else if (segments.get(i).isPending()) {
                baseUrlOf(sourceUrl);
                File f3 = new File(baseDir + segName + ".idx");
                // Segments that have an .idx file or an empty URL are skipped.
                if (!f3.exists() && !segments.get(i).getUrl().equals("")) {
                    try {
                        if (!task.isCancelled()) {
                            double gapSeconds = 0;
                            // Only segments strictly between the playing one and i are summed.
                            // With two 6 s segments and a 4000 ms timeout, gapMs is 12000 − 4000 =
                            // 8000. It never goes below 0.
                            for (int gi = getSegmentIndexAtPosition() + 1; gi < i; gi++) {
                                gapSeconds += segments.get(gi).duration;
                            }

                            int mode = AppSettings.playMode;
                            long gapMs = (long) (gapSeconds * 1000) - AppSettings.segmentTimeoutMs;
                            if (gapMs < 0) gapMs = 0;

                            boolean added = AppSettings.downloadManager.addDownload(baseDir + segName, i,
                                    segments.get(i).getUrl(), getSegmentIndexAtPosition(), gapMs);

                            // The state is set even when the manager rejects the download, so the
                            // segment is not offered again until the flags are reset.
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
     * Splits uncached segments into byte-range parts, runs them on downloadExecutor2 and waits for
     * all of them. Returns false on cancel, timeout, an exception, or when no parts were started.
     */
    public boolean downloadChunks(final AsyncTask task, boolean isLive, int maxSegments) {
        boolean result = true;
        int segmentsStarted = 0;
        int skippedCount = 0;
        long totalBytes = 0;
        long startTime = nowMillis();

        int endIndex = segments.size();
        if (isLive) {
            endIndex = AppSettings.liveSegmentLimit;
            if (endIndex > segments.size()) endIndex = segments.size();
        }

        chunks.clear();

        // endIndex limits how many segments are started, not a list position.
        if (endIndex > maxSegments) endIndex = maxSegments;

        for (int i = cachedBandwidth; i < segments.size() && segmentsStarted < endIndex && !task.isCancelled(); i++) {
            String segName = segments.get(i).getName();
            String segUrl = baseUrlOf(sourceUrl) + segName;
            String fullPath = segments.get(i).getFullPath();
            long startMs = segments.get(i).startMs;
            File idxFile = new File(baseDir + segments.get(i).getName() + ".idx");

            if (!idxFile.exists()) {
                if (!isCached(fullPath)) {
                    // Outside live mode, only segments the download manager accepts are fetched
                    if (!isLive && !AppSettings.downloadManager.shouldDownload(segments.get(i).getFullPath(), i)) {
                        continue;
                    }

                    segmentsStarted++;
                    AppSettings.startedDownloads++;

                    // Get segment length
                    long segLen = startMs;
                    if (segLen == 0) {
                        HttpsURLConnection conn = null;
                        try {
                            try {
                                // Flag 2 is Base64.NO_WRAP, which keeps the header value on one
                                // line.
                                String cred = Base64.encodeToString(settings.credentials().getBytes("UTF-8"), 2);
                                URL url = new URL(segUrl);
                                // Requests go through the local SOCKS port only when both flags
                                // are set.
                                if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.unusedFlagJ)
                                    conn = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", MyApplicationMain.proxyPort)));
                                else
                                    conn = (HttpsURLConnection) url.openConnection();
                                conn.setConnectTimeout(AppSettings.connectTimeout);
                                conn.setReadTimeout(AppSettings.readTimeout);
                                conn.setSSLSocketFactory(AppSettings.sslContextFor(segUrl).getSocketFactory());
                                conn.setHostnameVerifier(AppSettings.hostnameVerifier);
                                conn.setRequestProperty("Authorization", "Basic " + cred);
                                conn.setRequestProperty("User-Agent", MyApplicationMain.buildClientInfo());
                                conn.setRequestProperty("X-ID", settings.deviceId());
                                conn.setRequestProperty("X-R", settings.requestRef);
                                conn.setRequestProperty("X-IMEI", MyApplicationMain.lastMessage);
                                // A cancelled task stops scanning further segments
                                if (task.isCancelled()) {
                                    // The break leaves the segment loop, not just this request.
                                    // The finally below still disconnects.
                                    break;
                                }
                                int code = conn.getResponseCode();
                                if (code == 200) {
                                    // On a non-200 response or an exception, segLen stays 0 and no
                                    // parts are made, although the segment already counts as
                                    // started.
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

                    if (segLen != 0) {
                        try {
                            // Split into parts of at least 1 MiB
                            long threshold;
                            int splitCount = AppSettings.splitCount;

                            // Parts are at least 1 MiB. With segLen 3,000,000 and splitCount 4,
                            // part rises from 750,000 to 1,048,576, giving 3 parts of 1,000,000
                            // bytes. A splitCount of 0 throws ArithmeticException, which the catch
                            // below absorbs, so the segment gets no parts.
                            long part = segLen / (long) splitCount;
                            if (segLen % (long) splitCount != 0) part++;
                            if (part < 1048576L) part = 1048576L;
                            threshold = part;
                            if (segLen > threshold) {
                                long chunkCount = segLen / threshold;
                                if (segLen % threshold != 0) chunkCount++;
                                long chunkAvgSize = segLen / chunkCount;
                                long offset = 0;
                                for (int c = 0; c < chunkCount && !task.isCancelled(); c++) {
                                    long chunkSize;
                                    // The last part takes whatever the even split leaves over.
                                    // With segLen 3,000,001 and 3 parts, that is 1,000,000,
                                    // 1,000,000 and 1,000,001 bytes.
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
                                    // Each part opens its own handle on the shared file and sets
                                    // its full length, so parts can write at their offsets in any
                                    // order. The finally block below closes every handle.
                                    chunk.file = new RandomAccessFile(fullPath, "rw");
                                    chunk.file.setLength(segLen);
                                    offset += chunkSize;
                                    chunks.add(chunk);
                                    // The argument is the part's position in chunks, so entries
                                    // must not be reordered or removed while tasks run.
                                    chunk.task.executeOnExecutor(downloadExecutor2, "" + (chunks.size() - 1));
                                }
                            } else if (!task.isCancelled()) {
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
                        totalBytes = segLen;
                    }
                } else {
                    skippedCount++;
                    // Segments already cached count as skips. The scan ends once the number of
                    // skips matches the start limit.
                    if (skippedCount >= endIndex)
                        break;
                }
            }
        }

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
                    // At most one failed part is restarted per pass. The scan also stops at the
                    // first part still running, so idx reaches chunks.size() only when every part
                    // is done and none has failed.
                    for (idx = 0; idx < chunks.size(); idx++) {
                        if (chunks.get(idx).failed) {
                            String currentUrl = sourceUrl;
                            // The old task is cancelled and purged before the new one is queued
                            // under the same index, so no cancelled entry keeps a queue slot.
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
                    boolean allDone = idx == chunks.size();

                    // The timeout is counted from when waiting started, not from the first
                    // request. When it runs out, the result is false, even if some parts finished.
                    if (nowMillis() - downloadStart > AppSettings.segmentTimeoutMs) {
                        if (AppSettings.logEnabled) {
                        }
                        result = false;
                        break;
                    }
                    boolean active = settings.active;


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
                                // 500. totalBytes holds the length of the last segment that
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
                        if (verifiedCount == chunks.size()) {
                            result = true;
                            break;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (Exception e3) {
                        }
                    }
                }
            } catch (Exception e4) {
                result = false;
            } finally {
                // This runs on success, failure and cancellation alike. It always cancels the
                // tasks and closes the files, so no handle outlives the call.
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


    // =========================================================================
    // DOWNLOAD CHUNK
    // =========================================================================

    class DownloadChunk {
        /**
         * One byte range of a segment file. The wait loop in downloadChunks reads done and failed,
         * and every part of a segment shares the segment's file path.
         */
        boolean done;
        RandomAccessFile file;
        boolean failed;
        String fileName;
        long length;
        long offset;
        SegmentDownloadTask task;
        String url;
        HttpsURLConnection connection = null;

        public DownloadChunk(String url, String fullPath, String fileName, long offset, long length, SegmentDownloadTask task, HttpsURLConnection connection) {
            this.url = url;
            this.fileName = fileName;
            this.offset = offset;
            this.length = length;
            this.task = task;
            this.done = false;
            this.failed = false;
            // A null connection leaves the field at null.
            if (connection != null)
                this.connection = connection;

        }

        public String getFileName() {
            return this.fileName;
        }

        public String getFullPath() {
            return PlayActivityMy.baseDir + this.fileName;
        }

        public void markDone() {
            this.done = true;
        }
    }
}
