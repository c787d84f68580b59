package app.weltalor.sinks.sonos;

import static app.weltalor.sinks.dlna.UpnpApp.connectAndStream;
import static app.weltalor.sinks.dlna.UpnpApp.disconnect;
import static app.weltalor.sinks.dlna.UpnpApp.discover;
import static app.weltalor.sinks.dlna.UpnpApp.send;
import static app.weltalor.sinks.dlna.UpnpApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.weltalor.sinks.dlna.UpnpApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.upnp.UpnpStandIn;

/**
 * A Sonos player is listed under its zone group's name, plays the MP3 stream as x-rincon-mp3radio,
 * sets the group volume after a snapshot, and stops on disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class SonosSinkTest {

    @Test
    public void zoneGroupPlaysMp3RadioWithGroupVolume() throws Exception {
        try (UpnpStandIn device = UpnpStandIn.sonos("Living Room")) {
            UpnpApp.start();
            SonosSink sink = discover(new SonosSink(device.udn.substring(5)));
            assertEquals("Living Room", sink.getName());

            connectAndStream(sink, device, "MP3");
            assertTrue(device.streamUrl, device.streamUrl.startsWith("x-rincon-mp3radio://"));
            send("SET_VOLUME", sink, 50);
            waitUntil(() -> device.calls.contains("SetGroupVolume"));
            assertEquals(30, device.volume);
            assertTrue(device.calls.indexOf("SnapshotGroupVolume") < device.calls.indexOf("SetGroupVolume"));

            disconnect(sink, device);
        }
    }
}
