// Stand-in for Apple's com.apple.dnssd.DNSSDRegistration (not served): a registered service.
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
