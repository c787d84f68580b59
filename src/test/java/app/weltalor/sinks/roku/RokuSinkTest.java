package app.weltalor.sinks.roku;

import static app.weltalor.sinks.dlna.UpnpApp.connectAndStream;
import static app.weltalor.sinks.dlna.UpnpApp.disconnect;
import static app.weltalor.sinks.dlna.UpnpApp.discover;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.weltalor.sinks.dlna.UpnpApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roku.RokuSink;
import standin.upnp.UpnpStandIn;

/**
 * A Roku player found over SSDP is reached by ECP on its description's port: its media player is
 * handed the MP3 stream, which it pulls, and Home leaves it on disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class RokuSinkTest {

    @Test
    public void mediaPlayerPullsStreamAndGoesHome() throws Exception {
        UpnpApp.start();
        try (UpnpStandIn device = UpnpStandIn.roku()) {
            RokuSink sink = discover(new RokuSink(device.udn.substring(5)));

            connectAndStream(sink, device, "MP3");
            assertTrue(device.calls.get(0), device.calls.get(0).startsWith("POST /input/"));
            disconnect(sink, device);
            assertEquals("POST /keypress/Home", device.calls.get(device.calls.size() - 1));
        }
    }
}
