// Stand-in for Apple's com.apple.dnssd.DNSSD (not served): browse, resolve, queryRecord and
// register are carried out by the jmdns responder that DNSSDEmbedded.init started. Callbacks
// come on worker threads, as with the native service.
package com.apple.dnssd;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public final class DNSSD {

    /** Host name (as given to serviceResolved) to its IPv4 address, filled by resolve. */
    static final Map<String, Inet4Address> hostAddresses = new ConcurrentHashMap<>();

    private static final long RESOLVE_TIMEOUT_MS = 6000;

    private DNSSD() {
    }

    private static String withDot(String s) {
        return s.endsWith(".") ? s : s + ".";
    }

    private static String jmdnsType(String regType, String domain) {
        return withDot(regType) + withDot(domain == null || domain.isEmpty() ? "local" : domain);
    }

    private static void async(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** "name.regtype.domain." with dots and backslashes in the name escaped. */
    public static String constructFullName(String serviceName, String regType, String domain) throws DNSSDException {
        StringBuilder sb = new StringBuilder();
        // Only dots and backslashes get escaped; the native call also writes control characters
        // and spaces as decimal \DDD escapes.
        for (char c : serviceName.toCharArray()) {
            if (c == '.' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('.').append(jmdnsType(regType, domain)).toString();
    }

    public static DNSSDService browse(final String regType, final BrowseListener listener) throws DNSSDException {
        final JmDNS jmdns = DNSSDEmbedded.running();
        final String type = jmdnsType(regType, "local");
        final DNSSDService[] handle = new DNSSDService[1];
        final ServiceListener adapter = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                // Flags and ifIndex are always 0 and the domain always local., where the native
                // browse reports the interface index and flags such as more-coming.
                listener.serviceFound(handle[0], 0, 0, event.getName(), withDot(regType), "local.");
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                listener.serviceLost(handle[0], 0, 0, event.getName(), withDot(regType), "local.");
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
            }
        };
        handle[0] = new DNSSDService() {
            @Override
            public void stop() {
                jmdns.removeServiceListener(type, adapter);
            }
        };
        jmdns.addServiceListener(type, adapter);
        return handle[0];
    }

    public static DNSSDService resolve(int flags, final int ifIndex, final String serviceName, final String regType,
                                       final String domain, final ResolveListener listener) throws DNSSDException {
        final JmDNS jmdns = DNSSDEmbedded.running();
        final String fullName = constructFullName(serviceName, regType, domain);
        final boolean[] stopped = new boolean[1];
        final DNSSDService handle = new DNSSDService() {
            @Override
            public void stop() {
                stopped[0] = true;
            }
        };
        async("dnssd-resolve", new Runnable() {
            @Override
            public void run() {
                ServiceInfo info = jmdns.getServiceInfo(jmdnsType(regType, domain), serviceName, RESOLVE_TIMEOUT_MS);
                if (stopped[0]) {
                    return;
                }
                // Resolution is one-shot with a 6-second limit and ends in operationFailed, while
                // the native resolve keeps waiting until stopped.
                if (info == null || info.getPort() == 0) {
                    listener.operationFailed(handle, DNSSDException.UNKNOWN);
                    return;
                }
                String host = info.getServer();
                Inet4Address[] addresses = info.getInet4Addresses();
                if (addresses.length > 0) {
                    hostAddresses.put(host, addresses[0]);
                }
                listener.serviceResolved(handle, 0, ifIndex, fullName, host, info.getPort(), new TXTRecord(info.getTextBytes()));
            }
        });
        return handle;
    }

    /** Answers A/IN queries only: from the addresses resolve saw, else from the system resolver. */
    public static DNSSDService queryRecord(int flags, final int ifIndex, final String serviceName, final int rrtype,
                                           final int rrclass, final QueryListener listener) throws DNSSDException {
        final boolean[] stopped = new boolean[1];
        final DNSSDService handle = new DNSSDService() {
            @Override
            public void stop() {
                stopped[0] = true;
            }
        };
        async("dnssd-query", new Runnable() {
            @Override
            public void run() {
                InetAddress address = hostAddresses.get(serviceName);
                if (address == null && rrtype == 1 && rrclass == 1) {
                    try {
                        for (InetAddress a : InetAddress.getAllByName(serviceName)) {
                            if (a instanceof Inet4Address) {
                                address = a;
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (stopped[0]) {
                    return;
                }
                // Only A records in class IN are answered, and finding none ends in
                // operationFailed; the native query takes any record type and keeps waiting.
                if (address == null || rrtype != 1 || rrclass != 1) {
                    listener.operationFailed(handle, DNSSDException.UNKNOWN);
                    return;
                }
                // The TTL is fixed at 120 seconds.
                listener.queryAnswered(handle, 0, ifIndex, serviceName, rrtype, rrclass, address.getAddress(), 120);
            }
        });
        return handle;
    }

    public static DNSSDRegistration register(int flags, int ifIndex, final String serviceName, final String regType,
                                             String domain, String host, int port, TXTRecord txtRecord,
                                             final RegisterListener listener) throws DNSSDException {
        final JmDNS jmdns = DNSSDEmbedded.running();
        // The host, flags and ifIndex arguments are ignored.
        final ServiceInfo info = ServiceInfo.create(jmdnsType(regType, domain), serviceName, port, 0, 0,
                txtRecord == null ? new byte[0] : txtRecord.getRawBytes());
        final DNSSDRegistration registration = new DNSSDRegistration() {
            @Override
            public void stop() {
                jmdns.unregisterService(info);
            }
        };
        async("dnssd-register", new Runnable() {
            @Override
            public void run() {
                try {
                    jmdns.registerService(info);
                    listener.serviceRegistered(registration, 0, info.getName(), withDot(regType), "local.");
                } catch (Exception e) {
                    listener.operationFailed(registration, DNSSDException.UNKNOWN);
                }
            }
        });
        return registration;
    }
}
