// Stand-in for the mDNS responder of a TV or receiver (tests only): announces a stand-in device
// on the address it serves from, with its own jmdns responder as a device has its own (the app's
// discovery restarts its responder), and the TXT entries the device would publish.
package standin.sinks;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

final class Mdns {
    private Mdns() {
    }

    /** Registers name under type (e.g. "_googlecast._tcp"); closing the answer withdraws it. */
    static JmDNS announce(InetAddress address, String name, String type, int port, String... txt) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        for (String entry : txt) {
            entries.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
        JmDNS responder = JmDNS.create(address, "stand-in");
        responder.registerService(ServiceInfo.create(type + ".local.", name, port, 0, 0, entries));
        return responder;
    }
}
