/*
 * Drives a cast receiver as an audio sink. The network constructor opens a ChromeCast client,
 * startPlayback launches a receiver app and loads a live stream, and metadata or artwork updates
 * travel as MetadataRequest messages on the app's custom namespace. startPlayback stores
 * streamUrl, which sendArtwork later reads, so artwork should follow a started playback. When the
 * disconnect-on-mute preference is set at construction, device status events can broadcast a
 * request to disconnect this sink.
 */
package app.weltalor.sinks.chromecast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.BaseSink;
import app.weltalor.sinks.BaseSink.AudioFormat;
import app.weltalor.sinks.SinkSettings;
import app.weltalor.sinks.SinkStatus;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import k2.JsonInclude;
import k2.JsonProperty;

import su.litvak.chromecast.api.v2.ChromeCast;
import su.litvak.chromecast.api.v2.ChromeCastSpontaneousEvent;
import su.litvak.chromecast.api.v2.ChromeCastSpontaneousEventListener;
import su.litvak.chromecast.api.v2.Media;
import su.litvak.chromecast.api.v2.Request;
import su.litvak.chromecast.api.v2.Status;
import su.litvak.chromecast.api.v2.Volume;

import w1.ChromecastSettings;
import w1.MuteRunnable;
import w1.VolumeRunnable;

/**
 * Streams audio to a Chromecast receiver.
 */

public final class ChromecastSink extends BaseSink implements ChromeCastSpontaneousEventListener {
    public static final String SINK_PREFIX = "Chromecast";
    public final ChromeCast chromeCast;
    /**
     * Set by startPlayback and null until then.
     */
    public String streamUrl = null;

    public ChromecastSink(final String sinkId, final String ipAddress, final int port) {
        super(sinkId);
        chromeCast = new ChromeCast(ipAddress, port);
        // The preference is read only here, so changing it later does not affect an existing sink.
        if(WeltaLorApplication.prefs.getBoolean("disconnectOnChromecastMute", false)) {
            chromeCast.registerListener(this);
        }
    }

    public ChromecastSink(final String sinkId) {
        super(sinkId);
        // Leaves chromeCast null; the format, latency, name and capability getters do not use it.
        chromeCast = null;
    }

    @Override
    public AudioFormat getAudioFormat() {
        final SharedPreferences prefs = WeltaLorApplication.prefs;
        // The default of 1 maps to WAV; only a stored 0 selects MP3, and any other value also
        // yields WAV.
        int audioFormat = prefs.getInt("chromecast_audio_format", 1);
        return (audioFormat == 0) ? AudioFormat.MP3 : AudioFormat.WAV;
    }

    @Override
    public float getLatency() {
        return 0.0f;
    }

    @Override
    public String getName() {
        return "Chromecast";
    }

    @Override
    public boolean supportsLive() {
        return true;
    }

    @Override
    public boolean supportsMute() {
        return true;
    }

    @Override
    public boolean supportsVolume() {
        return true;
    }

    @Override
    public boolean supportsMetadata() {
        return true;
    }

    @Override
    public boolean startPlayback(String contentId, String url, String title, String artist, AudioFormat audioFormat) {
        // Replaces every occurrence, e.g. "/WeltaLor.mp3" becomes "/current.mp3". sendArtwork
        // builds its URL from this value.
        streamUrl = url.replace("WeltaLor", "current");
        try {
            final String castId = WeltaLorApplication.getAppContext().getString(R.string.weltalor_chromecast_media_receiver_id_production);
            // Fall back to the default media receiver if forced or if our own receiver is unavailable
            String receiverId = ((WeltaLorApplication.prefs.getBoolean("forceFallbackCastReceiver", false)) || !chromeCast.isAppAvailable(castId)) ? "CC1AD845" : castId;
            chromeCast.launchApp(receiverId);
            final Map<String, Object> image = new HashMap<>();
            // The artwork image points at the stream URL itself, with zero width and height.
            image.put("url", Uri.parse(url).toString());
            image.put("width", 0);
            image.put("height", 0);

            final Map<String, Object> metadata = new HashMap<>();
            metadata.put("title", title);
            metadata.put("images", Collections.singletonList(image));
            metadata.put("metadataType", 3);
            metadata.put("artist", artist);

            Map<String, Object> customData = new HashMap<>();
            customData.put("type", "audio");
            // Loaded as a LIVE stream with the format's MIME type; an IOException from launching
            // or loading is logged and reported as false.
            final Media media = new Media(contentId, audioFormat.mimeType, null, Media.StreamType.LIVE, customData, metadata, null, null);
            chromeCast.load(media);
            return true;
        } catch (IOException e) {
            CommonUtils.log(Log.ERROR, "Failed to start playback due to Exception!", e);
            return false;
        }
    }

