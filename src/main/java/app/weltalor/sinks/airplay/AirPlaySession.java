package app.weltalor.sinks.airplay;

import android.util.Base64;
import android.util.Log;

import app.weltalor.compat.BackgroundTask;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.FutureCancelTask;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One AirPlay (RAOP) receiver: the RTSP control connection and the UDP addresses the
 * AirPlaySinkManager sends audio, sync and resent packets to. The id is the mDNS service name
 * ("MAC@Name") or a UUID for a receiver added by hand.
 */
public class AirPlaySession extends AudioSink {
    public static final String SINK_PREFIX = "AirPlay";

    private static final Pattern TRANSPORT_PORT = Pattern.compile("(server_port|control_port|timing_port)=(\\d+)");
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final SecureRandom random = new SecureRandom();
    private static DacpHttpServer dacpServer;

    /** Last RTP time sent to this receiver, used in RTP-Info of metadata and artwork. */
    public volatile int rtpTime;
    /** The first sync packet after RECORD is marked 0x90, later ones 0x80. */
    public volatile boolean firstSyncPacket = false;

    private boolean shouldEncrypt = false;
    private boolean requiresRtspAuthSetup = false;

    private String rsaAesKey;
    private String aesIv;
    private int localControlPort;
    private int localTimingPort;

    private final long activeRemote = random.nextInt() & 0xffffffffL;
    private final String dacpId = String.format("%016X", random.nextLong());
    private final String clientSessionId = String.valueOf(random.nextInt() & 0x7fffffff);

    private Socket rtspSocket;
    private InputStream rtspIn;
    private OutputStream rtspOut;
    private String rtspUrl;
    private int cSeq;
    private String rtspSessionId;
    private String authorizationRealm;
    private String authorizationNonce;
    private boolean basicAuthorization;

    private DatagramSocket audioSocket;
    private volatile SocketAddress serverAddress;
    private volatile InetSocketAddress controlAddress;

    /** Volume, mute and keep-alive requests run here in order, off the caller's thread. */
    private final ExecutorService commandExecutor = Executors.newSingleThreadExecutor();

    public AirPlaySession(String id) {
        super(id);
    }

    /** Sends one parameterless RTSP request (such as the OPTIONS keep-alive) on the session. */
    public static void processCommand(AirPlaySession session, String command) {
        try {
            session.request(command, "OPTIONS".equals(command) ? "*" : session.rtspUrl, null, null);
        } catch (IOException e) {
            CommonUtils.log(Log.ERROR, "Failed to send " + command + " to sink " + session + "!", e);
            session.setError(e);
        }
    }

    /** Runs 5 s after disconnect submits the tear-down; a hung FLUSH/TEARDOWN is interrupted. */
    public static void cancelFuture(Future<?> future) {
        CommonUtils.log(Log.DEBUG, "Sink didn't reply to shutdown, force-close now!", null);
        future.cancel(true);
    }

    private static synchronized DacpHttpServer getDacpServer() {
        if (dacpServer == null) {
            dacpServer = new DacpHttpServer();
        }
        return dacpServer;
    }

    public long getActiveRemote() {
        return activeRemote;
    }

    public String getDacpId() {
        return dacpId;
    }

    public boolean shouldEncrypt() {
        return shouldEncrypt;
    }

    public void setShouldEncrypt(boolean shouldEncrypt) {
        this.shouldEncrypt = shouldEncrypt;
    }

    public boolean isRequiresRtspAuthSetup() {
        return requiresRtspAuthSetup;
    }

    public void setRequiresRtspAuthSetup(boolean requiresRtspAuthSetup) {
        this.requiresRtspAuthSetup = requiresRtspAuthSetup;
    }

    public void setConnectionParams(String rsaAesKey, String aesIv, int localControlPort, int localTimingPort) {
        this.rsaAesKey = rsaAesKey;
        this.aesIv = aesIv;
        this.localControlPort = localControlPort;
        this.localTimingPort = localTimingPort;
    }

    public void setRtpTime(int rtpTime) {
        this.rtpTime = rtpTime;
    }

    public SocketAddress getServerAddress() {
        return serverAddress;
    }

    public DatagramSocket getAudioSocket() {
        return audioSocket;
    }

    public InetSocketAddress getControlAddress() {
        return controlAddress;
    }

