package samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StandInApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sinks.SamsungTv;

/**
 * A Samsung TV announced on this machine is found by the app's discovery; connecting opens the
 * media player's channel, starts the player and hands it the stream with the track, the TV pulls
 * the captured audio, and disconnecting stops the player.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungSinkTest {

    @Test
    public void streamsToDiscoveredTv() throws Exception {
        StandInApp.start();
        try (SamsungTv tv = new SamsungTv(StandInApp.thisMachine())) {
            StandInApp.browsing("_samsungmsf._tcp");
            tv.announce("uuid:stand-in-1", "Bedroom TV");
            SamsungSink sink = (SamsungSink) StandInApp.discovered(new SamsungSink("uuid:stand-in-1"));
            assertEquals("Bedroom TV", sink.getName());

            StandInApp.send("RECONNECT", sink, SinkState.CONNECTED);
            assertTrue(tv.channels.get(0).startsWith("GET /api/v2/channels/samsung.default.media.player?name="));
            assertEquals("ms.application.start", tv.received.get(0).getString("method"));
            JSONObject content = tv.received.get(1).getJSONObject("params").getJSONObject("data");
            assertEquals(WeltaLorApplication.getAppContext().getString(R.string.default_streaming_title), content.getString("title"));
            assertTrue(content.getString("uri").endsWith("/WeltaLor.WAV"));
            assertNotNull(StandInApp.await(() -> tv.media != null && StandInApp.holdsTone(tv.media.bytes()), 100));
            assertEquals("RIFF", new String(tv.media.bytes(), 0, 4, "US-ASCII"));

            StandInApp.send("DISCONNECT", sink, SinkState.DISCONNECTED);
            assertEquals("ms.application.stop", tv.received.get(2).getString("method"));
            assertTrue(StandInApp.await(() -> tv.media.ended, 50));
        }
    }
}
