package app.weltalor.sinks.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import app.weltalor.connection.ServiceConnector;
import app.weltalor.services.NotificationService;
import app.weltalor.services.UPnPService;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StandInApp;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import standin.upnp.UpnpStandIn;

/**
 * The app as the UPnP tests run it, one test class per JVM as the app has one UPnP service per
 * process: the microphone hears a steady tone (every 16-bit sample 0x1234), the network is up, and
 * UPnPService is created and handed to the connection the app bound while it started. The
 * discoveries restart a few times as the app starts, and a device query cut off by another
 * discovery's restart lists a Sonos or HEOS player wrongly until the next restart: start returns
 * once they have settled, and the tests bring their devices up after it.
 */
public final class UpnpApp {

    public static Application start() throws Exception {
        Application app = StandInApp.device(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    audioData[i] = 0x34;
                    audioData[i + 1] = 0x12;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        Intent bind = new Intent(app, UPnPService.class);
        UPnPService upnp = Robolectric.buildService(UPnPService.class, bind).create().get();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection instanceof ServiceConnector && ((ServiceConnector) connection).serviceType == 0) {
                connection.onServiceConnected(new ComponentName(app, UPnPService.class), upnp.onBind(bind));
            }
        }
        Robolectric.buildService(NotificationService.class).create();
        StandInApp.settle();
        return app;
    }

    public static void waitUntil(BooleanSupplier condition) throws Exception {
        StandInApp.await(condition::getAsBoolean, 300);
    }

    /**
     * Waits until discovery lists the sink equal to the probe and returns the listed instance. The
     * discoveries restart a few times while the app starts (each restart lists the device anew),
     * so the listing is read again once they have settled.
     */
    public static <T extends AudioSink> T discover(T probe) throws Exception {
        waitUntil(() -> SinkManager.findSink(probe) != null);
        StandInApp.settle();
        waitUntil(() -> SinkManager.findSink(probe) != null);
        @SuppressWarnings("unchecked")
        T sink = (T) SinkManager.findSink(probe);
        assertNotNull("not discovered: " + probe, sink);
        return sink;
    }

    /** Sends a stream-control broadcast for the sink, as the app's screens and notification do. */
    public static void send(String action, AudioSink sink, int volume) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_" + action).setPackage(app.getPackageName());
        intent.putExtra("BROADCAST_ACTION_EXTRA_SINK", sink.getSerializedSinkId());
        intent.putExtra("BROADCAST_ACTION_EXTRA_ALLOW_MICROPHONE", true);
        intent.putExtra("BROADCAST_ACTION_EXTRA_VOLUME", volume);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Connects the sink and checks the device pulled the tone in the format it was offered: PCM
     * (big-endian LPCM or little-endian WAV; the end of what arrived, past any leading silence) or
     * MP3 frames.
     */
    public static void connectAndStream(AudioSink sink, UpnpStandIn device, String format) throws Exception {
        send("RECONNECT", sink, 0);
        int enough = format.equals("MP3") ? 2000 : 262144;
        waitUntil(() -> state(sink) == SinkState.CONNECTED && device.audioBytes().length >= enough);
        assertEquals(SinkState.CONNECTED, state(sink));
        assertTone(device.audioBytes(), enough, format);
        // The app sends the stored volume again 1 s after connecting, which clears a mute set
        // before then.
        StandInApp.await(() -> null, 15);
    }

    public static void assertTone(byte[] audio, int enough, String format) {
        assertTrue(audio.length + " bytes", audio.length >= enough);
        if (format.equals("MP3")) {
            assertEquals(0xFF, audio[0] & 0xFF);
            assertEquals(0xE0, audio[1] & 0xE0);
        } else {
            int last = (audio.length - 2) & ~1;
            assertEquals(format.equals("LPCM") ? 0x1234 : 0x3412, (audio[last] & 0xFF) << 8 | (audio[last + 1] & 0xFF));
        }
    }

    /** The state of the listed sink equal to this one (a discovery restart may list a new one). */
    private static SinkState state(AudioSink sink) {
        AudioSink listed = SinkManager.findSink(sink);
        return (listed != null ? listed : sink).getState();
    }

    public static void disconnect(AudioSink sink, UpnpStandIn device) throws Exception {
        send("DISCONNECT", sink, 0);
        waitUntil(() -> state(sink) == SinkState.DISCONNECTED && !device.isStreaming());
        assertEquals(SinkState.DISCONNECTED, state(sink));
        assertFalse(device.isStreaming());
    }
}
