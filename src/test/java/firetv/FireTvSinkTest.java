package firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.StandInApp;
import app.weltalor.sinks.StreamFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sinks.FireTvReceiver;

/**
 * A Fire TV announced on this machine is found by the app's discovery; connecting sends the
 * handshake and the Thrift setMediaSource call with the stream URL and the track as metadata, the
 * TV pulls the captured audio, and disconnecting sends the Thrift stop call.
 */
@RunWith(RobolectricTestRunner.class)
public class FireTvSinkTest {

    @Test
    public void streamsToDiscoveredTv() throws Exception {
        StandInApp.start();
        try (FireTvReceiver tv = new FireTvReceiver(StandInApp.thisMachine())) {
            StandInApp.browsing("_amzn-wplay._tcp");
            tv.announce("amzn.dmp:Stand-in-1", "Living room");
            FireTvSink sink = (FireTvSink) StandInApp.discovered(new FireTvSink("amzn.dmp:Stand-in-1"));
            assertEquals("Living room", sink.getName());

            StandInApp.send("RECONNECT", sink, SinkState.CONNECTED);
            assertTrue(tv.handshakes.get(0).startsWith("POST /whisperlink HTTP/1.0\r\n"));
            FireTvReceiver.Call play = tv.calls.get(0);
            assertEquals("setMediaSource", play.name);
            assertTrue(play.fields.get(1).endsWith("/WeltaLor.WAV"));
            JSONObject track = new JSONObject(play.fields.get(2));
            assertEquals(WeltaLorApplication.getAppContext().getString(R.string.default_streaming_title), track.getString("title"));
            assertEquals("audio/wav", track.getString("type"));
            assertEquals("true", play.fields.get(3));
            assertEquals("false", play.fields.get(4));
            assertEquals("Android-app.weltalor", new JSONObject(play.fields.get(5)).getString("PackageName"));
            assertNotNull(StandInApp.await(() -> tv.media != null && StandInApp.holdsTone(tv.media.bytes()), 100));
            assertEquals("RIFF", new String(tv.media.bytes(), 0, 4, "US-ASCII"));

            StandInApp.send("DISCONNECT", sink, SinkState.DISCONNECTED);
            assertEquals("stop", StandInApp.await(() -> tv.calls.size() == 2 ? tv.calls.get(1).name : null, 50));
            assertTrue(StandInApp.await(() -> tv.media.ended, 50));

            // Each field's length counts its UTF-8 bytes, so a title outside ASCII arrives whole.
            assertTrue(sink.startPlayback("http://127.0.0.1:9/WeltaLor.WAV", "http://127.0.0.1:9/WeltaLor.png", "Grüße aus Köln", "Ärzte", StreamFormat.WAV));
            String named = StandInApp.await(() -> tv.calls.size() == 3 ? tv.calls.get(2).fields.get(2) : null, 50);
            assertEquals("Grüße aus Köln", new JSONObject(String.valueOf(named)).getString("title"));
        }
    }
}
