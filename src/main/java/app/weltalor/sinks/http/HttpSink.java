/*
 * Serves live audio to HTTP clients from a local server socket. connect opens the socket and
 * starts an accept thread. Each accepted client gets its own thread in handleRequest, which
 * answers with headers and picks a stream format from the request line. For a GET it then
 * registers a buffered output stream in activeConnections, and HttpSinkManager writes audio frames
 * into that stream. The client thread blocks reading input until the connection ends, then
 * unregisters its stream. disconnect closes all client streams and the server socket, which ends
 * both kinds of threads.
 */
package app.weltalor.sinks.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.AbstractSink;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.util.CommonUtils;

import app.weltalor.support.WaveHeader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances of this class represent an HTTP sink
 */
public final class HttpSink extends AudioSink {
    /**
     * Passed to the base constructor and returned again by getSinkPrefix.
     */
    public static final String SINK_PREFIX = "Http";
    private ServerSocket serverSocket = null;
    /**
     * Maps each client's audio stream to the format that client asked for. Client threads add and
     * remove entries while HttpSinkManager and disconnect read them concurrently, so the map is a
     * concurrent one.
     */
    protected ConcurrentHashMap<OutputStream, StreamFormat> activeConnections = new ConcurrentHashMap<>();

    public HttpSink() {
        super(HttpSink.SINK_PREFIX);
        setName("HTTP");
    }

    @Override
    public boolean supportsMuting() {
        return false;
    }

    @Override
    public boolean supportsVolumeControl() {
        return false;
    }

    @Override
    public boolean supportsIndividualDelay() {
        return false;
    }

    /**
     * On success the state moves from CONNECTING to CONNECTED. A bind failure is reported through
     * setError instead.
     */
    public void connect() {
        setState(SinkState.CONNECTING);

        try {
            // The default port 0 lets the system pick a free port, so the real port is always read
            // back through getLocalPort.
            serverSocket = new ServerSocket(WeltaLorApplication.preferences.getInt("http_sink_port", 0));
            CommonUtils.log(Log.DEBUG, "Listening at: " + AudioSink.getLocalIpAddress() + ":" + serverSocket.getLocalPort(), null);

            new Thread(() -> {
                try {
                    // This loop only ends by an exception, normally when disconnect closes the
                    // server socket and the blocked accept throws.
                    while (true) {
                        handleRequest(serverSocket.accept());
                    }
                } catch (Exception e) {
                    CommonUtils.log(Log.DEBUG, "Stopped server!", null);
                }
            }).start();

            setState(SinkState.CONNECTED);
        } catch (IOException e) {
            setError(e);
        } catch (NullPointerException e) {
            CommonUtils.log(Log.INFO, "Sink " + this + " is already going to be disconnected!", null);
            // already disconnected, so no problem
        }
    }

