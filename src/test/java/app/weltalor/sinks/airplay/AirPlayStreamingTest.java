package app.weltalor.sinks.airplay;

import static app.weltalor.sinks.airplay.AirPlaySessionTest.receiverSink;
import static app.weltalor.sinks.airplay.AirPlaySessionTest.send;
import static app.weltalor.sinks.airplay.AirPlaySessionTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.weltalor.proxy.AudioProxy;
import app.weltalor.services.NotificationService;
import app.weltalor.sinks.SinkState;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import recorder.RecorderSettings;
import standin.airplay.RaopReceiver;

/**
 * Captured audio to the stand-in receiver as on a device: the notification service runs, the
 * stream-control broadcast connects the AirPlay sink, microphone capture starts with it and its
 * samples arrive as RTP audio (ALAC, encryption off); the receiver's resend and timing requests are
 * answered, and the disconnect broadcast tears the session down and stops capture. Its own class:
 * the capture receiver registers once per process, on the first use of AudioProxy.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayStreamingTest {

    @BeforeClass
    public static void addProvider() {
        AirPlaySessionTest.addProvider();
    }

    @Test
    public void streamsCapturedAudioUntilDisconnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        RecorderSettings.setAudioSource(1);
        Robolectric.buildService(NotificationService.class).create();
        // The "microphone" hears left 0x1234 and right 0x5678 in every frame, about in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 3 < offset + size; i += 4) {
                    data[i] = 0x34; data[i + 1] = 0x12; data[i + 2] = 0x78; data[i + 3] = 0x56;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        try (RaopReceiver receiver = new RaopReceiver()) {
            AirPlaySession sink = receiverSink(receiver, "A1B2C3D4E5F6@Streaming");
            send("app.weltalor.BROADCAST_ACTION_RECONNECT", sink);
            waitUntil(() -> receiver.audioPackets.size() >= 20);
            assertEquals(SinkState.CONNECTED, sink.getState());
            byte[] first = receiver.audioPackets.get(0);
            assertEquals(0xE0, first[1] & 0xff);
            assertEquals(0x60, receiver.audioPackets.get(1)[1] & 0xff);
            // An uncompressed ALAC frame: the samples start 23 bits into the payload.
            assertEquals(0x1234, bits(first, 12 * 8 + 23, 16));
            assertEquals(0x5678, bits(first, 12 * 8 + 39, 16));
            assertTrue(count(receiver.controlPackets, 0xD4) >= 1);

            // The receiver asks for two lost packets and for the time, as it does while playing.
            int seq = (first[2] & 0xff) << 8 | (first[3] & 0xff);
            receiver.requestResend(seq + 3, 2);
            receiver.requestTiming(0x0000100000000000L);
            waitUntil(() -> count(receiver.controlPackets, 0xD6) == 2 && receiver.timingReplies.size() == 1);
            assertEquals(0xD3, receiver.timingReplies.get(0)[1] & 0xff);

            send("app.weltalor.BROADCAST_ACTION_DISCONNECT", sink);
            waitUntil(() -> sink.getState() == SinkState.DISCONNECTED && AudioProxy.worker == null);
            assertNotNull(receiver.find("FLUSH"));
            assertNotNull(receiver.find("TEARDOWN"));
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    private static int bits(byte[] data, int from, int count) {
        int value = 0;
        for (int i = from; i < from + count; i++) {
            value = value << 1 | (data[i >> 3] >> (7 - (i & 7))) & 1;
        }
        return value;
    }

    private static int count(List<byte[]> packets, int type) {
        int n = 0;
        for (byte[] p : new ArrayList<>(packets)) {
            if ((p[1] & 0xff) == type) n++;
        }
        return n;
    }
}
