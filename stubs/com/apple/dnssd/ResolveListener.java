// Stand-in for Apple's com.apple.dnssd.ResolveListener (not served).
package com.apple.dnssd;

public interface ResolveListener extends BaseListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord);
}
