package app.weltalor.connection;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDEmbedded;
import com.apple.dnssd.DNSSDService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

public abstract class MdnsDiscovery extends DiscoveryBase implements com.apple.dnssd.DNSSDEmbedded.Listener, com.apple.dnssd.BrowseListener {

    public DNSSDService browser = null;

    /**
     * One permit, held while the embedded service runs. It is taken before init, returned by
     * onError and onEnd, and awaited by doStop.
     */
    public final static Semaphore serviceSemaphore = new Semaphore(1);
    /**
     * Discoveries with an active browser. The service starts with the first one and stops after
     * the last one. All changes happen under its lock.
     */
    public final static List<MdnsDiscovery> activeBrowsers = Collections.synchronizedList(new ArrayList<MdnsDiscovery>());

    public CountDownLatch startLatch;

    @Override
    public void doStart() throws InterruptedException {

        // The whole start holds the list lock, so a concurrent doStop cannot stop the service
        // midway.
        synchronized (activeBrowsers) {
            if (activeBrowsers.isEmpty()) {
                CommonUtils.log(Log.DEBUG, "Starting mdns-service..", null);

                try {
                    // Only the caller that gets the permit creates a new latch and initialises the
                    // service. A service left running (e.g. by an interrupted stop) still holds the
                    // permit, so it is asked to exit, as in doStop, until onEnd returns it.
                    while (!serviceSemaphore.tryAcquire()) {
                        CommonUtils.log(Log.DEBUG, "Cannot aquire semaphore!", null);
                        DNSSDEmbedded.exit();
                        Thread.sleep(1_000);
                    }
                    startLatch = new CountDownLatch(1);
                    DNSSDEmbedded.init(this);
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Interrupted in a sleep: the permit is either not taken yet or held by the
                    // started service, whose onEnd returns it.
                    throw e;
                } catch (Throwable t) {
                    // Give the permit back when init fails, so a later start can retry.
                    serviceSemaphore.release();
                    throw t;
                }

                // Wait for one of the service callbacks
                startLatch.await();
                CommonUtils.log(Log.DEBUG, "Started mdns-service!", null);

                Thread.sleep(500);
            }

            if (!activeBrowsers.contains(this)) {
                try {
                    CommonUtils.log(Log.DEBUG, "Starting browser: " + getServiceType(), null);
                    // A failed browse is only logged. The discovery is still added so that doStop
                    // removes it later.
                    browser = DNSSD.browse(getServiceType(), this);
                } catch (Throwable t) {
                    CommonUtils.log(Log.ERROR, "Failed to browse for mdns-devices due to exception!", t);
                }
                activeBrowsers.add(this);
            }
        }
    }

    @Override
    public void doStop(boolean clearCache) {

        synchronized (activeBrowsers) {
            if (activeBrowsers.contains(this)) {
                CommonUtils.log(Log.DEBUG, "Stopping browser: " + getServiceType(), null);
                if (browser != null) {
                    browser.stop();
                }
                activeBrowsers.remove(this);
            }
            // Stop the mdns-service once no browser is left
            if (activeBrowsers.isEmpty()) {
                CommonUtils.log(Log.DEBUG, "Stopping mdns-service..", null);
                try {
                    // While the running service holds the permit, ask it to exit and check again
                    // every second. onEnd returns the permit.
                    while (true) {
                        if (serviceSemaphore.tryAcquire()) {
                            break;
                        }
                        DNSSDEmbedded.exit();

                        Thread.sleep(1_000);
                    }
                    // Released right away so the next doStart can take it.
                    serviceSemaphore.release();
                } catch (InterruptedException e) {
                    // The service may still run and hold the permit; the interrupt is kept for the
                    // caller.
                    Thread.currentThread().interrupt();
                    return;
                }
                CommonUtils.log(Log.DEBUG, "Stopped mdns-service!", null);
            }
        }
    }

    @Override
    public final void onStart() {
        // Unblocks the await in doStart.
        startLatch.countDown();
    }

    @Override
    public final void onError() {
        // Release the semaphore so the service can be started again
        DNSSDEmbedded.listener = null;
        serviceSemaphore.release();
        // Counted down here too, so doStart does not wait forever after a failed start.
        startLatch.countDown();
    }

    @Override
    public final void onEnd() {
        // Release the semaphore once the service has stopped
        DNSSDEmbedded.listener = null;
        serviceSemaphore.release();
        startLatch.countDown();
    }

    public abstract String getServiceType();
}
