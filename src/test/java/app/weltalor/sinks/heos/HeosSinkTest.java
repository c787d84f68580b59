package app.weltalor.sinks.heos;

import static app.weltalor.sinks.dlna.UpnpApp.connectAndStream;
import static app.weltalor.sinks.dlna.UpnpApp.disconnect;
import static app.weltalor.sinks.dlna.UpnpApp.discover;
import static org.junit.Assert.assertEquals;

import app.weltalor.sinks.dlna.UpnpApp;

import heos.HeosSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.upnp.UpnpStandIn;

/** A HEOS zone leader is listed as its zone, plays the captured audio and stops on disconnect. */
@RunWith(RobolectricTestRunner.class)
public class HeosSinkTest {

    @Test
    public void zoneLeaderPlaysAndStops() throws Exception {
        UpnpApp.start();
        try (UpnpStandIn device = UpnpStandIn.heos("zone-1", "Kitchen")) {
            HeosSink sink = discover(new HeosSink("zone-1"));
            assertEquals("Kitchen", sink.getName());

            connectAndStream(sink, device, "LPCM");
            disconnect(sink, device);
            assertEquals("Stop", device.calls.get(device.calls.size() - 1));
        }
    }
}
