package roku;

import android.util.Log;

import app.weltalor.sinks.AbstractSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.sinks.roku.RokuSinkManager;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Streams to a Roku player through its External Control Protocol (HTTP on the port of the device
 * description, which RokuDiscovery sets). The player's media channel pulls the MP3 stream from
 * this sink's HTTP server. The player offers no absolute volume, so volume and mute stay local.
 */
public class RokuSink extends AbstractSink {
    public static final String SINK_PREFIX = "Roku";
    // Roku's media player channel, which plays a URL handed to it by ECP input.
    private static final String MEDIA_PLAYER_CHANNEL = "15985";

    public RokuSink(String id) {
        super(id);
    }

    /**
     * Sends an empty ECP POST and returns whether the player answered 2xx.
     */
    private boolean sendCommand(String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + getAddress() + ":" + getPort() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getOutputStream().close();
            int code = connection.getResponseCode();
            CommonUtils.log(Log.DEBUG, "Roku answered " + code + " to " + path, null);
            return code >= 200 && code < 300;
        } catch (IOException e) {
            CommonUtils.log(Log.ERROR, "Failed to send " + path + " to " + this, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public float getGlobalProtocolDelayInSeconds() {
        return 0.0f;
    }

    @Override
    public StreamFormat getSinkAudioFormat() {
        return StreamFormat.MP3;
    }

    @Override
    public Class<? extends SinkManagerBase> getSinkManagerClass() {
        return RokuSinkManager.class;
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
        try {
            String query = "?t=a&u=" + URLEncoder.encode(streamUrl, "UTF-8")
                    + "&k=" + URLEncoder.encode(coverUrl, "UTF-8")
                    + "&songname=" + URLEncoder.encode(title, "UTF-8")
                    + "&artistname=" + URLEncoder.encode(artist, "UTF-8")
                    + "&songformat=" + streamFormat.name().toLowerCase();
            return sendCommand("/input/" + MEDIA_PLAYER_CHANNEL + query);
        } catch (IOException e) {
            CommonUtils.log(Log.ERROR, "Cannot build playback request for " + this, e);
            return false;
        }
    }

    @Override
    public void stopPlayback() {
        sendCommand("/keypress/Home");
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
