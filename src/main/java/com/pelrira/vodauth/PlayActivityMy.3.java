package com.pelrira.vodauth;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Pair;
import android.view.SurfaceHolder;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.pelrira.iptvauth.MyApplicationMain;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

public class PlayActivityMy extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerControls.PlaybackCallback {
    /**
     * Shared by the path checks and DownloadChunk.getFullPath, so all segment files and markers
     * live under it.
     */
    static String baseDir = StoragePaths.cacheDir;
    private ThreadPoolExecutor auxExecutor;
    private ThreadPoolExecutor cleanupExecutor;
    ThreadPoolExecutor downloadExecutor2;
    public ExoPlayer exoPlayer;
    String lastError;
    public ArrayList<Object> cachedItems;
    private Handler uiHandler;
    private Handler timerHandler;
    long durationMs;
    long createdAt;
    private Integer cachedInt;
    private Integer cachedBandwidth;
    long resumePosition;
    Runnable jumpRunnable;
    int debugKeyStep;
    ArrayList<MediaSegment> segments;
    ArrayList<DownloadChunk> chunks;
    ManifestFetchTask manifestTask;
    CacheFetchTask cacheTask;
    public AppSettings settings;
    String sourceUrl;

    /**
     * Fetches segments from cachedInt through cachedBandwidth inclusive. It stops after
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
            // call. Only the last segment's size is divided by that time.
            long pStart = nowMillis();

            // Limit the number of segments fetched to 'currentSegment' if it's smaller
            if (segmentCount > currentSegment) {
                segmentCount = currentSegment;
            }

            int fetchedCount = 0;
            // Size of the last segment handled, used for the bandwidth estimate
            long lastFileSize = 0;

            segmentLoop:
            for (int i = this.cachedInt.intValue(); i < this.segments.size() && fetchedCount < segmentCount && i <= this.cachedBandwidth.intValue(); i++) {
                // Stop if the task was cancelled
                if (task.isCancelled()) {
                    break;
                }
                String name = segments.get(i).getName();
                String url = resolveBaseUrl(this.sourceUrl) + name;
                String filePath = this.segments.get(i).getFullPath();
                long fileSize = this.segments.get(i).length;
                String idxPath = baseDir + this.segments.get(i).getName() + ".idx";

                // Segment files must stay inside the cache directory
                if (!isInsideBaseDir(filePath) || !isInsideBaseDir(baseDir + name) || !isInsideBaseDir(idxPath)) {
                    continue;
                }

                // Skip segments that have an .idx file or are already cached
                if (!new File(idxPath).exists() && !isCached(filePath) &&
                        (prefetchMode || AppSettings.blockMap.shouldFetch(this.segments.get(i).getFullPath(), i))) {

                    int blockSize = AppSettings.blockMap.getBlockSize(this.segments.get(i).getFullPath());
                    boolean[] blockFlags = AppSettings.blockMap.getBlockFlags(this.segments.get(i).getFullPath());
                    long segmentLength = this.segments.get(i).length;
                    long blockSizeLong = blockSize;
                    // Block count is ceil(length / blockSize). Example: 10,500,000 bytes in
                    // 1,048,576-byte blocks gives 11. A missing or too-short flag array sets it to
                    // 0, which sends the segment down the whole-file path.
                    int blockCount = (int) (segmentLength / blockSizeLong);
                    if (this.segments.get(i).length % blockSizeLong != 0) {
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
                            // Flag 2 is NO_WRAP, so the header value has no trailing newline.
                            String credentials = Base64.encodeToString(this.settings.getCredentials().getBytes("UTF-8"), 2);
                            URL url2 = new URL(url);

                            // Use the local SOCKS proxy when it is enabled
                            if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.unusedFlagJ) {
                                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", MyApplicationMain.proxyPort));
                                connection = (HttpsURLConnection) url2.openConnection(proxy);
                            } else {
                                connection = (HttpsURLConnection) url2.openConnection();
                            }
                            connection.setConnectTimeout(AppSettings.connectTimeout);
                            connection.setReadTimeout(AppSettings.readTimeout);
                            connection.setSSLSocketFactory(AppSettings.getSslContext(url).getSocketFactory());
                            connection.setHostnameVerifier(AppSettings.hostnameVerifier);
                            connection.setRequestProperty("Authorization", "Basic " + credentials);
                            connection.setRequestProperty("User-Agent", AppSettings.getUserAgent());
                            connection.setRequestProperty("X-ID", this.settings.getDeviceId());
                            connection.setRequestProperty("X-R", this.settings.requestTag);
                            connection.setRequestProperty("X-IMEI", MyApplicationMain.lastMessage);
                            // Checked before getResponseCode, which opens the connection. This
                            // break leaves the whole segment loop.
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
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception e) {
                                // A disconnect failure drops this segment and moves to the next
                                // one.
                                continue;
                            }
                        }
                    }

                    if (fileSize != 0) {
                        lastFileSize = fileSize;
                        if (blockFlags != null && blockCount != 0) {
                            // Download missing blocks; copy present blocks from the .sub file
                            try {
                                // Longest run of missing blocks joined into one request. Example:
                                // a 20 MiB file gives chunkSize 4 MiB; with 1 MiB blocks that is
                                // up to 4 blocks per chunk. If blockSize exceeds chunkSize the
                                // result is 0 and each run stays one block.
                                long maxRun = chunkSize(fileSize) / blockSizeLong;
                                int block = 0;
                                while (block < blockCount) {
                                    if (task.isCancelled()) {
                                        break;
                                    }
                                    if (!blockFlags[block]) {
                                        // Join following missing blocks into one chunk
                                        int run = 1;
                                        for (int k = 1; k < maxRun; k++) {
                                            int next = block + k;
                                            if (next >= blockCount || blockFlags[next]) {
                                                break;
                                            }
                                            run++;
                                        }
                                        long offset = blockSize * block;
                                        long length = blockSize * run;
                                        // clamp if go beyond file size
                                        if (offset + length > fileSize) {
                                            length = fileSize - offset;
                                        }
                                        AppSettings.blockFetchCount += run;
                                        final String str = this.sourceUrl;
                                        SegmentDownloadTask downloadTask = new SegmentDownloadTask();
                                        // Each chunk opens its own handle and pre-sizes the file
                                        // to fileSize, so chunks can write at their own offsets in
                                        // any order. The handles are closed in the finally block
                                        // below.
                                        final DownloadChunk dlChunk = new DownloadChunk(str, filePath, name, offset, length, downloadTask, null);
                                        dlChunk.file = new RandomAccessFile(filePath, "rw");
                                        dlChunk.file.setLength(fileSize);

                                        this.chunks.add(dlChunk);

                                        // The argument is the index of the chunk just added, so
                                        // the add must come first.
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
                                        if (new File(filePath + ".sub").exists()) {
                                            byteArrayOutputStream = new ByteArrayOutputStream();
                                            targetFile = new RandomAccessFile(filePath, "rw");
                                            targetFile.setLength(fileSize);
                                            subStream = new FileInputStream(new File(filePath + ".sub"));
                                            byte[] readBuffer = new byte[blockSize];
                                            long blockOffset = block * blockSize;
                                            subStream.skip(blockOffset);
                                            int total = 0;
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
                                        // A close failure drops the rest of this segment. Chunks
                                        // already queued for it stay in the list.
                                        continue segmentLoop;
                                    }
                                    if (failure != null) {
                                        // Only non-Exception throwables reach here. They are
                                        // rethrown after the streams are closed.
                                        throw failure;
                                    }
                                    block++;
                                }

                                // Nothing to download: mark the segment as done
                                if (this.chunks.size() == 0) {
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
                                // Chunk length is ceil(fileSize / maxChunks), at least 1 MiB, then
                                // the parts are rebalanced. Example: 2,500,000 bytes with
                                // maxChunks 4 gives 625,000, raised to 1,048,576. That makes count
                                // 3 and parts of 833,333, 833,333 and 833,334. A maxChunks of 0
                                // throws, and the catch below skips the segment.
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
                                        // The last part takes the remainder of the integer
                                        // division.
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
                                    // This break ends the whole segment loop, not just this
                                    // segment.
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
                long loopStart = nowMillis();

                while (true) {
                    // Abort if task canceled
                    if (task.isCancelled()) {
                        break;
                    }

                    // Check each chunk
                    int idx = 0;
                    // Scans in order and stops at the first chunk that is not done. Only one
                    // failed chunk is restarted per pass, under the same index. loopStart is not
                    // reset, so restarts count against the timeout.
                    while (idx < this.chunks.size() && !task.isCancelled()) {
                        // If the chunk has failed, cancel & restart
                        if (this.chunks.get(idx).failed) {
                            String restartUrl = this.sourceUrl;
                            this.chunks.get(idx).task.cancel(true);
                            this.downloadExecutor2.purge();
                            this.chunks.get(idx).task = null;
                            SegmentDownloadTask task2 = new SegmentDownloadTask();
                            this.chunks.get(idx).task = task2;
                            this.chunks.get(idx).url = restartUrl;
                            this.chunks.get(idx).failed = false;
                            this.chunks.get(idx).done = false;
                            task2.executeOnExecutor(this.downloadExecutor2, idx + "");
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

                    // Chunks of the same segment share one path, so they share one .done marker.
                    // segmentDoneCount rises once per successful call.
                    if (idx == this.chunks.size()) {
                        // all chunks are done => create their .done marker files
                        for (int chunkIdx = 0; chunkIdx < this.chunks.size(); chunkIdx++) {
                            String chunkPath = this.chunks.get(chunkIdx).getFullPath();
                            File file2 = new File(chunkPath + ".done");
                            if (!file2.exists()) {
                                file2.createNewFile();
                            }
                        }
                        AppSettings.segmentDoneCount++;
                        // Compute bandwidth
                        long endT = nowMillis();
                        if (lastFileSize != 0) {
                            long elapsed = endT - pStart;
                            if (elapsed != 0) {
                                // Bytes per millisecond. Example: 6,000,000 bytes over 3000 ms
                                // gives 2000.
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
                        // Second way to finish: every chunk's file already has a .done marker,
                        // even if some done flags are still false. Otherwise poll again after 500
                        // ms.
                        for (iDone = 0; iDone < this.chunks.size(); iDone++) {
                            String chunkPath = this.chunks.get(iDone).getFullPath();
                            if (!new File(chunkPath + ".done").exists()) break;
                        }
                        if (iDone != this.chunks.size()) {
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
                int i14 = 0;
                while (i14 < this.chunks.size()) {
                    this.chunks.get(i14).task.cancel(true);
                    try {
                        this.chunks.get(i14).file.close();
                    } catch (Exception ignored) {
                    }
                    this.chunks.get(i14).task = null;
                    this.chunks.get(i14).file = null;
                    i14++;
                }
                this.downloadExecutor2.purge();
            }
            return result;
        } catch (Throwable undeclared) {
            // Passes any throwable through without declaring it.
            throw sneakyRethrow(undeclared);
        }
    }



    /**
     * Holds one byte range of a segment file. The download task sets done or failed, and
     * fetchSegments polls both. getFullPath is built from baseDir and fileName.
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
        public DownloadChunk(String url, String path, String fileName, long offset, long length, SegmentDownloadTask segmentDownloadTask, final HttpsURLConnection hsl) {
            this.url = url;
            this.fileName = fileName;
            this.offset = offset;
            this.length = length;
            this.task = segmentDownloadTask;
            this.done = false;
            this.failed = false;
            if (hsl != null) {
                this.connection = hsl;
            }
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

    int getAspectRatio() {
        try {
            Runtime.getRuntime().exec("/system/bin/hidisp getaspectratio").wait(3000L);
            // Falls back to 2 when the command or the parse fails. 2 is also the property default.
            return Integer.parseInt(SystemProps.get("sys.getaspectratio", "2"));
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * baseDir + "x" then the parent resolves the directory whether or not baseDir ends in a
     * separator. Canonical paths resolve ".." and links. The trailing separator in the prefix
     * keeps a sibling such as "cache2" from matching "cache". Any IOException counts as outside.
     */
    private static boolean isInsideBaseDir(String path) {
        try {
            File base = new File(baseDir + "x").getCanonicalFile().getParentFile();
            if (base == null) {
                return false;
            }
            String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Request size in whole MiB, about a fifth of the file, kept between 2 and 5 MiB. The division
     * to MiB truncates first. Example: 20 MiB gives 4 MiB; 3 MiB gives 2 MiB; 40 MiB gives 5 MiB.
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

    public long getPositionMs() {
        long j = 0;
        // State 1 is STATE_IDLE. No player or an idle player reports 0.
        if (this.exoPlayer == null || this.exoPlayer.getPlaybackState() == 1) {
            return j;
        }

        long durationMs;
        Timeline timeline = this.exoPlayer.getCurrentTimeline();

        if (timeline == null || timeline.isEmpty()) {
            durationMs = 0;
        } else {
            Timeline.Period period = timeline.getPeriod(0, new Timeline.Period());
            Timeline.Window window = timeline.getWindow(period.windowIndex, new Timeline.Window());
            long position = this.exoPlayer.getCurrentPosition();
            long positionUs = C.msToUs(position);
            // Turns the window position into a position within the period. durationMs here holds
            // that position, not a duration.
            Pair pair = timeline.getPeriodPosition(window, period, period.windowIndex, positionUs);
            if (pair != null) {
                durationMs = C.usToMs((Long) pair.second);
            } else {
                durationMs = 0;
            }
        }
        return durationMs;
    }

    public Long getBufferedPosition() {
        return 0L;
    }

    /**
     * Sum of durations, in seconds, of segments before endIdx, returned in whole milliseconds.
     * Example: 6.0, 6.0 and 4.5 give 16500. An endIdx past the list size throws.
     */
    int getDurationMs(int endIdx) {
        double sum = 0;
        for (long j = 0; j < endIdx; j++) {
            sum += segments.get((int) j).duration;
        }
        return (int) (sum * 1000);
    }

    /**
     * Cancels the running task and purges cancelled work from the executor before queuing the new
     * task.
     */
    public void restartTask() {
        if (manifestTask != null) {
            manifestTask.cancel(true);
        }
        cleanupExecutor.purge();
        manifestTask = new ManifestFetchTask();
        manifestTask.executeOnExecutor(cleanupExecutor, new String[0]);
    }

}
