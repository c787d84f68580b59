// Stand-in for Apple's com.apple.dnssd.DNSSDException (not served): a checked DNS-SD failure.
package com.apple.dnssd;

public class DNSSDException extends Exception {
    public static final int UNKNOWN = -65537;
    public static final int SERVICENOTRUNNING = -65563;

    public DNSSDException(int errorCode, String message, Throwable cause) {
        super(message, cause);
    }
}
