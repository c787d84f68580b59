package app.weltalor.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.airplay.AirPlaySession;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Browses _raop._tcp through the dnssd stand-in while a receiver is announced on this host, and
 * checks that the resolved service becomes an AirPlay sink with the TXT settings applied.
 */
@RunWith(RobolectricTestRunner.class)
public class MdnsDeviceBrowserTest {

    private static byte[] txt(String... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String e : entries) {
            byte[] b = e.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    @Test
    public void resolvedReceiverBecomesSink() throws Exception {
        MdnsDeviceBrowser browser = new MdnsDeviceBrowser(0);
        browser.doStart();
        try {
            DNSSDRegistration registration = DNSSD.register(0, 0, "0A1B2C3D4E5F@Stand-in", "_raop._tcp", null, null, 7000,
                    new TXTRecord(txt("et=0,1", "md=0,1,2", "pw=false")), new RegisterListener() {
                        @Override
                        public void serviceRegistered(DNSSDRegistration r, int flags, String name, String regType, String domain) {
                        }

                        @Override
                        public void operationFailed(DNSSDService service, int errorCode) {
                        }
                    });
            AirPlaySession sink = null;
            for (int i = 0; i < 150 && sink == null; i++) {
                Thread.sleep(100);
                sink = (AirPlaySession) SinkManager.findSink(new AirPlaySession("0A1B2C3D4E5F@Stand-in"));
            }
            registration.stop();
            assertNotNull(sink);
            // The port is set after the sink is added, so wait for it too.
            for (int i = 0; i < 50 && sink.getPort() != 7000; i++) {
                Thread.sleep(100);
            }
            assertEquals(7000, sink.getPort());
            assertEquals("Stand-in", sink.getName());
            assertTrue(sink.shouldEncrypt());
            assertTrue(sink.isSupportsArtwork());
        } finally {
            browser.doStop(true);
        }
    }
}
