// Stand-in for the media player inside a TV or receiver (tests only): pulls the media URL it is
// handed over plain HTTP, as a renderer does, and records the answer's status line and the bytes
// of the body until it is stopped or the sender ends the stream.
package standin.sinks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class MediaPull {
    public final String url;
    public volatile String status;
    /** The first bytes of the body (header included), at most 256 KiB. */
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();
    public volatile long bodyLength;
    public volatile boolean ended;
    private volatile Socket socket;

    MediaPull(String url) {
        this.url = url;
        new Thread(this::pull, "standin-media-pull").start();
    }

    private void pull() {
        try {
            URI uri = URI.create(url);
            socket = new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
            socket.getOutputStream().write(("GET " + uri.getRawPath() + " HTTP/1.1\r\nHost: " + uri.getHost()
                    + "\r\nUser-Agent: stand-in\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("No answer");
                }
                head.append((char) b);
            }
            status = head.toString().split("\r\n", 2)[0];
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                synchronized (body) {
                    if (body.size() < 262144) {
                        body.write(buffer, 0, Math.min(n, 262144 - body.size()));
                    }
                }
                bodyLength += n;
            }
        } catch (IOException ignored) {
        } finally {
            ended = true;
        }
    }

    public byte[] bytes() {
        synchronized (body) {
            return body.toByteArray();
        }
    }

    /** Stops pulling, as a player does when it is told to stop. */
    void stop() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
