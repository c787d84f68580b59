package app.weltalor.sinks.sonos;

import static app.weltalor.sinks.dlna.UpnpApp.connectAndStream;
import static app.weltalor.sinks.dlna.UpnpApp.disconnect;
import static app.weltalor.sinks.dlna.UpnpApp.discover;
import static app.weltalor.sinks.dlna.UpnpApp.send;
import static app.weltalor.sinks.dlna.UpnpApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadata;

import app.weltalor.sinks.StandInApp;
import app.weltalor.sinks.dlna.UpnpApp;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import recorder.RecorderSettings;

import standin.upnp.UpnpStandIn;

/**
 * A Sonos player is listed under its zone group's name, plays the MP3 stream as x-rincon-mp3radio,
 * sets the group volume after a snapshot, takes the track as ICY metadata, and stops on disconnect.
 * A player without RenderingControl is listed as well.
 */
@RunWith(RobolectricTestRunner.class)
public class SonosSinkTest {

    @Test
    public void zoneGroupPlaysMp3RadioWithGroupVolume() throws Exception {
        UpnpApp.start();
        try (UpnpStandIn device = UpnpStandIn.sonos("Living Room")) {
            SonosSink sink = discover(new SonosSink(device.udn.substring(5)));
            assertEquals("Living Room", sink.getName());

            // The pull's "Icy-MetaData" header is read the same under a Turkish default locale.
            Locale locale = Locale.getDefault();
            Locale.setDefault(new Locale("tr"));
            try {
                connectAndStream(sink, device, "MP3");
            } finally {
                Locale.setDefault(locale);
            }
            assertTrue(device.streamUrl, device.streamUrl.startsWith("x-rincon-mp3radio://"));
            send("SET_VOLUME", sink, 50);
            waitUntil(() -> device.volume == 30);
            assertEquals(30, device.volume);
            assertTrue(device.calls.indexOf("SnapshotGroupVolume") < device.calls.indexOf("SetGroupVolume"));
            // Without SetMute the mute goes out as volume 0; the player's report of 0 keeps it.
            send("MUTE", sink, 0);
            waitUntil(() -> device.volume == 0);
            device.changeVolumeOnDevice(0);
            StandInApp.settle();
            assertTrue(sink.isMuted());
            assertEquals(0, device.volume);

            // The radio pull asks for ICY metadata, so the track the app is told reaches it (the app
            // takes track metadata while it captures playback, not the microphone).
            RecorderSettings.setAudioSource(3);
            Intent track = new Intent("app.weltalor.services.BROADCAST_ACTION_UPDATE_META_DATA").setPackage(RuntimeEnvironment.getApplication().getPackageName());
            track.putExtra(MediaMetadata.METADATA_KEY_TITLE, "Title").putExtra(MediaMetadata.METADATA_KEY_ARTIST, "Artist").putExtra(MediaMetadata.METADATA_KEY_ALBUM, "Album");
            RuntimeEnvironment.getApplication().sendBroadcast(track);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            waitUntil(() -> String.valueOf(device.media.icyMetadata).contains("Title'"));
            assertEquals("StreamTitle='Album - Artist - Title';", device.media.icyMetadata);

            disconnect(sink, device);
        }
        // a zone player without RenderingControl is listed as well
        try (UpnpStandIn device = UpnpStandIn.sonos("Kitchen", false)) {
            assertEquals("Kitchen", discover(new SonosSink(device.udn.substring(5))).getName());
        }
    }
}
