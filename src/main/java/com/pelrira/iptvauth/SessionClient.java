/*
 * Each start() call runs one daemon thread. That thread sends info once, then watch and progress
 * about once a second, each as a blocking POST through send(). Every callback method, onMessage
 * and onError included, is called on that background thread, not on the UI thread. A null or empty
 * payload is skipped without a request, so a callback can mute a kind by returning null. send
 * returning false is what ends the loop.
 */
package com.pelrira.iptvauth;

import com.pelrira.vodauth.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The playback session with the session server. On its own thread, while the callback is active,
 * each payload that is not empty is posted to serverUrl + "/session/" + kind (info once at the
 * start, then watch and progress every second). The answer: 200 = a message for onMessage,
 * 403 = an error text for onError, 410 = finish, 204 = nothing. A failed exchange is an error.
 * An error or a finish ends the session.
 */
public class SessionClient {

    public interface Callback {
        boolean isActive();

        String getInfoPayload();

        String getWatchPayload();

        String getProgressPayload();

        void onMessage(String message);

        void onError(String message);

        void onFinish();
    }

    final Callback callback;

    public SessionClient(Callback callback) {
        this.callback = callback;
    }

    /**
     * Every call starts a new thread, so calling it twice runs two sessions against the same
     * callback.
     */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // isActive is checked before info, so a session that has already ended sends
                // nothing.
                if (!callback.isActive() || !send("info", callback.getInfoPayload())) {
                    return;
                }
                while (callback.isActive()) {
                    if (!send("watch", callback.getWatchPayload())
                            || !send("progress", callback.getProgressPayload())) {
                        return;
                    }
                    try {
                        // The pause comes after both posts, so one cycle takes 1 s plus the two
                        // request times. Each request can take up to 15 s to connect and 15 s to
                        // read.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    // Returns false once the session is over (error or finish).
    boolean send(String kind, String payload) {
        if (payload == null || payload.length() == 0) {
            return true;
        }
        HttpURLConnection connection = null;
        try {
            // serverUrl is read for every request, so a change takes effect on the next post.
            connection = (HttpURLConnection) new URL(AppSettings.serverUrl + "/session/" + kind).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(payload.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code == 200) {
                callback.onMessage(readAll(connection.getInputStream()));
            } else if (code == 410) {
                callback.onFinish();
                return false;
            } else if (code != 204) {
                callback.onError(readAll(connection.getErrorStream()));
                return false;
            }
            return true;
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            callback.onError(String.valueOf(e.getMessage()));
            return false;
        } finally {
            // Runs on every path, including after onFinish and onError.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. A null stream, which getErrorStream can
     * return when there is no body, yields "".
     */
    static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
