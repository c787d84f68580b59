// Stand-in for Apple's embedded com.apple.dnssd.DNSSDEmbedded (not served): instead of the
// native mDNSResponder thread it starts and stops one jmdns responder on the first usable
// IPv4 interface, or on the address the system property com.apple.dnssd.address names (the tests
// point it at 127.0.0.1). init always answers through the listener (onStart or onError), exit
// through onEnd.
package com.apple.dnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.jmdns.JmDNS;

public final class DNSSDEmbedded {

    public interface Listener {
        void onStart();

        void onError();

        void onEnd();
    }

    public static volatile Listener listener;

    static volatile JmDNS jmdns;

    private DNSSDEmbedded() {
    }

    public static void init(final Listener l) {
        listener = l;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String bind = System.getProperty("com.apple.dnssd.address");
                    InetAddress address = bind != null ? InetAddress.getByName(bind) : findAddress();
                    JmDNS created = address != null ? JmDNS.create(address) : JmDNS.create();
                    synchronized (DNSSDEmbedded.class) {
                        jmdns = created;
                    }
                    l.onStart();
                } catch (Throwable e) {
                    l.onError();
                }
            }
        }, "dnssd-embedded");
        t.setDaemon(true);
        t.start();
    }

    public static void exit() {
        JmDNS running;
        Listener l;
        synchronized (DNSSDEmbedded.class) {
            running = jmdns;
            jmdns = null;
            l = listener;
        }
        if (running != null) {
            try {
                running.close();
            } catch (IOException ignored) {
            }
        }
        if (l != null) {
            l.onEnd();
        }
    }

    static JmDNS running() throws DNSSDException {
        JmDNS j = jmdns;
        if (j == null) {
            throw new DNSSDException(DNSSDException.SERVICENOTRUNNING, "mDNS service is not running", null);
        }
        return j;
    }

    /** First IPv4 address of an up, multicast-capable, non-loopback interface. */
    private static InetAddress findAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback() || !ni.supportsMulticast()) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address) {
                    return a;
                }
            }
        }
        return null;
    }
}
