// Stand-in for the mDNS responder of a TV or receiver (tests only): announces a stand-in device
// on this machine through the dnssd stand-in, with the TXT entries the device would publish.
package standin.sinks;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Mdns {
    private Mdns() {
    }

    static DNSSDRegistration announce(String name, String type, int port, String... txt) throws DNSSDException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String entry : txt) {
            byte[] b = entry.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        return DNSSD.register(0, 0, name, type, null, null, port, new TXTRecord(out.toByteArray()), new RegisterListener() {
            @Override
            public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
            }

            @Override
            public void operationFailed(DNSSDService service, int errorCode) {
            }
        });
    }
}
