// Stand-in for Apple's com.apple.dnssd.DNSSDService (not served): a running DNS-SD operation.
package com.apple.dnssd;

public interface DNSSDService {
    /** Ends the operation; no more callbacks follow. */
    void stop();
}
