// Stand-in for Apple's com.apple.dnssd.BrowseListener (not served).
package com.apple.dnssd;

public interface BrowseListener extends BaseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
