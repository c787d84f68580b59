/*
 * Plays a live audio stream on a Cast device through a ChromeCast client. startPlayback launches a
 * receiver app, either the configured one or the default media receiver as fallback, and loads the
 * stream with title, artist and artwork; it also stores the artwork URL that setArtwork later
 * sends, so it must run first. setMeta and setArtwork send requests on a custom namespace. Mute
 * and volume commands run on new threads. When the disconnect-on-mute preference is set at
 * construction, status events that report mute or zero volume broadcast a disconnect intent.
 */
package app.weltalor.chromecast;

import android.content.Intent;
import android.net.Uri;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.AbstractSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.sinks.DisconnectOrMuteTask;
import app.weltalor.sinks.chromecast.ChromecastSinkManager;
import app.weltalor.ui3.DeferredAction;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import su.litvak.chromecast.api.v2.ChromeCast;
import su.litvak.chromecast.api.v2.ChromeCastSpontaneousEvent;
import su.litvak.chromecast.api.v2.ChromeCastSpontaneousEventListener;
import su.litvak.chromecast.api.v2.Media;
import su.litvak.chromecast.api.v2.Status;
import su.litvak.chromecast.api.v2.Volume;

public final class ChromecastSink extends AbstractSink implements ChromeCastSpontaneousEventListener {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
    public static final String SINK_PREFIX = "Chromecast";
    private final ChromeCast chromecast;
    private String dynamicArtworkUrl;

    /**
     * No device client is created, so the methods that talk to the device need the other
     * constructor.
     */
    public ChromecastSink(String name) {
        super(name);
        this.dynamicArtworkUrl = null;
        this.chromecast = null;
    }

    public ChromecastSink(String name, String address, int port) {
        super(name);
        this.dynamicArtworkUrl = null;
        this.chromecast = new ChromeCast(address, port);
        // The preference is read only here, so changing it later does not affect sinks already
        // built.
        if (WeltaLorApplication.preferences.getBoolean("disconnectOnChromecastMute", false)) {
            this.chromecast.registerListener(this);
        }
    }

    public static StreamFormat getAudioFormat() {
        // Any stored value other than 0, including the default 1, selects WAV; 0 selects MP3.
        return (WeltaLorApplication.preferences.getInt("chromecast_audio_format", 1) != 0) ? StreamFormat.WAV : StreamFormat.MP3;
    }

    /**
     * Static entry to the private applyMute.
     */
    public static void invokeMuteCommand(ChromecastSink chromecastSink, boolean muted) {
        chromecastSink.applyMute(muted);
    }

    public static void invokeVolumeCommand(ChromecastSink chromecastSink, int volume) {
        chromecastSink.applyVolume(volume);
    }

    private void sendMessage(MetadataRequest metadataRequest) throws IOException {
        this.chromecast.send("urn:x-cast:app.weltalor", metadataRequest);
    }

    @Override
    public float getGlobalProtocolDelayInSeconds() {
        return 0.0F;
    }

    @Override
    public StreamFormat getSinkAudioFormat() {
        return getAudioFormat();
    }

    @Override
    public Class<? extends SinkManagerBase> getSinkManagerClass() {
        return ChromecastSinkManager.class;
    }

    @Override
    public String getSinkPrefix() {
        return SINK_PREFIX;
    }

    @Override
    public boolean isSupportsArtwork() {
        return true;
    }

    @Override
    public boolean isSupportsMetaData() {
        return true;
    }

    private void applyMute(boolean muted) {
        try {
            this.chromecast.setMuted(muted);
        } catch (IOException e) {
            CommonUtils.logException(e);
        }
    }

    private void applyVolume(int volume) {
        try {
            // The device takes a fraction, so 50 becomes 0.5; the value is divided by 100 without
            // clamping.
            this.chromecast.setVolume(volume / 100.0f);
        } catch (IOException e) {
            CommonUtils.log(6, "Failed to update volume due to Exception", e);
        }
    }

    @Override
    public void sendMuteCommand(boolean muted) {
        // Each call starts a new thread, so the caller returns before the device is updated.
        new Thread(new DisconnectOrMuteTask(this, muted, 1)).start();
    }

    @Override
    public void sendVolumeCommand(int volume) {
        new Thread(new DeferredAction(volume, 3, this)).start();
    }