    @Override
    public void stopPlayback() {
        try {
            // Any IOException while stopping is swallowed, so stopPlayback never reports a failure
            // to its caller.
            chromeCast.stopApp();
        } catch (IOException ignored) {
        }
    }

    @Override
    public Class<? extends SinkSettings> getSettingsClass() {
        return ChromecastSettings.class;
    }

    @Override
    public void setMuted(boolean muted) {
        // Returns at once because a new thread carries out each change, so the caller never blocks
        // on the network.
        new Thread(new MuteRunnable(this, muted)).start();
    }

    @Override
    public void setVolume(int volume) { new Thread(new VolumeRunnable(this, volume)).start();
    }

    @Override
    public void sendArtwork(byte[] imageData) throws IOException {
        // Sends only the artwork field: streamUrl followed by '?' and the current time in
        // milliseconds, so calls made in different milliseconds produce different URLs.
        final MetadataRequest request = new MetadataRequest(null, null, null, streamUrl + "?" + System.currentTimeMillis());
        chromeCast.send("urn:x-cast:app.weltalor", request);
    }

    @Override
    public void sendMetadata(final String artist, final String album, final String track) throws IOException {
        // artwork is null and is therefore omitted by the NON_NULL rule, so this message carries
        // the text fields only.
        final MetadataRequest request = new MetadataRequest(artist, album, track, null);
        chromeCast.send("urn:x-cast:app.weltalor", request);
    }

    @Override
    public void spontaneousEventReceived(ChromeCastSpontaneousEvent event) {
        // Only STATUS events are handled, and only while the sink is CONNECTED.
        if(event.getType() == ChromeCastSpontaneousEvent.SpontaneousEventType.STATUS) {
            if(state == SinkStatus.State.CONNECTED) {
                Status status = event.getData(Status.class);
                boolean deviceIsMuted = false;
                // For any port other than 8009, a second short-lived connection to the same
                // address reads the device's own volume. The finally block closes it even if
                // getStatus throws, and any IOException is printed and counts as not muted.
                if(chromeCast.getPort() != 8009) {
                    try {
                        final ChromeCast device = new ChromeCast(chromeCast.getAddress());
                        try {
                            Volume deviceVolume = device.getStatus().volume;
                            deviceIsMuted = deviceVolume.muted || deviceVolume.level == 0;
                        } finally {
                            device.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Volume systemVolume = status.volume;
                // Any of three conditions triggers the disconnect: the status reports muted, the
                // level is exactly 0, or the separately checked device is muted or at 0.
                if (systemVolume.muted || (systemVolume.level == 0) || deviceIsMuted) {
                    // Request disconnecting this sink
                    Intent broadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
                    broadcastIntent.putExtra("BROADCAST_ACTION_EXTRA_SINK", getSinkId());
                    WeltaLorApplication.getAppContext().sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    /**
     * Null fields are left out of the serialized message, so one class can carry either text
     * metadata or just an artwork URL.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class MetadataRequest implements Request {
        @JsonProperty
        private final String artist;
        @JsonProperty
        private final String album;
        @JsonProperty
        private final String track;
        @JsonProperty
        private final String artwork;
        /**
         * Not annotated for JSON; it is held only for the Request interface's getter and setter.
         */
        private Long requestId;

        public MetadataRequest(String artist, String album, String track, String artwork) {
            this.artist = artist;
            this.album = album;
            this.track = track;
            this.artwork = artwork;
        }

        @Override
        public Long getRequestId() {
            return requestId;
        }

        @Override
        public void setRequestId(Long requestId) {
            this.requestId = requestId;
        }
    }
}
