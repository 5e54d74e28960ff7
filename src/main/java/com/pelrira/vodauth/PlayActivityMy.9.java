package com.pelrira.vodauth;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.pelrira.iptvauth.MyApplicationMain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import dialogs.ControlDialog;
import dialogs.MenuDialog;
import dialogs.PlayerListener;
import media.ChapterMap;
import widgets.AdController;
import n0.ProgressDialog;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PlayActivityMy extends Activity
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback,
        PlayerControls.PlaybackCallback {

    static String baseDir = AppPaths.cacheDir;

    // =========================================================================
    // BASE CONTROLS
    // =========================================================================
    ProgressDialog loadingDialog;

    PlayerControls controller;
    ControlDialog controller2;
    public AdController adController;
    public PlayerListener playerController;
    public MenuDialog menuDialog;

    SurfaceView surfaceView;

    // =========================================================================
    // VIDEO PARAMETERS
    // =========================================================================
    String mediaId;

    LinearLayout controlsLayout;

    ChapterMap chapterMap;

    public AppSettings settings;

    MediaPlayer mediaPlayer;

    TextView debugLabel;
    TextView debugLabel1;

    TextView bufferStats;

    TextView debugLabel4;

    // =========================================================================
    // VARIOUS STATE
    // =========================================================================
    String defaultText = "";

    boolean started;

    String sourceUrl;                  // HLS playlist URL
    public int audioTrackIndex;
    public int bufferedCount;

    int counter;

    // =========================================================================
    // HLS SEGMENT LIST
    // =========================================================================
    ArrayList<MediaSegment> segments;
    String playlistText; // full index.m3u8 content

    // =========================================================================
    // DOWNLOAD / PREFETCH EXECUTORS
    // =========================================================================
    int currentSegmentIndex;
    PrefetchTask subtitleTask;
    ThreadPoolExecutor downloadExecutor;

    private Handler uiHandler;
    private Handler timerHandler;

    Handler delayHandler;
    Runnable jumpRunnable;
    Runnable clearSnapshotsTask;

    private OkHttpClient streamClient;
    private OkHttpClient cronetClient;
    OkHttpClient activeClient;

    ArrayList<DownloadChunk> chunks;

    Boolean isLive;


    // ─────────────────────────────────────────────────────────────────────
    // writePlaylist() — writes the local index.m3u8 in baseDir.
    //
    // Copies the header lines of playlistText, then lists the segments that
    // already have a .done flag, starting at the current segment index.
    // Modes 0 and 1 stop after AppSettings.playlistSegmentLimit segments.
    // The file is only written when at least one segment was listed.
    // ─────────────────────────────────────────────────────────────────────
    void writePlaylist(int sensor) {
        String split[];
        int qt_sgs = 0;
        String content;
        boolean gravar = false;
        synchronized (playlistText) {

            try {
                gravar = false;
                split = this.playlistText.split("\n");
                content = "";
                qt_sgs = 0;

                if (split != null) {
                    for (int i = 0; i <= split.length - 1; i++) {
                        String line = split[i].trim();

                        if (line.startsWith("#EXTINF:")) {
                            // skips the segment line that follows the #EXTINF tag
                            i++;
                        } else {

                            if (line.startsWith("#EXT-X-TARGETDURATION")) {
                                try {
                                    content = content + String.format("#EXT-X-TARGETDURATION:%d", Integer.valueOf((int) ((double) (Integer.parseInt(line.replace("#EXT-X-TARGETDURATION:", "").replace(",", "")) / 1))));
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
                    int currentSegment = getSegmentIndexAtPosition();
                    content = content + "#EXT-X-MEDIA-SEQUENCE:" + currentSegment + "\n";

                    // Adds the downloaded segments from the current index on
                    qt_sgs = 0;
                    gravar = false;
                    while (currentSegment < segments.size()
                            && new File(baseDir + segments.get(currentSegment).name + ".done").exists()) {
                        try {
                            String str3 = segments.get(currentSegment).filePath.replace("#EXTINF:", "").replace(",", "");
                            double finf = (double) (Double.parseDouble(str3) / 1);
                            if (finf < 1) {
                                finf = Double.parseDouble(str3);
                            }
                            content = content + String.format(Locale.US, "#EXTINF:%.6f,", finf);
                        } catch (Exception e) {
                            content = content + "#EXTINF:" + 5 + ".000000,";
                        }
                        content = content + "\n";
                        content = content + segments.get(currentSegment).name;
                        content = content + "\n";

                        qt_sgs++;

                        if ((sensor == 0 || sensor == 1) && qt_sgs >= AppSettings.playlistSegmentLimit) {
                            gravar = true;
                            break;
                        }

                        currentSegment++;
                        gravar = true;
                    }
                }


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

            // Waits until playback is running (or, in mode 3, the stream is live),
            // then about 20 more seconds.
            try {
                do {
                    if (isCancelled()) break;
                    Thread.sleep(samplingInterval);
                } while ((AppSettings.playerMode == 3 || !isPlaying()) && (AppSettings.playerMode != 3 || !isLive)
                        || ++attempts <= maxAttempts);
            } catch (Exception eee) {
            }

            if (isCancelled()) return null;

            String path = sourceUrl.replace("/hls2/", "/snapshot/");
            String baseUrl = path.substring(0, path.indexOf("/index"));
            String snapUrl = baseUrl + "/snap.tar.gz";
            Response response = null;
            try {
                String encCredentials = Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), 2);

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

                    if (contentLength < 20971520) {
                        int bufLen = 512000;
                        byte[] buffer = new byte[bufLen];

                        InputStream in = response.body().byteStream();
                        OutputStream out = new BufferedOutputStream(
                                new FileOutputStream(AppPaths.cacheDir + "/snap.tar.gz"));
                        int downloaded = 0;
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                            downloaded += bytesRead;
                            if (downloaded >= contentLength || isCancelled()) break;
                        }

                        in.close();
                        out.close();
                        if (!isCancelled()) {
                            File tarGzFile = new File(AppPaths.cacheDir + "/snap.tar.gz");
                            File destDir = new File(AppPaths.cacheDir);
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
    // DOWNLOAD CHUNK
    // =========================================================================
    class DownloadChunk {
        String url;            // base URL of the segment, defaults to sourceUrl
        RandomAccessFile file;
        String fileName;       // segment file name
        long offset;           // seek offset in output file
        long length;           // 0 = unknown, >0 = byte range length for partial download
        SegmentDownloadTask task;    // reference to the running AsyncTask
        boolean done;          // set once the chunk has been written
        boolean failed;        // set after a connect/read timeout
        HttpsURLConnection connection = null;    // the HTTPS connection of this chunk

        public DownloadChunk(String url, String fileName, String localPath,
                             long offset, long length,
                             SegmentDownloadTask task, HttpsURLConnection existingConnection) {
            this.url = url;
            this.fileName = localPath;
            this.offset = offset;
            this.length = length;
            this.task = task;
            this.done = false;
            this.failed = false;
            if (existingConnection != null) {
                this.connection = existingConnection;
            }
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getFullPath() {
            return baseDir + this.fileName;
        }

        public void markDone() {
            this.done = true;
        }
    }

    // =========================================================================
    // SEGMENT DOWNLOAD TASK
    // AsyncTask that downloads one segment (or byte-range chunk) into an
    // in-memory ByteArrayOutputStream, then writes it to the RandomAccessFile
    // at the correct offset (supports parallel byte-range downloads).
    // Uses either an HttpsURLConnection or OkHttp, depending on
    // AppSettings.useOkHttp.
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
                index = Integer.parseInt(indexStr[0]);

                fileToDownload = chunks.get(index).getFileName();
                if (chunks.get(index).url == null) {
                    chunks.get(index).url = sourceUrl;
                }
                url = resolveBaseUrl(chunks.get(index).url) + fileToDownload;
                dloffset = chunks.get(index).offset;
                dlength = chunks.get(index).length;
                fileWriter = chunks.get(index).file;

                if (!AppSettings.useOkHttp) {
                    try {
                        String encCredentials = Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), 2);
                        URL urlParsed = new URL(url);

                        if (chunks.get(index).connection == null) {
                            if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.proxyConnected) {
                                Proxy addrPort_proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", MyApplicationMain.socksPort));
                                chunks.get(index).connection = (HttpsURLConnection) urlParsed.openConnection(addrPort_proxy);
                            } else {
                                chunks.get(index).connection = (HttpsURLConnection) urlParsed.openConnection();
                            }

                            chunks.get(index).connection.setRequestProperty("Authorization", "Basic " + encCredentials);
                            chunks.get(index).connection.setRequestProperty("User-Agent", MyApplicationMain.buildClientInfo());
                            chunks.get(index).connection.setRequestProperty("X-ID", settings.getDeviceId());
                            chunks.get(index).connection.setRequestProperty("X-R", settings.region);
                            chunks.get(index).connection.setRequestProperty("X-IMEI", MyApplicationMain.imei);
                        }

                        chunks.get(index).connection.setConnectTimeout(AppSettings.connectTimeout);
                        chunks.get(index).connection.setReadTimeout(AppSettings.readTimeout);
                        chunks.get(index).connection.setSSLSocketFactory(AppSettings.getSslContext(url).getSocketFactory());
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

                        if ((dlength == 0 && responseCode == 200) || (dlength != 0 && responseCode == 206)) {
                            chunks.get(index).connection.getContentLength();
                            int len_blocosBuffer = (int) dlength;
                            byte[] data = new byte[len_blocosBuffer];

                            if (url.endsWith(".gz")) {
                                GZIPInputStream gzipInputStream = new GZIPInputStream(chunks.get(index).connection.getInputStream());
                                while (gzipInputStream.read(data) > 0) {
                                }
                                gzipInputStream.close();
                            } else if (!url.endsWith(".lzma")) {
                                InputStream in = new BufferedInputStream(chunks.get(index).connection.getInputStream(), 65536);
                                ByteArrayOutputStream outBuf = new ByteArrayOutputStream();

                                try {
                                    nowMillis();

                                    int totalBytesRead = 0;
                                    int bytesRead;
                                    // Stops once the expected byte range has been read
                                    while ((bytesRead = in.read(data, 0, len_blocosBuffer)) != -1 && !isCancelled()) {
                                        outBuf.write(data, 0, bytesRead);
                                        totalBytesRead += bytesRead;
                                        if (totalBytesRead >= dlength)
                                            break;
                                    }

                                    in.close();

                                    nowMillis();

                                    if (!isCancelled()) {
                                        if (dlength != 0) {
                                            synchronized (fileWriter) {
                                                fileWriter.seek(dloffset);
                                                fileWriter.write(outBuf.toByteArray(), 0, outBuf.size());
                                                fileWriter.getFD().sync();
                                                chunks.get(index).markDone();
                                                settings.bytesDownloaded = settings.bytesDownloaded + (long) outBuf.size();
                                            }
                                        } else {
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
                String encCredentials = Base64.encodeToString(settings.getCredentials().getBytes("UTF-8"), 2);
                if (isCancelled()) {
                    return null;
                }

                // Switches to the alternate host of this server, when one is known
                String m_url;
                String new_d;
                String requestUrl;
                boolean useAltHost;
                if (MyApplicationMain.altHostsEnabled && !(m_url = settings.getHostKey(url)).equals("")
                        && (new_d = MyApplicationMain.altHosts.get(m_url)) != null) {
                    requestUrl = url.replace(m_url + MyApplicationMain.hostSuffix, new_d + MyApplicationMain.altHostSuffix);
                    useAltHost = true;
                } else {
                    requestUrl = url;
                    useAltHost = false;
                }
                MyApplicationMain.usingAltHost = useAltHost;

                Request request = new Request.Builder()
                        .url(requestUrl)
                        .addHeader("User-Agent", AppSettings.getUserAgent())
                        .addHeader("Authorization", "Basic " + encCredentials)
                        .addHeader("X-ID", settings.getDeviceId())
                        .addHeader("X-R", settings.region)
                        .addHeader("X-IMEI", MyApplicationMain.imei)
                        .addHeader("Range", "bytes=" + (dloffset) + "-" + ((dloffset + dlength) - 1))
                        .build();

                ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
                Response response = null;
                InputStream inputStream = null;
                try {
                    if (MyApplicationMain.isProxyEnabled() && MyApplicationMain.proxyConnected == true) {
                        response = cronetClient.newCall(request).execute();
                    } else if (MyApplicationMain.altHostsEnabled && useAltHost) {
                        response = activeClient.newCall(request).execute();
                    } else {
                        response = streamClient.newCall(request).execute();
                    }

                    int responseCode = response.code();

                    if (response.isSuccessful()) {
                        if (response.protocol() == Protocol.QUIC) {
                            MyApplicationMain.usingQuic = true;
                        } else {
                            MyApplicationMain.usingQuic = false;
                        }
                    }

                    if (responseCode == 404) {
                        if (!isCancelled()) {
                            settings.reportNotFound(url);
                        }
                    } else if (response.isSuccessful()) {
                        inputStream = response.body().byteStream();
                        int contentLength = (int) dlength;
                        byte[] data = new byte[contentLength];

                        nowMillis();
                        int totalBytesRead = 0;
                        int bytesRead;
                        // Reads exactly the requested byte range
                        do {
                            bytesRead = inputStream.read(data, 0, contentLength);
                            if (bytesRead == -1 || isCancelled()) break;

                            outBuf.write(data, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            contentLength -= bytesRead;
                        } while (totalBytesRead < dlength);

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
                                && MyApplicationMain.altHostsEnabled) {
                            MyApplicationMain.altHostsEnabled = false;
                        }
                    } else if (!isCancelled() && (e2.getMessage().contains("timeout")
                            || e2.getMessage().contains("failed to connect to"))) {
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
    class ManifestFetchTask extends AsyncTask<String, Void, String> {

        String story;

        @Override
        protected String doInBackground(String... strings) {
            String userLang = "por";
            String mid = mediaId;

            try {
                String lang = AppSettings.prefs.getString("subtitle_lang", "por");
                if (!lang.equals("")) {
                    userLang = lang;
                }
                String uri = AppSettings.serverUrl + "/vod/files/" + mid + "/story." + userLang + ".txt";

                URL url = new URL(uri);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(conn.getInputStream());

                    byte[] bArr = new byte[524288];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int r2;
                    while ((r2 = bufferedInputStream.read(bArr)) != -1) {
                        out.write(bArr, 0, r2);
                    }
                    bufferedInputStream.close();
                    this.story = out.toString();
                }
                conn.disconnect();

            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String str) {

            super.onPostExecute(str);
            if (AppSettings.playerMode == 1) {
                if (PlayActivityMy.this.controller != null) {
                    PlayActivityMy.this.controller.setStory(this.story);
                }
            } else if (AppSettings.playerMode == 3) {
                PlayActivityMy.this.controller2.setStory(this.story);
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
}