    @Override
    public void setArtwork(byte[] artwork) throws IOException {
        // the timestamp makes the receiver fetch the artwork again
        StringBuilder builder = new StringBuilder();
        // Built from the URL stored by startPlayback; the artwork bytes themselves are not sent.
        builder.append(this.dynamicArtworkUrl);
        builder.append("?");
        builder.append(System.currentTimeMillis());
        sendMessage(new MetadataRequest((String) null, (String) null, (String) null, builder.toString()));
    }

    @Override
    public void setMeta(String title, String artist, String album) throws IOException {
        // Artist, album and title fill the first three slots of the request, and the fourth, where
        // setArtwork puts the artwork URL, stays null.
        sendMessage(new MetadataRequest(artist, album, title, (String) null));
    }

    @Override
    public void spontaneousEventReceived(ChromeCastSpontaneousEvent chromeCastSpontaneousEvent) {
        // Only status events count, and only while this sink is connected.
        if (chromeCastSpontaneousEvent.getType() == ChromeCastSpontaneousEvent.SpontaneousEventType.STATUS && this.getState() == SinkState.CONNECTED) {
            Status status = chromeCastSpontaneousEvent.getData(Status.class);
            boolean mutedOnDevice = false;
            // on a non-default port the device's own volume is checked as well
            if (this.chromecast.getPort() != 8009) {
                try {
                    // A second connection on the default port reads the device volume and is
                    // closed after the check, also when the check fails.
                    ChromeCast chromeCast = new ChromeCast(this.chromecast.getAddress());
                    try {
                        Volume volume = chromeCast.getStatus().volume;
                        // Either the mute flag or a level of exactly 0 counts as muted.
                        if (volume.muted || volume.level.floatValue() == 0.0F) {
                            mutedOnDevice = true;
                        }
                    } finally {
                        chromeCast.disconnect();
                    }
                } catch (IOException e) {
                    // A failed check leaves mutedOnDevice false, so the decision rests on the
                    // event's volume alone.
                    e.printStackTrace();
                }
            }
            Volume reportedVolume = status.volume;
            if (reportedVolume.muted || reportedVolume.level.floatValue() == 0.0F || mutedOnDevice) {
                Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT");
                intent.putExtra("BROADCAST_ACTION_EXTRA_SINK", getSerializedSinkId());
                // Limits delivery to this app's own package; the extra carries the serialized id
                // of this sink.
                intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
                WeltaLorApplication.getAppContext().sendBroadcast(intent);
            }
        }
    }

    @Override
    public boolean startPlayback(String streamUrl, String artworkUrl, String title, String artist, StreamFormat streamFormat) {
        // Later artwork refreshes use this URL with every "WeltaLor" replaced by "current";
        // artworkUrl must be non-null.
        this.dynamicArtworkUrl = artworkUrl.replace("WeltaLor", "current");
        try {
            String receiverId = WeltaLorApplication.getAppContext().getString(R.string.weltalor_chromecast_media_receiver_id_production);
            // The fallback receiver is used when the preference forces it or the device does not
            // offer the configured app.
            if (WeltaLorApplication.preferences.getBoolean("forceFallbackCastReceiver", false) || !this.chromecast.isAppAvailable(receiverId)) {
                receiverId = DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
            }
            this.chromecast.launchApp(receiverId);
            HashMap image = new HashMap();
            image.put("url", Uri.parse(artworkUrl).toString());
            image.put("width", 0);
            image.put("height", 0);
            HashMap metadata = new HashMap();
            metadata.put("title", title);
            metadata.put("images", Collections.singletonList(image));
            metadata.put("metadataType", 3);
            metadata.put("artist", artist);
            HashMap customData = new HashMap();
            customData.put("type", "audio");
            // The stream is loaded as LIVE, with the MIME type taken from the requested format.
            this.chromecast.load(new Media(streamUrl, streamFormat.mimeType, null, Media.StreamType.LIVE, customData, metadata, null, null));
            return true;
        } catch (IOException e) {
            CommonUtils.log(6, "Failed to start playback due to Exception!", e);
            return false;
        }
    }

    @Override
    public void stopPlayback() {
        try {
            // A failure to stop the app is ignored.
            this.chromecast.stopApp();
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean supportsMuting() {
        return true;
    }

    @Override
    public boolean supportsVolumeControl() {
        return true;
    }
}
