/*
 * Keeps at most one static NanoHTTPD SimpleWebServer. start() stops any running server before
 * binding a new one on host and port for dir. If binding throws, the field goes back to null and
 * no error reaches the caller.
 */
package proxy;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the player's cache folder over HTTP (with Range requests) so the player can open the
 * local playlist and its segments.
 */
public class ProxyServer {

    static SimpleWebServer server;

    public static synchronized void start(String host, int port, String dir) {
        stop();
        server = new SimpleWebServer(host, port, new File(dir), true);
        try {
            // Starts with NanoHTTPD's default socket read timeout; true makes the server thread a
            // daemon.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            server = null;
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
