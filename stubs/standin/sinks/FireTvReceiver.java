// Stand-in for a Fire TV's fling receiver (tests only): a TCP server that answers the
// "POST /whisperlink HTTP/1.0" handshake with "HTTP/1.0 200 OK" and a blank line, then reads one
// Thrift binary-protocol call (version 0x80010001, name, sequence id, fields up to the stop byte).
// It records each call with its string and bool fields; setMediaSource makes it pull field 1, the
// media URL, over HTTP, and stop ends that. It can announce itself as _amzn-wplay._tcp.
package standin.sinks;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;

public final class FireTvReceiver implements AutoCloseable {
    /** A Thrift call as it arrived: its name and its fields by id (strings, or "true"/"false"). */
    public static final class Call {
        public final String name;
        public final Map<Integer, String> fields = new TreeMap<>();

        Call(String name) {
            this.name = name;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** The request line and headers of each handshake. */
    public final List<String> handshakes = new CopyOnWriteArrayList<>();
    public volatile MediaPull media;
    private final ServerSocket server;
    private JmDNS responder;

    public FireTvReceiver(InetAddress address) throws IOException {
        server = new ServerSocket(0, 5, address);
        Listener.acceptEach(server, "standin-firetv", this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void announce(String id, String name) throws IOException {
        responder = Mdns.announce(server.getInetAddress(), id, "_amzn-wplay._tcp", getPort(), "n=" + name);
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                head.append((char) in.readUnsignedByte());
            }
            handshakes.add(head.toString());
            c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            if (in.readInt() != 0x80010001) {
                throw new IOException("Not a Thrift call");
            }
            Call call = new Call(string(in));
            in.readInt(); // sequence id
            for (int type = in.readUnsignedByte(); type != 0; type = in.readUnsignedByte()) {
                int id = in.readShort();
                if (type == 11) {
                    call.fields.put(id, string(in));
                } else if (type == 2) {
                    call.fields.put(id, String.valueOf(in.readByte() != 0));
                } else {
                    throw new IOException("Unexpected Thrift field type " + type);
                }
            }
            calls.add(call);
            if (call.name.equals("setMediaSource")) {
                media = new MediaPull(call.fields.get(1));
            } else if (call.name.equals("stop") && media != null) {
                media.stop();
            }
        } catch (IOException ignored) {
        }
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        if (responder != null) {
            responder.close();
        }
        server.close();
        if (media != null) {
            media.stop();
        }
    }
}
