package n0;

import android.content.Context;
import android.media.MediaDataSource;
import android.view.View;

import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.PlayActivity;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves a file that is still being downloaded. Each read blocks until activity.downloader reports
 * the requested range present, or until cancel(), which makes it throw IOException.
 */
public class PlaybackDataSource extends MediaDataSource {
    long size;
    PlayActivity activity;
    Context context;
    String path;
    volatile boolean active = true;
    volatile boolean loading = false;

    /**
     * context must be a PlayActivity; any other Context makes the cast throw ClassCastException.
     */
    public PlaybackDataSource(Context context, String filePath, long size) {
        this.context = context;
        activity = ((PlayActivity) context);
        this.size = size;
        path = filePath;

    }

    @Override
    public void close() {
    }


    @Override
    public long getSize() {
        return size;
    }

    /**
     * Only ends the wait loop in readAt, which then throws IOException. close() does nothing.
     */
    public void cancel() {
        active = false;


    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (position >= this.size) return -1;
        size = (int) Math.min(size, this.size - position);
        // Checks both ends of the range. position + size is one past the last requested byte.
        if (activity.downloader.isDownloaded(position) && activity.downloader.isDownloaded(position + size)) {

            byte[] data = new byte[size];

            FileInputStream fileInputStream = new FileInputStream(path);
            fileInputStream.skip(position);
            size = fileInputStream.read(data, 0, size);
            fileInputStream.close();
            System.arraycopy(data, 0, buffer, offset, size);

            if(loading) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    }
                });
            }
         } else {
            // The downloader is asked to fetch from this offset before the wait starts.
            activity.downloader.requestFrom(position);
            if(activity.downloader.isBuffering()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        // Runs on the UI thread. The player thread reads loading on its next
                        // already-downloaded read to hide the progress bar.
                        loading = true;
                    }
                });
            }
            // Wait until the requested range has been downloaded or the source is cancelled
            while (active) {
                if(activity.downloader.isDownloaded(position) && activity.downloader.isDownloaded(position + size))
                    break;
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }
            if (!active) throw new IOException("Cancelled");
            byte[] data = new byte[size];

            FileInputStream fileInputStream = new FileInputStream(path);
            fileInputStream.skip(position);
            size = fileInputStream.read(data, 0, size);
            fileInputStream.close();
            System.arraycopy(data, 0, buffer, offset, size);

        }

        // Returns the byte count the file read gave.
        return size;

    }
}
