package placeholder;

import app.weltalor.sinks.AbstractSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.sinks.server.ServerSinkManager;

import java.net.Socket;

/**
 * A renderer that pulls the live stream from the app's media server. ContentDirectoryService
 * accepted its connection already, so connecting serves the request on that socket; the format is
 * the one the requested URL names. There is no control channel, so there is nothing to start,
 * stop or set.
 */
public class ServerSink extends AbstractSink {
    public static final String SINK_PREFIX = "Server";
    private final Socket socket;

    public ServerSink(Socket socket) {
        // One sink per connection, so a renderer that connects again gets a new sink.
        super(socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
        this.socket = socket;
        setAddress(socket.getInetAddress().getHostAddress());
        setPort(socket.getPort());
        setName(socket.getInetAddress().getHostAddress());
    }

    @Override
    public void connect() {
        setState(SinkState.CONNECTING);
        processRequest(socket);
    }

    @Override
    public float getGlobalProtocolDelayInSeconds() {
        return 0.0f;
    }

    @Override
    public StreamFormat getSinkAudioFormat() {
        return audioFormat;
    }

    @Override
    public Class<? extends SinkManagerBase> getSinkManagerClass() {
        return ServerSinkManager.class;
    }

    @Override
    public String getSinkPrefix() {
        return SINK_PREFIX;
    }

    @Override
    public void sendMuteCommand(boolean muteState) {
    }

    @Override
    public void sendVolumeCommand(int volume) {
    }

    @Override
    public boolean startPlayback(String streamUrl, String coverUrl, String title, String artist, StreamFormat streamFormat) {
        return true;
    }

    @Override
    public void stopPlayback() {
    }

    @Override
    public boolean supportsMuting() {
        return false;
    }

    @Override
    public boolean supportsVolumeControl() {
        return false;
    }
}
