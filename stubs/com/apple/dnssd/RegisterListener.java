// Stand-in for Apple's com.apple.dnssd.RegisterListener (not served).
package com.apple.dnssd;

public interface RegisterListener extends BaseListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);
}
