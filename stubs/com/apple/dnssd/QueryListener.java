// Stand-in for Apple's com.apple.dnssd.QueryListener (not served).
package com.apple.dnssd;

public interface QueryListener extends BaseListener {
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl);
}
