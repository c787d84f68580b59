/*
 * Callback for a DNS-SD address query. It turns the answer's raw bytes into an InetAddress, caches
 * it in the browser and uses it to register a sink of the kind given at construction. The query is
 * stopped after the first answer, whether the add succeeds, fails or throws. A failed query is
 * only logged.
 */
package app.crash.report;

import android.util.Log;

import app.weltalor.connection.MdnsDeviceBrowser;
import app.weltalor.util.CommonUtils;

import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.TXTRecord;

import java.net.InetAddress;

/**
 * Finishes the add of a resolved mDNS sink once the A record of its host is known. kind 2 adds an
 * AirPlay sink, kind 3 a Chromecast sink and kind 4 a Fire TV sink.
 */
public final class HostAddressListener implements QueryListener {
    public final MdnsDeviceBrowser browser;
    public final String hostName;
    public final String serviceName;
    public final int port;
    public final TXTRecord txtRecord;
    public final String fullName;
    public final int kind;

    public HostAddressListener(MdnsDeviceBrowser browser, String hostName, String serviceName, int port, TXTRecord txtRecord, String fullName, int kind) {
        this.browser = browser;
        this.hostName = hostName;
        this.serviceName = serviceName;
        this.port = port;
        this.txtRecord = txtRecord;
        this.fullName = fullName;
        this.kind = kind;
    }

    @Override
    public void queryAnswered(DNSSDService query, int flags, int ifIndex, String name, int rrtype, int rrclass, byte[] rdata, int ttl) {
        try {
            // getByAddress accepts only 4 or 16 bytes. Any other length throws
            // UnknownHostException, which the catch below logs, and nothing is cached or added.
            InetAddress address = InetAddress.getByAddress(rdata);
            // Cached per interface and host, so the next resolve of this host skips the query.
            browser.resolvedAddresses.put(ifIndex + hostName, address);
            // Any kind other than 2 or 3 falls to default, so it adds a Fire TV sink.
            switch (kind) {
                case 2:
                    if (!MdnsDeviceBrowser.addAirPlaySink(serviceName, address, port, txtRecord)) {
                        CommonUtils.log(Log.ERROR, "Failed to resolve sevice " + fullName, null);
                    }
                    break;
                case 3:
                    // The Chromecast add returns no result here, so a failed add of this kind
                    // writes no log.
                    MdnsDeviceBrowser.addChromecastSink(serviceName, address, port, txtRecord);
                    break;
                default:
                    if (!MdnsDeviceBrowser.addFireTvSink(serviceName, address, port, txtRecord)) {
                        CommonUtils.log(Log.ERROR, "Failed to resolve sevice " + fullName, null);
                    }
                    break;
            }
        } catch (Exception e) {
            CommonUtils.log(Log.ERROR, "Failed to add service " + fullName + " due to exception!", e);
        } finally {
            // Stopping in finally ends the query after this one answer, so further records for the
            // host reach this listener no more.
            query.stop();
        }
    }

    @Override
    public void operationFailed(DNSSDService service, int errorCode) {
        // Only logs: no address is cached and no sink is added, so the service stays unlisted.
        CommonUtils.log(Log.ERROR, "Failed to query address of " + hostName + " due to error: " + errorCode, null);
    }
}
