// Stand-in for Apple's com.apple.dnssd.BaseListener (not served).
package com.apple.dnssd;

public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}