    /**
     * Opens the RTSP connection (after /pair-verify when the receiver requires pairing) and runs
     * OPTIONS, the optional auth-setup, ANNOUNCE and SETUP.
     * On success the state stays CONNECTING until startPlayback; any failure ends in setError.
     */
    public void connect() {
        setState(SinkState.CONNECTING);
        try {
            InetAddress remote = InetAddress.getByName(getAddress());
            // A connection left over from an earlier attempt is dropped first.
            closeSockets();
            synchronized (this) {
                if (requiresPairing()) {
                    // A paired receiver (Apple TV) takes RTSP only on a connection that passed
                    // /pair-verify with the identity paired by PIN.
                    try {
                        rtspSocket = new e.PairingClient(new InetSocketAddress(remote, getPort())).openVerifiedSocket();
                    } catch (Exception e) {
                        setPairingFailed();
                        throw e;
                    }
                } else {
                    rtspSocket = new Socket();
                    rtspSocket.connect(new InetSocketAddress(remote, getPort()), 5000);
                }
                rtspSocket.setSoTimeout(10000);
                rtspIn = rtspSocket.getInputStream();
                rtspOut = rtspSocket.getOutputStream();
                cSeq = 0;
                rtspSessionId = null;
            }
            String localIp = rtspSocket.getLocalAddress().getHostAddress();
            rtspUrl = "rtsp://" + localIp + "/" + clientSessionId;

            byte[] challengeBytes = new byte[16];
            random.nextBytes(challengeBytes);
            String challenge = Base64.encodeToString(challengeBytes, Base64.NO_PADDING | Base64.NO_WRAP);
            Map<String, String> optionsHeaders = new LinkedHashMap<>();
            optionsHeaders.put("Apple-Challenge", challenge);
            request("OPTIONS", "*", optionsHeaders, null);

            if (requiresRtspAuthSetup) {
                // MFi receivers want a Curve25519 public key (any 32 bytes) behind the byte 0x01.
                byte[] authSetup = new byte[33];
                random.nextBytes(authSetup);
                authSetup[0] = 1;
                request("POST", "/auth-setup", new RtspHeaders(this, 3), authSetup);
            }

            StringBuilder sdp = new StringBuilder()
                    .append("v=0\r\n")
                    .append("o=iTunes ").append(clientSessionId).append(" 0 IN IP4 ").append(localIp).append("\r\n")
                    .append("s=iTunes\r\n")
                    .append("c=IN IP4 ").append(remote.getHostAddress()).append("\r\n")
                    .append("t=0 0\r\n")
                    .append("m=audio 0 RTP/AVP 96\r\n")
                    .append("a=rtpmap:96 AppleLossless\r\n")
                    .append("a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n");
            if (shouldEncrypt) {
                sdp.append("a=rsaaeskey:").append(rsaAesKey).append("\r\n")
                        .append("a=aesiv:").append(aesIv).append("\r\n");
            }
            request("ANNOUNCE", rtspUrl, new SetupHeaders(challenge, 0), sdp.toString().getBytes(StandardCharsets.UTF_8));

            RtspResponse setup = request("SETUP", rtspUrl, new SetupHeaders("RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port="
                    + localControlPort + ";timing_port=" + localTimingPort, 1), null);
            rtspSessionId = setup.headers.get("session");
            int serverPort = 0;
            int controlPort = 0;
            String transport = setup.headers.get("transport");
            if (transport != null) {
                Matcher m = TRANSPORT_PORT.matcher(transport);
                while (m.find()) {
                    if (m.group(1).equals("server_port")) {
                        serverPort = Integer.parseInt(m.group(2));
                    } else if (m.group(1).equals("control_port")) {
                        controlPort = Integer.parseInt(m.group(2));
                    }
                }
            }
            if (serverPort == 0) {
                throw new IOException("SETUP reply has no server_port: " + transport);
            }
            audioSocket = new DatagramSocket();
            serverAddress = new InetSocketAddress(remote, serverPort);
            controlAddress = controlPort == 0 ? null : new InetSocketAddress(remote, controlPort);
            getDacpServer().registerDacpServer(this);
        } catch (Exception e) {
            CommonUtils.log(Log.ERROR, "Failed to connect to sink " + this + "!", e);
            setError(e);
        }
    }

