package app.weltalor.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StandInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sinks.CastReceiver;

/**
 * A Cast receiver announced on this machine is found by the app's discovery; connecting launches
 * the default media receiver (the app's own receiver is not available on it), loads the stream,
 * which the receiver pulls with the captured audio; volume, mute and track metadata reach it, and
 * disconnecting stops the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastSinkTest {

    @Test
    public void streamsToDiscoveredReceiver() throws Exception {
        StandInApp.start();
        try (CastReceiver receiver = new CastReceiver(StandInApp.thisMachine(), ChromecastSink.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)) {
            StandInApp.browsing("_googlecast._tcp");
            receiver.announce("Chromecast-Stand-in-1", "Kitchen");
            ChromecastSink sink = (ChromecastSink) StandInApp.discovered(new ChromecastSink("Chromecast-Stand-in-1"));
            assertEquals("Kitchen", sink.getName());

            StandInApp.send("RECONNECT", sink, SinkState.CONNECTED);
            assertEquals(ChromecastSink.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, receiver.runningApp());
            assertNotNull(StandInApp.await(() -> receiver.media != null && StandInApp.holdsTone(receiver.media.bytes()), 100));
            assertEquals("HTTP/1.1 200 OK", receiver.media.status);
            assertEquals("RIFF", new String(receiver.media.bytes(), 0, 4, "US-ASCII"));

            // The stored level is sent on connect and again a second later, which clears a mute.
            assertTrue(StandInApp.await(() -> receiver.received.stream().filter(m -> m.contains("SET_VOLUME")).count() == 2, 50));
            sink.setVolume(40);
            assertEquals(0.4, StandInApp.await(() -> Math.abs(receiver.level() - 0.4) < 0.001 ? receiver.level() : null, 50), 0.001);
            sink.setMute(true);
            assertTrue(StandInApp.await(receiver::muted, 50));
            SinkManager.setMetadata("Stand-in Artist", "Stand-in Album", "Stand-in Track");
            assertNotNull(StandInApp.await(() -> receiver.received.stream()
                    .filter(m -> m.startsWith("urn:x-cast:app.weltalor ") && m.contains("Stand-in Track")).findFirst().orElse(null), 50));

            StandInApp.send("DISCONNECT", sink, SinkState.DISCONNECTED);
            assertEquals(null, receiver.runningApp());
            assertTrue(StandInApp.await(() -> receiver.media.ended, 50));
        }
    }
}
