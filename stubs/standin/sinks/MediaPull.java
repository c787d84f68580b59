// Stand-in for the media player inside a TV, receiver or renderer (tests only): pulls the media URL
// it is handed over plain HTTP, as a renderer does, and records the answer's status line and the
// bytes of the body until it is stopped or the sender ends the stream. A radio pull asks for ICY
// metadata and keeps the last block apart from the audio.
package standin.sinks;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaPull {
    public final String url;
    public volatile String status;
    /** The first bytes of the body (header included), at most 256 KiB. */
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();
    public volatile long bodyLength;
    public volatile boolean ended;
    /** The last ICY metadata block of the stream, when the pull asked for them. */
    public volatile String icyMetadata;
    private final boolean icy;
    private volatile Socket socket;

    MediaPull(String url) {
        this(url, false);
    }

    public MediaPull(String url, boolean icy) {
        this.url = url;
        this.icy = icy;
        new Thread(this::pull, "standin-media-pull").start();
    }

    private void pull() {
        try {
            URI uri = URI.create(url);
            socket = new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
            socket.getOutputStream().write(("GET " + uri.getRawPath() + " HTTP/1.1\r\nHost: " + uri.getHost()
                    + "\r\nUser-Agent: stand-in\r\n" + (icy ? "Icy-MetaData: 1\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("No answer");
                }
                head.append((char) b);
            }
            status = head.toString().split("\r\n", 2)[0];
            Matcher metaint = Pattern.compile("(?i)icy-metaint: *(\\d+)").matcher(head);
            boolean blocks = metaint.find();
            byte[] buffer = new byte[blocks ? Integer.parseInt(metaint.group(1)) : 8192];
            for (int n = read(in, buffer, blocks); n >= 0; n = read(in, buffer, blocks)) {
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

    /** Reads audio; with ICY blocks, one whole block and the length byte and metadata after it. */
    private int read(DataInputStream in, byte[] buffer, boolean blocks) throws IOException {
        if (!blocks) {
            return in.read(buffer);
        }
        in.readFully(buffer);
        byte[] meta = new byte[in.readUnsignedByte() * 16];
        in.readFully(meta);
        if (meta.length > 0) {
            icyMetadata = new String(meta, StandardCharsets.UTF_8).trim();
        }
        return buffer.length;
    }

    public byte[] bytes() {
        synchronized (body) {
            return body.toByteArray();
        }
    }

    /** Stops pulling, as a player does when it is told to stop. */
    public void stop() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
