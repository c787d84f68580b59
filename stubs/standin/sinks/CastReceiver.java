// Stand-in for a Cast receiver (tests only): a TLS server (self-signed key made at start with the
// JDK's keytool) speaking Cast v2, i.e. length-prefixed CastMessage protobufs (encoded here with
// protobuf-java's coded streams) with JSON payloads.
// It answers the device-auth challenge, tp.connection, tp.heartbeat PING, the receiver's
// GET_STATUS, GET_APP_AVAILABILITY, LAUNCH, SET_VOLUME and STOP, and the media LOAD, whose
// contentId it then pulls over HTTP. Every JSON message that arrives is recorded with its
// namespace, so custom namespaces are recorded too. It can announce itself as _googlecast._tcp.
package standin.sinks;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CastReceiver implements AutoCloseable {
    /** "namespace payload" of every JSON message received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile MediaPull media;
    private final List<String> availableApps;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private JmDNS responder;
    private String appId;
    private String sessionId;
    private double level = 1.0;
    private boolean muted;

    /** Listens on the address given; only the app ids given count as available. */
    public CastReceiver(InetAddress address, String... availableApps) throws Exception {
        this.availableApps = Arrays.asList(availableApps);
        File keyStore = File.createTempFile("standin-cast", ".p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "cast", "-dname", "CN=Stand-in", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "standin".toCharArray());
        }
        keyStore.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(0, 5, address);
        Listener.acceptEach(server, "standin-cast", client -> {
            clients.add(client);
            serve(client);
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void announce(String id, String friendlyName) throws IOException {
        responder = Mdns.announce(server.getInetAddress(), id, "_googlecast._tcp", getPort(), "id=" + id, "fn=" + friendlyName,
                "md=Stand-in");
    }

    /** The app running now, or null. */
    public synchronized String runningApp() {
        return appId;
    }

    public synchronized double level() {
        return level;
    }

    public synchronized boolean muted() {
        return muted;
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                // CastMessage fields: 2 source id, 3 destination id, 4 namespace, 5 payload type
                // (0 text, 1 binary), 6 text payload; 1 (protocol version) and 7 are not needed.
                String[] fields = new String[7];
                CodedInputStream message = CodedInputStream.newInstance(frame);
                for (int tag = message.readTag(); tag != 0; tag = message.readTag()) {
                    int field = tag >>> 3;
                    if (field == 5) {
                        fields[5] = String.valueOf(message.readEnum());
                    } else if (field >= 2 && field <= 6) {
                        fields[field] = message.readString();
                    } else {
                        message.skipField(tag);
                    }
                }
                if ("1".equals(fields[5])) {
                    // The device-auth challenge: an answer without an error is all the sender checks.
                    reply(out, fields, null);
                    continue;
                }
                received.add(fields[4] + " " + fields[6]);
                JSONObject answer = answer(fields[4], new JSONObject(fields[6]));
                if (answer != null) {
                    reply(out, fields, answer.toString());
                }
            }
        } catch (IOException | JSONException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized JSONObject answer(String namespace, JSONObject request) throws JSONException {
        String type = request.optString("type");
        JSONObject answer = new JSONObject();
        if (request.has("requestId")) {
            answer.put("requestId", request.getLong("requestId"));
        }
        // Only the text after the namespace's last dot is matched, so any namespace ending in
        // ".receiver", ".heartbeat" or ".media" is handled the same way as the standard Cast
        // namespace. A real receiver tells namespaces apart by their full name.
        switch (namespace.substring(namespace.lastIndexOf('.') + 1) + " " + type) {
            case "heartbeat PING":
                return answer.put("type", "PONG");
            case "receiver GET_APP_AVAILABILITY": {
                JSONObject availability = new JSONObject();
                JSONArray ids = request.getJSONArray("appId");
                for (int i = 0; i < ids.length(); i++) {
                    availability.put(ids.getString(i), availableApps.contains(ids.getString(i)) ? "APP_AVAILABLE" : "APP_UNAVAILABLE");
                }
                return answer.put("type", "GET_APP_AVAILABILITY").put("availability", availability);
            }
            case "receiver LAUNCH":
                appId = request.getString("appId");
                sessionId = UUID.randomUUID().toString();
                return receiverStatus(answer);
            case "receiver SET_VOLUME": {
                JSONObject volume = request.getJSONObject("volume");
                level = volume.optDouble("level", level);
                muted = volume.optBoolean("muted", muted);
                return receiverStatus(answer);
            }
            // The sessionId in the STOP request is never read here. Any STOP ends whichever app is
            // running and stops the media pull.
            case "receiver STOP":
                if (media != null) {
                    media.stop();
                }
                appId = null;
                sessionId = null;
                return receiverStatus(answer);
            case "receiver GET_STATUS":
                return receiverStatus(answer);
            case "media LOAD": {
                media = new MediaPull(request.getJSONObject("media").getString("contentId"));
                // This media status is always the same: session 1, BUFFERING at time 0, and volume
                // 1 unmuted. It does not follow the level and mute state set through SET_VOLUME,
                // and it never advances. A real receiver reports the player's actual state.
                JSONObject status = new JSONObject().put("mediaSessionId", 1).put("playbackRate", 1)
                        .put("playerState", "BUFFERING").put("currentTime", 0).put("supportedMediaCommands", 15)
                        .put("volume", new JSONObject().put("level", 1).put("muted", false));
                return answer.put("type", "MEDIA_STATUS").put("status", new JSONArray().put(status));
            }
            default:
                // tp.connection CONNECT/CLOSE and app messages (custom namespaces) get no answer.
                return null;
        }
    }

    private JSONObject receiverStatus(JSONObject answer) throws JSONException {
        JSONArray applications = new JSONArray();
        if (appId != null) {
            applications.put(new JSONObject().put("appId", appId).put("displayName", "Stand-in app")
                    .put("sessionId", sessionId).put("transportId", sessionId).put("statusText", "")
                    .put("namespaces", new JSONArray().put(new JSONObject().put("name", "urn:x-cast:com.google.cast.media"))));
        }
        JSONObject status = new JSONObject().put("applications", applications)
                .put("volume", new JSONObject().put("level", level).put("muted", muted));
        return answer.put("type", "RECEIVER_STATUS").put("status", status);
    }

    /** Answers from the request's destination to its source, with text or else an empty binary payload. */
    private static void reply(DataOutputStream out, String[] request, String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream message = CodedOutputStream.newInstance(bytes);
        message.writeEnum(1, 0);
        message.writeString(2, request[3]);
        message.writeString(3, request[2]);
        message.writeString(4, request[4]);
        message.writeEnum(5, json != null ? 0 : 1);
        if (json != null) {
            message.writeString(6, json);
        } else {
            message.writeBytes(7, com.google.protobuf.ByteString.EMPTY);
        }
        message.flush();
        synchronized (out) {
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (responder != null) {
            responder.close();
        }
        server.close();
        for (Socket client : clients) {
            client.close();
        }
        if (media != null) {
            media.stop();
        }
    }
}