    /** RECORD from the given sequence number and RTP time; the receiver then plays. */
    public void startPlayback(int sequenceNumber, int rtpTime) {
        try {
            request("RECORD", rtspUrl, new RtspHeaders(sequenceNumber, rtpTime, 1), null);
            this.rtpTime = rtpTime;
            firstSyncPacket = true;
            setState(SinkState.CONNECTED);
        } catch (Exception e) {
            CommonUtils.log(Log.ERROR, "Failed to start playback on sink " + this + "!", e);
            setError(e);
        }
    }

    /**
     * FLUSH and TEARDOWN, capped at 5 s; the sockets are closed in any case. The flag only
     * controls the DISCONNECTING and DISCONNECTED state changes.
     */
    public void disconnect(boolean message, final int sequenceNumber, final int rtpTime) {
        if (message) {
            setState(SinkState.DISCONNECTING);
        }
        CommonUtils.log(Log.DEBUG, "Disconnecting from " + this + "..", null);
        if (rtspOut != null) {
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
            Future<Void> f = executor.submit(() -> {
                request("FLUSH", rtspUrl, new RtspHeaders(sequenceNumber, rtpTime, 0), null);
                request("TEARDOWN", rtspUrl, null, null);
                return null;
            });
            executor.schedule(new FutureCancelTask(f, 1), 5L, TimeUnit.SECONDS);
            try {
                f.get();
            } catch (Exception e) {
                CommonUtils.log(Log.ERROR, "Failed to properly close connection due to exception: " + e, null);
            }
            executor.shutdownNow();
        }
        closeSockets();
        CommonUtils.log(Log.DEBUG, "Disconnected from " + this + "!", null);
        if (message) {
            setState(SinkState.DISCONNECTED);
        }
    }

    private synchronized void closeSockets() {
        try {
            if (rtspSocket != null) {
                rtspSocket.close();
            }
        } catch (IOException ignored) {
        }
        if (audioSocket != null) {
            audioSocket.close();
        }
        rtspSocket = null;
        rtspIn = null;
        rtspOut = null;
        audioSocket = null;
        serverAddress = null;
        controlAddress = null;
    }

    /** About every 15 s while streaming, so the receiver keeps the session. */
    public void sendKeepAlive() {
        commandExecutor.execute(new BackgroundTask(this, 8, "OPTIONS"));
    }

    /** 0 to 100 % maps onto -30 to 0 dB; 0 % and mute are -144 dB (silent). */
    private void sendVolume(final float dB) {
        commandExecutor.execute(() -> {
            try {
                if (getState() == SinkState.CONNECTED) {
                    String body = String.format(Locale.US, "volume: %.6f\r\n", dB);
                    request("SET_PARAMETER", rtspUrl, new RtspHeaders(this, 4), body.getBytes(StandardCharsets.US_ASCII));
                }
            } catch (IOException e) {
                CommonUtils.log(Log.ERROR, "Failed to set volume on sink " + this + "!", e);
            }
        });
    }

    @Override
    public void sendVolumeCommand(int volume) {
        sendVolume(isMuted() || volume == 0 ? -144f : -30f + 30f * volume / 100f);
    }

    @Override
    public void sendMuteCommand(boolean muteState) {
        sendVolume(muteState || getVolume() == 0 ? -144f : -30f + 30f * getVolume() / 100f);
    }

    @Override
    public void setMeta(String title, String artist, String album) throws IOException {
        if (!isSupportsMetaData() || getState() != SinkState.CONNECTED) {
            return;
        }
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        writeDmap(items, "minm", title);
        writeDmap(items, "asal", album);
        writeDmap(items, "asar", artist);
        ByteArrayOutputStream mlit = new ByteArrayOutputStream();
        writeDmap(mlit, "mlit", items.toByteArray());
        request("SET_PARAMETER", rtspUrl, new RtspHeaders(this, 2), mlit.toByteArray());
    }

