/*
 * Serves one sink's audio over a small HTTP server on a system-chosen port and has the receiver
 * fetch it. connect() opens the server socket and starts an accept loop that gives each client its
 * own thread. It also schedules a 20-second connect timeout and asks the subclass, through
 * startPlayback, to load the stream URL. processRequest answers PNG or JPEG requests with artwork
 * and matches other request lines against StreamFormat names. An audio GET holds the sink's
 * monitor for the whole session, publishes outputStream and marks the sink CONNECTED. When an
 * active session ends, a 4-second reconnect timer starts; disconnect() stops playback with a
 * 5-second limit and then closes every socket and stream.
 */
package app.weltalor.sinks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.util.CommonUtils;

import app.weltalor.chromecast.ChromecastSink;
import firetv.FireTvSink;
import app.weltalor.support.MetadataOutputStream;
import app.weltalor.support.WaveHeader;
import app.weltalor.receivers.ConnectTimeoutTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AbstractSink extends AudioSink {
    // Content-Length announced for endless WAV streams.
    public static long WAVE_CONTENT_LENGTH = 4294967295L;
    public static final long WAVE_DATA_LENGTH = 4294967251L;
    /**
     * Format taken from the request line of an audio request; it decides the response headers,
     * whether WaveHeader is written and whether sendBufferIfRequired pads the stream.
     */
    protected StreamFormat audioFormat;
    /**
     * Client socket of the current audio session; volatile because request threads set it while
     * closeSockets, possibly on another thread, closes and clears it.
     */
    private volatile Socket audioSocket;
    /**
     * Cleared at the start of each audio session so sendBufferIfRequired pads each connection at
     * most once.
     */
    boolean bufferSent;
    /**
     * Non-null only while an audio GET session is open; it is a MetadataOutputStream when the
     * client asked for ICY metadata, and both the session cleanup and closeSockets close and null
     * it.
     */
    protected OutputStream outputStream;
    private ServerSocket serverSocket;
    /**
     * Holds either the 20-second connect timeout from connect() or the 4-second reconnect timeout
     * from processRequest; every new schedule cancels the previous Timer first, and an accepted
     * audio session cancels it too.
     */
    private Timer timer;

    public AbstractSink(String sinkId) {
        super(sinkId);
        this.outputStream = null;
        this.serverSocket = null;
        this.audioFormat = null;
        this.bufferSent = false;
        this.timer = null;
    }

    /**
     * Closes the listening socket first, which makes accept() in the connect() thread throw and
     * end the accept loop, then the audio stream and client socket; closing the client socket also
     * ends the read loop of an open session. Each field is nulled, so a second call only logs.
     */
    private void closeSockets() {
        CommonUtils.log(3, "Stopping server..", null);
        ServerSocket serverSocket = this.serverSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ioe) {
                CommonUtils.log(6, "Exception while stopping server!", ioe);
            }
            this.serverSocket = null;
        }
        CommonUtils.log(3, "Initiated stop of server!", null);
        OutputStream outputStream = this.outputStream;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            this.outputStream = null;
        }
        CommonUtils.log(3, "Closed stream!", null);
        if (this.audioSocket != null) {
            try {
                this.audioSocket.close();
            } catch (Exception e2) {
            }
            this.audioSocket = null;
        }
        CommonUtils.log(3, "Closed socket!", null);
    }

    /**
     * Each request gets its own thread because an audio request stays in processRequest for the
     * whole session; without this the accept loop could not answer artwork requests or a
     * receiver's next connection meanwhile.
     */
    private void handleRequest(final Socket clientSocket) {
        Thread t = new Thread(new Runnable() {
            @Override
            public final void run() {
                AbstractSink.this.processRequest(clientSocket);
            }
        });
        t.start();
    }

    /**
     * Scheduled by disconnect() five seconds after stopPlayback starts; cancel(true) interrupts
     * the stopPlayback thread and makes the waiting get() throw, so disconnect can go on to
     * closeSockets.
     */
    static void cancelFuture(Future<?> future) {
        CommonUtils.log(3, "Sink didn't reply to shutdown, force-close now!", null);
        future.cancel(true);
    }

    /**
     * Writes the status line and Server header before the request type is known, then branches on
     * the upper-cased request line. The client socket is closed at the end of every branch,
     * including after a full audio session, and also when an IOException escapes.
     */
    protected void processRequest(Socket clientSocket) {
        try {
            CommonUtils.log(3, "Got request from sink " + this, null);
            BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
            bw.write("HTTP/1.1 200 OK\r\n");
            try {
                Context ctx = WeltaLorApplication.getAppContext();
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                bw.write("Server: " + ctx.getString(R.string.app_name) + "/" + pInfo.versionName + "\r\n");
            } catch (PackageManager.NameNotFoundException nnfe) {
                CommonUtils.logException(nnfe);
            }
            // Stays empty when the client closes before sending a line, because readLine returns
            // null and the resulting NullPointerException is caught; the PNG, JPEG and format-name
            // checks then find nothing.
            String method = "";
            try {
                method = br.readLine().toUpperCase();
            } catch (NullPointerException ne) {
                CommonUtils.log(6, "Could not parse first line of request due to exception: " + ne, null);
            }
            CommonUtils.log(3, "Incoming connection: " + method, null);
            // The cover path built in connect() ends in ".png" and contains "WELTALOR", so it is
            // served the default artwork below, not SinkManager.artwork.
            if (!method.contains("PNG")) {
                if (!method.contains("JPEG")) {
                    // Picks the first StreamFormat, in enum order, whose name appears anywhere in
                    // the request line; for example "GET /WELTALOR.MP3 HTTP/1.1" selects MP3
                    // unless an earlier constant's name is also contained in it.
                    StreamFormat[] values = StreamFormat.values();
                    int length = values.length;
                    int i = 0;
                    while (true) {
                        if (i < length) {
                            StreamFormat str = values[i];
                            if (!method.contains(str.name())) {
                                i++;
                            } else {
                                this.audioFormat = str;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (this.audioFormat == null) {
                        CommonUtils.log(6, "Invalid request '" + method + "', closing connection!", null);
                    } else {
                        // For these two sink types a new audio request ends the running session:
                        // closing the socket's input stream closes the socket, the older thread's
                        // read loop fails, and that thread releases the monitor this request waits
                        // for below.
                        if (((this instanceof ChromecastSink) || (this instanceof FireTvSink)) && this.audioSocket != null) {
                            try {
                                this.audioSocket.getInputStream().close();
                            } catch (Exception e) {
                            }
                        }
                        CommonUtils.log(3, "Using " + this.audioFormat + " for " + this + "!", null);
                        boolean useMetaData = false;
                        boolean disableMetaData = false;
                        boolean omitContentLength = false;
                        boolean isKodi = false;
                        boolean skipRequestedHeaderData = false;
                        // Reads header lines up to the blank line and matches on the lower-cased
                        // text, so "Icy-MetaData: 1" sets useMetaData; any line holding both
                        // "icy-metadata" and a "1" does the same.
                        while (true) {
                            String line = br.readLine();
                            if (line == null || line.isEmpty()) {
                                break;
                            }
                            CommonUtils.log(3, "Received: " + line, null);
                            String lowerCaseLine = line.toLowerCase(Locale.ROOT);
                            if (lowerCaseLine.contains("icy-metadata") && lowerCaseLine.contains("1")) {
                                useMetaData = true;
                            }
                            // Metadata is turned off for two user-agent strings when the format is
                            // not MP3, and for a third string when the format is LPCM.
                            if (this.audioFormat != StreamFormat.MP3 && (lowerCaseLine.contains("j. river") || lowerCaseLine.contains("music player daemon"))) {
                                disableMetaData = true;
                            }
                            if (this.audioFormat == StreamFormat.LPCM && lowerCaseLine.contains("gstreamer")) {
                                disableMetaData = true;
                            }
                            // A WAV client that requests the range from byte 44 gets the stream
                            // without WaveHeader being written at its start.
                            if (this.audioFormat == StreamFormat.WAV && lowerCaseLine.contains("range: bytes=44-")) {
                                skipRequestedHeaderData = true;
                            }
                            // This user agent gets no Content-Length and, further down, is refused
                            // a second session while one already has an outputStream.
                            if (lowerCaseLine.contains("user-agent: kodi")) {
                                omitContentLength = true;
                                isKodi = true;
                            }
                        }
                        if (this.audioFormat == StreamFormat.WAV && (this instanceof FireTvSink)) {
                            omitContentLength = true;
                        }
                        // The user-agent checks override the client's own request for metadata.
                        if (disableMetaData) {
                            CommonUtils.log(4, "Force " + this + " to NOT use shoutcast due to buggy implementation!", null);
                            useMetaData = false;
                        }
                        // Support is only ever switched on here, never off.
                        if (useMetaData) {
                            setSupportsMetaData(true);
                            CommonUtils.log(4, this + " supports shoutcast!", null);
                        }
                        // These headers go out for every method; only GET continues to the stream,
                        // so a HEAD request receives them and its socket is then closed.
                        bw.write("Content-Type: " + this.audioFormat.mimeType + "\r\n");
                        StringBuilder sb = new StringBuilder();
                        sb.append("contentFeatures.dlna.org: DLNA.ORG_PN=");
                        sb.append(this.audioFormat.name());
                        sb.append(";DLNA.ORG_OP=00;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                        bw.write(sb.toString());
                        bw.write("transferMode.dlna.org: Streaming\r\n");
                        bw.write("Accept-Ranges: none\r\n");
                        bw.write("Connection: close\r\n");
                        bw.write("Cache-Control: no-cache,no-store,must-revalidate,max-age=0\r\n");
                        // Content-Length is sent only for WAV, always with the fixed
                        // WAVE_CONTENT_LENGTH value, unless one of the cases above omitted it.
                        if (this.audioFormat == StreamFormat.WAV && !omitContentLength) {
                            bw.write("Content-Length: " + WAVE_CONTENT_LENGTH + "\r\n");
                        }
                        if (useMetaData) {
                            bw.write("Icy-metaint: 8192\r\n");
                        }
                        bw.write("\r\n");
                        bw.flush();
                        if (!method.startsWith("GET ")) {
                            CommonUtils.log(3, "Request is not a GET-request, dropping connection!", null);
                        } else {
                            CommonUtils.log(3, "Request is a GET-request, establishing connection..", null);
                            // A repeat request from the checked user agent gets headers only while
                            // a session already has an outputStream; all other requests, and that
                            // agent with no session, take the lock and stream.
                            if (!isKodi || this.outputStream == null) {
                                // The monitor is held for the whole session, so a further audio
                                // request on this sink blocks here until the current read loop
                                // ends.
                                synchronized (AbstractSink.this) {
                                    boolean wasActive = false;
                                    try {
                                        // Cancels the pending connect or reconnect timeout now
                                        // that a receiver is fetching the stream.
                                        if (this.timer != null) {
                                            this.timer.cancel();
                                        }
                                        // Publishing socket and stream in fields lets closeSockets
                                        // end this session and lets writers reach it through
                                        // getOutputStream.
                                        this.audioSocket = clientSocket;
                                        if (useMetaData) {
                                            this.outputStream = new MetadataOutputStream(new BufferedOutputStream(this.audioSocket.getOutputStream()));
                                        } else {
                                            this.outputStream = new BufferedOutputStream(this.audioSocket.getOutputStream());
                                        }
                                        if (this.audioFormat == StreamFormat.WAV && !skipRequestedHeaderData) {
                                            new WaveHeader().header(this.outputStream);
                                        }
                                        // CONNECTED is set only after outputStream exists, and
                                        // bufferSent is reset so the next sendBufferIfRequired
                                        // call pads this new connection.
                                        this.bufferSent = false;
                                        setState(SinkState.CONNECTED);
                                        // Keep the connection open until the receiver closes it.
                                        while (true) {
                                            // Incoming data is only logged; the loop ends when
                                            // readLine returns null because the client closed, or
                                            // throws because the socket was closed by closeSockets
                                            // or by a newer request.
                                            String inputLine = br.readLine();
                                            if (inputLine == null) {
                                                break;
                                            }
                                            CommonUtils.log(3, "Received: " + inputLine, null);
                                        }
                                    } catch (Exception e2) {
                                        CommonUtils.log(6, "Exception while listening on client: " + e2, null);
                                    }
                                    // The state is still CONNECTED only if nothing changed it
                                    // during the session; disconnect(true) sets DISCONNECTING
                                    // first, so an intentional stop starts no reconnect timer.
                                    if (getState() == SinkState.CONNECTED) {
                                        wasActive = true;
                                    }
                                    if (wasActive) {
                                        CommonUtils.log(4, "Receiver  " + this + " was active and has disconnected! " + this + " has 4000ms to connect again!", null);
                                        Timer timer = this.timer;
                                        if (timer != null) {
                                            timer.cancel();
                                        }
                                        this.timer = new Timer();
                                        // ReconnectTimeoutTask runs after 4000 ms unless a new
                                        // audio session cancels the timer first.
                                        this.timer.schedule(new ReconnectTimeoutTask(this), 4000L);
                                    } else {
                                        CommonUtils.log(3, "Receiver " + this + " has disconnected but was inactive!", null);
                                    }
                                    // Closed inside the lock so the next session never finds this
                                    // stream; the client socket itself is closed after the
                                    // branches.
                                    if (this.outputStream != null) {
                                        try {
                                            this.outputStream.close();
                                        } catch (Exception e3) {
                                        }
                                        this.outputStream = null;
                                    }
                                }
                            } else {
                                CommonUtils.log(3, "Skipping this connection as there's already a connection active!", null);
                            }
                        }
                    }
                } else {
                    // Any request line containing "JPEG" but not "PNG" gets the default artwork
                    // encoded as JPEG at quality 100; the body is written only for GET.
                    bw.write("Content-Type: image/jpeg\r\n");
                    bw.write("\r\n");
                    bw.flush();
                    if (method.startsWith("GET ")) {
                        OutputStream output = clientSocket.getOutputStream();
                        Bitmap bitmap = BitmapFactory.decodeResource(WeltaLorApplication.getAppContext().getResources(), R.drawable.ic_default_artwork);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        output.write(bos.toByteArray());
                    }
                    clientSocket.getOutputStream().flush();
                }
            } else {
                bw.write("Content-Type: image/png\r\n");
                bw.write("\r\n");
                bw.flush();
                if (method.startsWith("GET ")) {
                    if (method.contains("WELTALOR")) {
                        OutputStream pngOutput = clientSocket.getOutputStream();
                        Bitmap defaultPng = BitmapFactory.decodeResource(WeltaLorApplication.getAppContext().getResources(), R.drawable.ic_default_artwork);
                        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
                        defaultPng.compress(Bitmap.CompressFormat.PNG, 100, pngBytes);
                        pngOutput.write(pngBytes.toByteArray());
                    } else {
                        OutputStream artworkOutput = clientSocket.getOutputStream();
                        // SinkManager.artwork is sent as stored, without re-encoding; when it is
                        // null the default artwork is encoded as PNG instead.
                        byte[] art = SinkManager.artwork;
                        if (art == null) {
                            Bitmap fallbackArtwork = BitmapFactory.decodeResource(WeltaLorApplication.getAppContext().getResources(), R.drawable.ic_default_artwork);
                            ByteArrayOutputStream fallbackBytes = new ByteArrayOutputStream();
                            fallbackArtwork.compress(Bitmap.CompressFormat.PNG, 100, fallbackBytes);
                            art = fallbackBytes.toByteArray();
                        }
                        artworkOutput.write(art);
                    }
                }
                clientSocket.getOutputStream().flush();
            }
            try {
                clientSocket.close();
            } catch (IOException e5) {
                CommonUtils.log(3, "Exception while closing client-connection!", e5);
            }
        } catch (IOException e4) {
            CommonUtils.log(3, "Exception while using client-connection!", e4);
            try {
                clientSocket.close();
            } catch (IOException e5) {
            }
        }
    }

    /**
     * Sets CONNECTING and opens a listening socket on a port the system picks (argument 0); the
     * thread below accepts clients until that socket is closed or nulled.
     */
    public void connect() {
        setState(SinkState.CONNECTING);
        CommonUtils.log(3, "Connecting to client..", null);
        try {
            this.serverSocket = new ServerSocket(0);
            StringBuilder sb = new StringBuilder();
            sb.append("Listening at: ");
            sb.append(getLocalIpAddress());
            sb.append(":");
            sb.append(this.serverSocket.getLocalPort());
            CommonUtils.log(3, sb.toString(), null);
            // Accept connections until the server socket is closed.
            new Thread(() -> {
                try {
                    while (true) {
                        // The field is read on every pass, so once closeSockets closes it accept()
                        // throws, and once it is nulled the dereference throws; either way the
                        // thread logs and ends.
                        handleRequest(this.serverSocket.accept());
                    }
                } catch (Exception e) {
                    CommonUtils.log(3, "Stopped server!", null);
                }
            }).start();
            String streamPath = "http://" + getLocalIpAddress() + ":" + this.serverSocket.getLocalPort() + "/WeltaLor";
            String coverArtPath = streamPath + ".png";
            StreamFormat format = getSinkAudioFormat();
            if (format != null) {
                streamPath = streamPath + "." + format.name();
            }
            String defaultStreamingTitle = WeltaLorApplication.getAppContext().getString(R.string.default_streaming_title);
            // Uses the user's "defaultTrackName" preference, or else the app name plus the device
            // name; it is passed to startPlayback in the artist parameter.
            String defaultTrackName = WeltaLorApplication.preferences.getString("defaultTrackName", WeltaLorApplication.getAppContext().getString(R.string.app_name) + " " + CommonUtils.getDeviceName());
            Timer timer = this.timer;
            if (timer != null) {
                timer.cancel();
            }
            this.timer = new Timer();
            // If no audio session starts within 20 seconds, ConnectTimeoutTask(2, this) runs;
            // processRequest cancels this timer once a receiver fetches the stream.
            this.timer.schedule(new ConnectTimeoutTask(2, this), 20000L);
            // On failure the timeout is cancelled and replaced by an idle Timer, so the error
            // reported here is not followed by the timeout task.
            if (!startPlayback(streamPath, coverArtPath, defaultStreamingTitle, defaultTrackName, format)) {
                Timer pendingTimer = this.timer;
                if (pendingTimer != null) {
                    pendingTimer.cancel();
                }
                this.timer = new Timer();
                setError(new Exception("Cannot start playback!"));
            }
        } catch (IOException e) {
            setError(e);
        } catch (NullPointerException npe) {
            CommonUtils.log(4, "Sink " + this + " is already going to be disconnected!", null);
        }
    }

    /**
     * The message flag decides whether DISCONNECTING and DISCONNECTED are reported; with false
     * only the playback stop and the socket cleanup run.
     */
    public void disconnect(boolean message) {
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
        }
        if (message) {
            setState(SinkState.DISCONNECTING);
        }
        CommonUtils.log(3, "Disconnecting from client..", null);
        // Two threads, so that cancelFuture can fire after 5 seconds while the other thread is
        // still busy in stopPlayback.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        Future<Void> f = executor.submit(() -> {
            stopPlayback();
            return null;
        });
        executor.schedule(() -> cancelFuture(f), 5L, TimeUnit.SECONDS);
        try {
            // Blocks until stopPlayback returns or is cancelled; a cancellation or an exception
            // from stopPlayback is logged and cleanup continues, and shutdownNow drops the
            // 5-second task when stopPlayback finished in time.
            f.get();
        } catch (Exception e) {
            CommonUtils.log(6, "Failed to properly close connection due to exception: " + e, null);
        } finally {
            executor.shutdownNow();
        }
        // Sockets close only after playback stopped or timed out, which also ends any open
        // session's read loop.
        closeSockets();
        CommonUtils.log(3, "Disconnected from client!", null);
        if (message) {
            setState(SinkState.DISCONNECTED);
        }
    }

    /**
     * Added to the sink's individual delay in sendBufferIfRequired to size the padding.
     */
    public abstract float getGlobalProtocolDelayInSeconds();

    /**
     * Null outside an audio GET session.
     */
    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * Its name is appended to the stream URL in connect(), where null means no suffix; it also
     * decides supportsIndividualDelay.
     */
    public abstract StreamFormat getSinkAudioFormat();

    /**
     * Pads a fresh WAV or LPCM connection with zero bytes covering the protocol delay plus this
     * sink's individual delay. For example, 0.5 s gives (int)(44100 × 0.5) = 22050 frames × 4 =
     * 88200 bytes, written as ten 8192-byte chunks and one of 6280. Frames are truncated before
     * multiplying, so the count stays a multiple of 4.
     */
    public void sendBufferIfRequired() {
        if (!this.bufferSent) {
            if (this.audioFormat == StreamFormat.WAV || this.audioFormat == StreamFormat.LPCM) {
                float neededDelay = getGlobalProtocolDelayInSeconds() + getIndividualDelayInSeconds();
                if (neededDelay > 0.0f) {
                    CommonUtils.log(3, "Device " + this + " gets additional buffer..", null);
                    // 44.1 kHz frames of 4 bytes each
                    int bytes = (int) (44100.0f * neededDelay) * 4;
                    CommonUtils.log(3, "Using a buffer-time of " + neededDelay + "s/" + bytes + " bytes for sink " + this + "!", null);
                    int buffersLeft = bytes;
                    while (buffersLeft > 0) {
                        try {
                            int availableBytes = Math.min(buffersLeft, 8192);
                            byte[] buffer = new byte[availableBytes];
                            getOutputStream().write(buffer, 0, availableBytes);
                            buffersLeft -= availableBytes;
                        } catch (IOException ioe) {
                            CommonUtils.log(6, "Failed to send buffer due to exception!", ioe);
                            break;
                        }
                    }
                }
            }
            // Marked as sent even when no padding applied or a write failed, so padding is tried
            // only once per connection.
            this.bufferSent = true;
        }
    }

    /**
     * Does nothing here; artwork reaches receivers only through the PNG and JPEG requests answered
     * in processRequest, unless a subclass overrides this.
     */
    @Override // app.weltalor.sinks.AudioSink
    public void setArtwork(byte[] data) throws IOException {
    }

    @Override // app.weltalor.sinks.AudioSink
    public void setMeta(String title, String artist, String album) throws IOException {
        // Acts only when the current session asked for ICY metadata and so writes through a
        // MetadataOutputStream; otherwise the call does nothing.
        if (getOutputStream() != null && (getOutputStream() instanceof MetadataOutputStream)) {
            CommonUtils.log(3, "Updating track-informations on " + this, null);
            MetadataOutputStream metaStream = (MetadataOutputStream) getOutputStream();
            Object[] formatArgs = new Object[1];
            // Single quotes are removed because they delimit the StreamTitle value.
            formatArgs[0] = (album + " - " + artist + " - " + title).replace("'", "");
            String metaString = String.format("StreamTitle='%s';", formatArgs);
            try {
                byte[] stringData = metaString.getBytes(StandardCharsets.UTF_8);
                // Metadata block: one length byte (in 16-byte units) followed by space-padded text
                byte blocks = (byte) Math.ceil(stringData.length / 16.0d);
                // Title "T", artist "A" and album "B" give StreamTitle='B - A - T'; which is 24
                // bytes, so blocks is 2 and the array has 33 bytes: the length byte 2, 24 text
                // bytes and 8 spaces.
                metaStream.metadata = new byte[(blocks * 16) + 1];
                for (int i = 0; i < metaStream.metadata.length; i++) {
                    metaStream.metadata[i] = 32;
                }
                System.arraycopy(new byte[]{blocks}, 0, metaStream.metadata, 0, 1);
                System.arraycopy(stringData, 0, metaStream.metadata, 1, stringData.length);
                // The pending flag is set only after the array is fully built.
                metaStream.metadataPending = true;
            } catch (Exception e) {
                CommonUtils.logException(new Exception("Exception while setting meta-data on IcyOutputStream!", e));
            }
        }
    }

    /**
     * Returning false makes connect() cancel its timeout and report an error.
     */
    public abstract boolean startPlayback(String streamUrl, String coverArtUrl, String title, String artist, StreamFormat streamFormat);

    /**
     * Called from disconnect() on an executor thread and interrupted if it runs longer than 5
     * seconds.
     */
    public abstract void stopPlayback();

    @Override // app.weltalor.sinks.AudioSink
    public boolean supportsIndividualDelay() {
        // True only for the two formats that sendBufferIfRequired pads, although this checks
        // getSinkAudioFormat while the padding checks the format taken from the request.
        return getSinkAudioFormat() == StreamFormat.LPCM || getSinkAudioFormat() == StreamFormat.WAV;
    }
}
