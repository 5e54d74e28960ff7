package com.pelrira.vodauth;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.Assertions;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.vodauth.widget.SubtitleTextView;
import dialogs.ControlDialog;
import dialogs.PlayerListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import subtitles.SubtitleCue;
import n0.ProgressDialog;

/**
 * Plays a segmented playlist through MediaPlayer when playerType is 1 or ExoPlayer when it is 3,
 * reporting positions in milliseconds across the whole list of segments.
 */
public class PlayActivityMy extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerControls.PlaybackCallback
{

    ThreadPoolExecutor downloadExecutor;
    public PlayerListener playerController;
    public ExoPlayer exoPlayer;
    DefaultTrackSelector trackSelector;
    ManifestFetchTask manifestTask;
    Handler mHandler;
    SubtitleTextView subtitleView;
    public AppSettings settings;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    PlayerControls controller;
    ControlDialog controller2;
    LinearLayout linearlayoutControlKeys;
    LinearLayout forwardLayout;
    TextView fastForwardTimeView;
    ProgressDialog progressDialog;
    TextView rewindHintText;
    DownloadTask pendingTask;
    String mediaDescription;
    int videoWidth;
    int videoHeight;
    String mediaId;
    String mediaTitle;
    public int audioTrackIndex;
    ArrayList<MediaSegment> segments;
    String playlistText;
    public ArrayList<Object> cachedItems;
    long durationMs;
    long createdAt;
    private Handler handlerTimer;
    long resumePosition;
    Handler mHandler2;
    Runnable jumpRunnable;
    private Integer selectedQuality;
    private Integer currentIndex;
    private OkHttpClient streamClient;
    private OkHttpClient cronetClient;
    OkHttpClient activeClient;
    int seekTargetMs;
    int totalDurationMs;
    Runnable playbackRunnable;

    /**
     * One playlist entry. The name identifies the segment when a refreshed playlist is merged in,
     * and state 0 means pending.
     */
    class MediaSegment {
        String name;
        double duration;
        long startMs;
        String url;
        int state; // 0 = pending
        String filePath;

        public MediaSegment(String name, double offsetSeconds, double duration, long startMs, String filePath, String url) {
            this.name = name;
            this.duration = duration;
            this.startMs = startMs;
            this.url = url;
            this.state = 0;
            nowMillis();
            this.filePath = filePath;
        }