    private static void writeDmap(ByteArrayOutputStream out, String tag, String value) throws IOException {
        if (value != null) {
            writeDmap(out, tag, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void writeDmap(ByteArrayOutputStream out, String tag, byte[] value) throws IOException {
        out.write(tag.getBytes(StandardCharsets.US_ASCII));
        byte[] length = new byte[4];
        AirPlaySinkManager.writeInt(value.length, length, 0);
        out.write(length);
        out.write(value);
    }

    @Override
    public void setArtwork(byte[] data) throws IOException {
        if (getState() != SinkState.CONNECTED || data == null) {
            return;
        }
        request("SET_PARAMETER", rtspUrl, new RtspHeaders(this, 1), data);
    }

    @Override
    public boolean supportsIndividualDelay() {
        return true;
    }

    @Override
    public boolean supportsMuting() {
        return true;
    }

    @Override
    public boolean supportsVolumeControl() {
        return true;
    }

    @Override
    public String getSinkPrefix() {
        return SINK_PREFIX;
    }

    @Override
    public Class<? extends SinkManagerBase> getSinkManagerClass() {
        return AirPlaySinkManager.class;
    }

    /** Status, lower-cased header names and body of one RTSP reply. */
    static final class RtspResponse {
        int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
    }

    /**
     * Sends one request and reads its reply. A 401 is answered once with Digest (or Basic)
     * credentials for user "iTunes" and the stored password; a second 401 marks the password
     * wrong. Any other non-200 status throws.
     */
    synchronized RtspResponse request(String method, String uri, Map<?, ?> headers, byte[] body) throws IOException {
        RtspResponse response = send(method, uri, headers, body);
        if (response.status == 401) {
            String authenticate = response.headers.get("www-authenticate");
            if (authenticate != null) {
                basicAuthorization = authenticate.trim().toLowerCase(Locale.US).startsWith("basic");
                Matcher m = AUTH_PARAM.matcher(authenticate);
                while (m.find()) {
                    if (m.group(1).equalsIgnoreCase("realm")) {
                        authorizationRealm = m.group(2);
                    } else if (m.group(1).equalsIgnoreCase("nonce")) {
                        authorizationNonce = m.group(2);
                    }
                }
            }
            if (getPassword() != null) {
                response = send(method, uri, headers, body);
            }
            if (response.status == 401) {
                setIsPasswordWrong(true);
                throw new IOException("Password of sink " + this + " is missing or wrong");
            }
        }
        if (response.status != 200) {
            throw new IOException(method + " failed with status " + response.status);
        }
        return response;
    }

    private RtspResponse send(String method, String uri, Map<?, ?> headers, byte[] body) throws IOException {
        if (rtspOut == null) {
            throw new IOException("Not connected");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
        sb.append("CSeq: ").append(++cSeq).append("\r\n");
        sb.append("User-Agent: WeltaLor/1.0\r\n");
        sb.append("Client-Instance: ").append(dacpId).append("\r\n");
        sb.append("DACP-ID: ").append(dacpId).append("\r\n");
        sb.append("Active-Remote: ").append(activeRemote).append("\r\n");
        if (rtspSessionId != null) {
            sb.append("Session: ").append(rtspSessionId).append("\r\n");
        }
        String authorization = authorization(method, uri);
        if (authorization != null) {
            sb.append("Authorization: ").append(authorization).append("\r\n");
        }
        if (headers != null) {
            for (Map.Entry<?, ?> e : headers.entrySet()) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        if (body != null) {
            sb.append("Content-Length: ").append(body.length).append("\r\n");
        }
        sb.append("\r\n");
        rtspOut.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            rtspOut.write(body);
        }
        rtspOut.flush();
        return readResponse();
    }

    private String authorization(String method, String uri) {
        String password = getPassword();
        if (password == null || authorizationRealm == null && !basicAuthorization) {
            return null;
        }
        if (basicAuthorization) {
            return "Basic " + Base64.encodeToString(("iTunes:" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        String ha1 = md5Hex("iTunes:" + authorizationRealm + ":" + password);
        String ha2 = md5Hex(method + ":" + uri);
        String response = md5Hex(ha1 + ":" + authorizationNonce + ":" + ha2);
        return "Digest username=\"iTunes\", realm=\"" + authorizationRealm + "\", nonce=\"" + authorizationNonce
                + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
    }

    private static String md5Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private RtspResponse readResponse() throws IOException {
        RtspResponse response = new RtspResponse();
        String statusLine = readLine();
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
            throw new IOException("Bad RTSP reply: " + statusLine);
        }
        response.status = Integer.parseInt(parts[1].trim());
        String line;
        while (!(line = readLine()).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                response.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String length = response.headers.get("content-length");
        if (length != null) {
            byte[] body = new byte[Integer.parseInt(length)];
            int read = 0;
            while (read < body.length) {
                int n = rtspIn.read(body, read, body.length - read);
                if (n < 0) {
                    throw new IOException("Connection closed");
                }
                read += n;
            }
            response.body = body;
        }
        return response;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = rtspIn.read()) != '\n') {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