    /**
     * Runs each client on its own thread so the accept loop can take the next connection at once.
     */
    private void handleRequest(Socket socket) {
        new Thread(() -> {
            StreamFormat streamFormat = null;
            try {
                CommonUtils.log(Log.DEBUG, "Got request from sink " + this, null);
                final BufferedReader inputStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                final BufferedWriter outputStream = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                // The status line and headers only pile up in the buffered writer until the flush
                // after the blank line. A request rejected before that flush is therefore closed
                // without any response.
                outputStream.write("HTTP/1.1 200 OK\r\n");

                String requestUrl = "";
                final boolean skipWaveHeader;
                {
                    boolean rangeSkipsWaveHeader = false;
                    try {
                        final Context context = WeltaLorApplication.getAppContext();
                        // The version lookup only feeds the Server header, so if it fails, only
                        // that header is left out.
                        final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                        final String serverString = "Server: " + context.getString(R.string.app_name) + "/" + pi.versionName + "\r\n";
                        outputStream.write(serverString);
                    } catch (PackageManager.NameNotFoundException e) {
                        CommonUtils.logException(e);
                    }

                    try {
                        // read first line to detect type of stream
                        requestUrl = inputStream.readLine().toUpperCase();
                    } catch (NullPointerException ex) {
                        // Reached when the client closes before sending a line. requestUrl then
                        // stays empty, no format matches below, and the socket is closed.
                        CommonUtils.log(Log.ERROR, "Could not parse first line of request due to exception: " + ex, null);
                    }
                    CommonUtils.log(Log.DEBUG, "Incoming connection: " + requestUrl, null);

                    // The first enum name found anywhere in the uppercased request line wins. For
                    // example, "GET /WELTALOR.MP3 HTTP/1.1" selects MP3. Enum order decides if
                    // several names match.
                    for (final StreamFormat f : StreamFormat.values()) {
                        if (requestUrl.contains(f.name())) {
                            // found it
                            streamFormat = f;
                            break;
                        }
                    }
                    if (streamFormat == null) {
                        CommonUtils.log(Log.ERROR, "Invalid request '" + requestUrl + "', closing connection!", null);
                        socket.close();
                        return;
                    }

                    CommonUtils.log(Log.DEBUG, "Using " + streamFormat + " for " + this + "!", null);
                    String line;
                    // Reads and logs the remaining request headers up to the blank line that ends
                    // them. Only the Range header of a WAV request changes behaviour.
                    while ((line = inputStream.readLine()) != null) {
                        if (line.isEmpty()) {
                            break;
                        } else {
                            CommonUtils.log(Log.DEBUG, "Received: " + line, null);
                            final String lower = line.toLowerCase();
                            // A WAV request carrying this Range sets the flag that later
                            // suppresses the WaveHeader bytes at the start of the stream.
                            if (streamFormat == StreamFormat.WAV && lower.contains("range: bytes=44-")) {
                                rangeSkipsWaveHeader = true;
                            }
                        }
                    }
                    skipWaveHeader = rangeSkipsWaveHeader;
                }

                outputStream.write("Content-Type: " + streamFormat.mimeType + "\r\n");

                // The DLNA profile name is the enum name, for example MP3, and the flags string is
                // fixed.
                outputStream.write("contentFeatures.dlna.org: DLNA.ORG_PN=" + streamFormat.name() + ";DLNA.ORG_OP=00;DLNA.ORG_FLAGS=01700000000000000000000000000000" + "\r\n");

                outputStream.write("transferMode.dlna.org: Streaming" + "\r\n");

                // disable byte-based seeking
                outputStream.write("Accept-Ranges: none\r\n");

                // make sure we are closing the connection after the stream has ended
                outputStream.write("Connection: close\r\n");

                // make sure we're not buffering the stream anywhere in the stream!
                outputStream.write("Cache-Control: no-cache,no-store,must-revalidate,max-age=0\r\n");

                // add dummy length for WAV streams
                if (streamFormat == StreamFormat.WAV) {
                    outputStream.write("Content-Length: " + AbstractSink.WAVE_CONTENT_LENGTH + "\r\n");
                }

                // The blank line ends the header block, and the flush sends the status and all
                // headers together.
                outputStream.write("\r\n");
                outputStream.flush();

                // Headers are sent for any method, but only a GET gets audio. For example, "HEAD
                // /WELTALOR.MP3 HTTP/1.1" receives the MP3 headers and is then closed.
                if (!requestUrl.startsWith("GET ")) {
                    CommonUtils.log(Log.DEBUG, "Request is not a GET-request, dropping connection!", null);
                    socket.close();
                    return;
                }
                CommonUtils.log(Log.DEBUG, "Request is a GET-request, establishing connection..", null);

                OutputStream audioStreamOutputStream = null;
                try {
                    // The raw socket stream is wrapped again for binary audio. Because the header
                    // writer was already flushed, the audio follows the headers in order.
                    audioStreamOutputStream = new BufferedOutputStream(socket.getOutputStream());

                    if (streamFormat == StreamFormat.WAV && !skipWaveHeader) {
                        // write the static header to the stream
                        new WaveHeader().header(audioStreamOutputStream); // writes directly to stream!
                    }
                    // The stream is registered only after the optional header is written, so audio
                    // written by the manager always follows that header.
                    activeConnections.put(audioStreamOutputStream, streamFormat);
                    publishSinkStateChanged();
                    SinkManager.updateAudioState(HttpSink.this);

                    String line;
                    // Blocks until the client closes, when readLine returns null, or until
                    // disconnect closes the stream, which closes the socket and makes readLine
                    // throw.
                    while ((line = inputStream.readLine()) != null) {
                        CommonUtils.log(Log.DEBUG, "Received: " + line, null);
                    }
                } catch (Exception e) {
                    CommonUtils.log(Log.ERROR, "Exception while listening on client: " + e, null);
                }

                CommonUtils.log(Log.DEBUG, "HTTP-receiver has disconnected.", null);
                // The entry is removed before the stream is closed, so the manager stops writing
                // to it. The state is then published again so the removal is seen.
                if (audioStreamOutputStream != null) {
                    try {
                        activeConnections.remove(audioStreamOutputStream);
                        audioStreamOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }

                publishSinkStateChanged();
                SinkManager.updateAudioState(HttpSink.this);
            } catch (IOException e) {
                CommonUtils.log(Log.DEBUG, "Exception while using client-connection!", e);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    /**
     * Closing each client stream also closes its socket, which ends that client's read loop.
     * Closing the server socket makes the blocked accept throw, which stops the accept thread.
     */
    public void disconnect() {
        setState(SinkState.DISCONNECTING);
        CommonUtils.log(Log.DEBUG, "Stopping server..", null);

        // stop all connected clients
        for (OutputStream audioStreamOutputStream : ((AbstractMap<OutputStream, StreamFormat>) activeConnections).keySet()) {
            try {
                audioStreamOutputStream.close();
            } catch (Exception e) {
                CommonUtils.log(Log.ERROR, "Exception while stopping client!", e);
            }
        }
        activeConnections.clear();

        // A local copy keeps the null check and the close on the same object even if the field
        // changes meanwhile.
        final ServerSocket serverSocket = this.serverSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                CommonUtils.log(Log.ERROR, "Exception while stopping server!", e);
            }

            this.serverSocket = null;
        }
        CommonUtils.log(Log.DEBUG, "Initiated stop of server!", null);

        CommonUtils.log(Log.DEBUG, "Closed socket!", null);

        setState(SinkState.DISCONNECTED);
    }

    public String getBaseUrl() {
        // Throws if the server socket is not open, so callers wrap it. The trailing "/WeltaLor."
        // plus a lowercase format name, such as "mp3", forms a path that the request matching
        // recognises after uppercasing.
        return "http://" + AudioSink.getLocalIpAddress() + ":" + serverSocket.getLocalPort() + "/WeltaLor.";
    }

    @Override
    public String getName() {
        String baseUrl = AudioSink.getLocalIpAddress(); // creates a wellformed name even when the SERVERSOCKET == null (for whatever reason)

        if (getState() == SinkState.CONNECTED && serverSocket != null) {
            try {
                baseUrl = getBaseUrl() + "(" + StreamFormat.MP3.name().toLowerCase()
                        + "/" + StreamFormat.WAV.name().toLowerCase() + ")";
            } catch (Exception ex) {
            }
        }

        return WeltaLorApplication.getAppContext().getString(R.string.sink_name_http, baseUrl);
    }

    @Override
    public String getSinkPrefix() {
        return HttpSink.SINK_PREFIX;
    }

    @Override
    public Class<? extends SinkManagerBase> getSinkManagerClass() {
        return HttpSinkManager.class;
    }

    /**
     * Metadata, artwork, volume and mute are ignored, matching the false answers of the supports
     * methods above.
     */
    @Override
    public void setMeta(String title, String artist, String album) {
    }

    @Override
    public void setArtwork(byte[] art) {
    }

    @Override
    public void sendVolumeCommand(int volume) {
    }

    @Override
    public void sendMuteCommand(boolean muting) {
    }

    public String getUrlForFormat(StreamFormat format) {
        try {
            return getBaseUrl() + format.name().toLowerCase();
        } catch (Exception ex) {
            CommonUtils.log(Log.DEBUG, "Failed to create URL for HTTPSink due to Exception!", ex);
        }

        return "";
    }
}
