package app.weltalor.sinks.dlna;

import static app.weltalor.sinks.dlna.UpnpApp.connectAndStream;
import static app.weltalor.sinks.dlna.UpnpApp.disconnect;
import static app.weltalor.sinks.dlna.UpnpApp.discover;
import static app.weltalor.sinks.dlna.UpnpApp.send;
import static app.weltalor.sinks.dlna.UpnpApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.upnp.UpnpStandIn;

/**
 * A DLNA renderer on the network becomes a sink and plays the captured audio: SSDP discovery,
 * SetAVTransportURI and Play, the renderer pulling LPCM, volume and mute, a volume change on the
 * renderer coming back over GENA, and Stop on disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaSinkTest {

    @Test
    public void rendererPlaysTakesVolumeAndMuteReportsVolumeAndStops() throws Exception {
        UpnpApp.start();
        try (UpnpStandIn device = UpnpStandIn.dlna()) {
            DlnaSink sink = discover(new DlnaSink(device.udn.substring(5)));
            assertEquals("Stand-in MediaRenderer", sink.getName());

            connectAndStream(sink, device, "LPCM");
            assertEquals("SetAVTransportURI", device.calls.get(0));
            assertEquals("Play", device.calls.get(1));
            assertTrue(device.inputs.get("CurrentURIMetaData").contains("DLNA.ORG_PN=LPCM"));

            // 50 % of the renderer's range 0..60
            send("SET_VOLUME", sink, 50);
            waitUntil(() -> device.volume == 30);
            assertEquals(30, device.volume);
            send("MUTE", sink, 0);
            waitUntil(() -> device.muted);
            assertTrue(device.muted);

            device.changeVolumeOnDevice(45);
            waitUntil(() -> sink.getVolume() == 75);
            assertEquals(75, sink.getVolume());

            disconnect(sink, device);
            assertEquals("Stop", device.calls.get(device.calls.size() - 1));
        }
    }
}
