package app.weltalor.sinks.heos;

import static app.weltalor.sinks.dlna.UpnpApp.connectAndStream;
import static app.weltalor.sinks.dlna.UpnpApp.disconnect;
import static app.weltalor.sinks.dlna.UpnpApp.discover;
import static app.weltalor.sinks.dlna.UpnpApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.weltalor.connection.UpnpDiscovery;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.dlna.UpnpApp;

import heos.HeosSink;

import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.upnp.UpnpStandIn;

/**
 * A HEOS zone leader is listed as its zone, plays the captured audio, stops on disconnect and is
 * unlisted when it leaves the network.
 */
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

            // the leader leaves the network: the zone's sink goes with it
            device.close();
            Registry registry = UpnpDiscovery.upnpService.getRegistry();
            registry.removeDevice(registry.getRemoteDevice(new UDN(device.udn.substring(5)), true));
            waitUntil(() -> SinkManager.findSink(sink) == null);
            assertNull(SinkManager.findSink(sink));
        }
    }
}