        public double getDuration2() {
            return duration;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Name is appended with no separator, so baseDir must end with its own separator.
         */
        public String  getFullPath() {
            return PlayActivityMy.baseDir + name;
        }

        public boolean isPending() {
            return this.state == 0;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Turns an index playlist URL into its directory, e.g. ".../movie/index2.m3u8" becomes
     * ".../movie/". Only index.m3u8 and index0 to index4 are recognised; other names pass through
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
     * Maps a target in milliseconds to a segment index. With durations 10, 10, 10 and progress
     * 15000, the loop stops at i = 1 because 20000 >= 15000. A target past the end leaves i equal
     * to segments.size(), and 0 gives 0.
     */
    @Override
    public void seekTo(int progress) {
        int i = 0;
        // Errors from stopping are swallowed so the seek still goes ahead.
        try {
            if (AppSettings.playerType == 1) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else if (AppSettings.playerType == 3) {
                mHandler.removeCallbacks(playbackRunnable);
                exoPlayer.stop();
                findViewById(com.pelrira.iptvauth.R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        // purge drops the cancelled task if it is still waiting in the executor queue, so it never
        // runs after the jump.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            downloadExecutor.purge();
            pendingTask = null;
        }
        resumePosition = progress;
        double elapsed = 0;
        for (; i < segments.size(); i++) {
            elapsed += segments.get(i).duration;
            if ((long) (1000.0 * elapsed) >= resumePosition)
                break;
        }
        selectedQuality = i;
        currentIndex = i;
        // For ExoPlayer the pending position is the offset of the chosen segment, which
        // getCurrentPosition reports until playback is running again.
        if (AppSettings.playerType == 3) {
            settings.pendingPosition = getDurationMs(selectedQuality);
        }
        // Removing the earlier post first means several seeks within 500 ms run only the last
        // jump.
        mHandler2.removeCallbacks(jumpRunnable);
        mHandler2.postDelayed(jumpRunnable, 500L);
    }

    @Override
    public void toggleFullScreen() {
    }

    /**
     * A segment counts as finished only when a sibling file with ".done" appended exists. The
     * segment file itself is not checked.
     */
    boolean isSegmentDone(String path) {
        File doneMarker = new File(path + ".done");
        new File(path);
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
            int pathStart = url.indexOf(MyApplicationMain.pathPrefix);
            // The path prefix must follow a host. If it is missing (-1) or at index 0, no request
            // is made and 0 is returned.
            if (pathStart <= 0) return 0;
            // Only the host is kept. Every attempt is rebuilt as https whatever the original
            // scheme was.
            String originalHost = url.substring(0, pathStart).replace("https://", "").replace("http://", "");
            hosts.addAll(settings.fallbackHosts);
            // The original host is tried first, then the fallback hosts in their stored order.
            hosts.add(0, originalHost);
            boolean loaded = false;
            for (int hostIndex = 0; hostIndex < hosts.size() && !loaded && !task.isCancelled(); hostIndex++) {
                String playlistUrl = "https://" + hosts.get(hostIndex) + url.substring(pathStart);
                String requestUrl;
                boolean viaIp;
                String hostKey;
                String ip;
                // When IP routing is on and the host key maps to an address, "hostKey +
                // pathPrefix" is replaced with "ip + ipPathPrefix". usingIpRoute reflects the most
                // recent attempt.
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
                        .addHeader("X-ID", settings.getDeviceId()).addHeader("X-R", settings.regionCode).addHeader("X-IMEI", MyApplicationMain.imei).build();
                Response response = null;
                try {
                    // Cronet takes precedence when available and preferred. Otherwise IP-routed
                    // requests use activeClient and all others use streamClient.
                    if (MyApplicationMain.isCronetAvailable() && MyApplicationMain.preferCronet) {
                        response = cronetClient.newCall(request).execute();
                    } else if (MyApplicationMain.useIpRouting && viaIp) {
                        response = activeClient.newCall(request).execute();
                    } else {
                        response = streamClient.newCall(request).execute();
                    }
                    int code = response.code();
                    if (code == 200) {
                        // The QUIC flag is only updated on a 200 response.
                        if (response.protocol() == Protocol.QUIC) MyApplicationMain.quicActive = true;
                        else MyApplicationMain.quicActive = false;
                    }
                    // A 404 reports the https host URL, not the IP-rewritten one. Any unsuccessful
                    // code leaves loaded false, so the next host is tried.
                    if (code == 404) {
                        if (!task.isCancelled()) settings.reportFailedUrl(playlistUrl);
                    } else if (response.isSuccessful()) {
                        String newPlaylist = response.body().string();
                        settings.bytesDownloaded += response.body().contentLength();
                        response.body().close();
                        synchronized (playlistText) {
                            // Count the live segments that follow the last one of the previous playlist.
                            String lastOldSegment = null;
                            String[] oldLines = playlistText.split("\n");
                            // Stops above index 0, so the first line is never taken as the last
                            // old segment.
                            for (int i = oldLines.length - 1; i > 0; i--) {
                                if (oldLines[i].startsWith("live")) {
                                    lastOldSegment = oldLines[i].trim();
                                    break;
                                }
                            }
                            // Example: the old playlist ends with live_105 and the new lines are
                            // live_104, live_105, live_106, live_107. Only live_106 and live_107
                            // follow the match, so the count is 2.
                            String[] newLines = newPlaylist.split("\n");
                            boolean matched = false;
                            int liveCount = 0;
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
                            // With no old live line, or when the old last one has dropped out of
                            // the new playlist, every live line counts as new.
                            if (!matched) newSegmentCount = liveCount;
                            playlistText.equals(newPlaylist);
                            playlistText = newPlaylist;
                        }
                        if (!task.isCancelled()) {
                            // Existing segments are kept. A segment is appended only when its name
                            // is not already present, so repeated refreshes add no duplicates and
                            // order stays first-seen.
                            synchronized (segments) {
                                loadSubtitles();
                                String lines[] = newPlaylist.split("\n");
                                double offsetSeconds = 0;
                                for (int i = 0; i < lines.length && !task.isCancelled(); i++) {
                                    if (lines[i].startsWith("#EXTINF:")) {
                                        String extInf = lines[i];
                                        // "#EXTINF:9.6," gives 9.6. Any text after the comma makes
                                        // parseDouble throw, and that host attempt then ends in
                                        // the catch below without setting loaded.
                                        double durationSeconds = Double.parseDouble(extInf.replace("#EXTINF:", "").replace(",", ""));
                                        // The line after EXTINF is consumed as "name#startMs#url".
                                        // Lines with fewer than three fields are skipped and do
                                        // not advance the offset.
                                        String[] segmentDetails = lines[++i].split("#");
                                        if (segmentDetails.length >= 3) {
                                            int j = 0;
                                            while (j < segments.size() && !segments.get(j).getName().equals(segmentDetails[0].trim())) {
                                                j++;
                                            }
                                            if (j == segments.size())
                                                segments.add(new MediaSegment(segmentDetails[0].trim(), offsetSeconds, durationSeconds, Long.parseLong(segmentDetails[1].trim()), extInf, segmentDetails[2].trim()));
                                            offsetSeconds += durationSeconds;
                                        }
                                    }
                                }
                            }
                            loaded = true;
                        }
                    }
                } catch (Exception e) {
                    // Timeouts only move on to the next host.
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
                    // Runs on every path, including 404 and exceptions, so the connection is
                    // released before the next host.
                    if (response != null) response.close();
                }
            }
            hosts.clear();
            task.isCancelled();
        } catch (Exception e) {
        }
        // Stays 0 when no host succeeded or the task was cancelled.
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

    void onMediaPrepared(MediaPlayer player) {
        if (controller != null) {
            controller.setMediaInfo(mediaId, mediaTitle, mediaDescription);
        }
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        adjustVideoSize();
        // The cached items are cleared on every prepare.
        cachedItems.clear();
        try {
            int track = audioTrackIndex;
            // Index 0 keeps the default track. Higher values are shifted by one, e.g. 1 selects
            // track 2.
            if (track > 0) {
                track++;
                player.selectTrack(track);
            }
            player.start();
            onPlaybackStarted();
            if (progressDialog != null) {
                progressDialog.hide();
            }
            setAspectRatio(2);
        } catch (Exception e) {
            player.start();
            onPlaybackStarted();
            if (progressDialog != null) {
                progressDialog.hide();
            }
        }
    }

    /**
     * Adds the player's position within the current segment to the offset getDurationMs gives for
     * selectedQuality. While not playing, the seek target is reported unless it is negative. On
     * error the previous value is returned.
     */
    @Override
    public int getCurrentPosition() {
        synchronized (selectedQuality) {
            try {
                long offsetMs = getDurationMs(selectedQuality);
                if (AppSettings.playerType == 1) {
                    if (mediaPlayer.isPlaying()) {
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

    @Override
    public int getDuration() {
        double totalSeconds = 0;
        try {
            for (int i = 0; i < segments.size(); i++) {
                totalSeconds += segments.get(i).duration;
            }
            totalDurationMs = (int) totalSeconds * 1000;
        } catch (Exception e) {
        }
        // On error the last computed total is returned.
        return totalDurationMs;
    }

    /**
     * A null cue hides the view (4 is INVISIBLE, 0 is VISIBLE).
     */
    public void showSubtitle(SubtitleCue subtitle) {
        if (subtitle == null) {
            subtitleView.setVisibility(4);
            return;
        }
        // Keep line breaks through the HTML-to-text pass.
        String text = subtitle.text.replace("<br />", "$$$NEWLINE$$$");
        // text() drops all tags and collapses whitespace, which is why the breaks are swapped out
        // first. fromHtml then renders the restored breaks.
        Document m = Jsoup.parse(text);
        text = m.text();
        text = text.replace("$$$NEWLINE$$$", "<br />");

        subtitleView.setText(Html.fromHtml(text));
        subtitleView.setVisibility(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
        // Raises the subtitle 20 px above the visible controls so they do not cover it.
        if (AppSettings.playerType == 1) {
            if (controller.isShowing()) {
                params.bottomMargin = controller.getHeight() + 20;
            } else params.bottomMargin = 0;
        } else if (AppSettings.playerType == 3) {
            if (controller2.isShowing()) {
                params.bottomMargin = controller2.findViewById(com.pelrira.iptvauth.R.id.layoutRoot).getHeight() + 20;
            } else params.bottomMargin = 0;
        }
        subtitleView.setLayoutParams(params);
    }

    void setAspectRatio(int mode) {
        try {
            // Runs an external display command. Any failure is ignored.
            Runtime.getRuntime().exec("/system/bin/hidisp setaspectratio " + mode).wait(3000L);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            if (AppSettings.playerType == 1) {
                return mediaPlayer.isPlaying();
            } else if (AppSettings.playerType == 3) {
                // ExoPlayer counts as playing while buffering or ready, whether or not playback is
                // paused.
                if (exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING || exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY)
                    return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A negative or out-of-range group index is ignored.
     */
    public void selectAudioTrack(int groupIndex, int trackIndex) {
        if (groupIndex < 0) {
            return;    // Group doesn't exist.
        }
        MappingTrackSelector.MappedTrackInfo trackInfo = Assertions.checkNotNull(this.trackSelector.getCurrentMappedTrackInfo());
        TrackGroupArray audioTrackGroups = trackInfo == null ? null : trackInfo.getTrackGroups(C.TRACK_TYPE_AUDIO);
        if (audioTrackGroups == null || audioTrackGroups.length == 0 || groupIndex >= audioTrackGroups.length) {
            return;
        }
        // Build the new track selection override.
        DefaultTrackSelector.ParametersBuilder builder = this.trackSelector.getParameters().buildUpon();
        // The override replaces earlier ones and re-enables every audio renderer that has that
        // group index.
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
}
