/*
 * Base for one protocol's device discovery. Each instance owns a single-thread executor.
 * scheduleDiscovery queues a DiscoveryRestartTask on it, so restarts for one discovery run one at
 * a time, in the order they were scheduled. Subclasses supply the sink type, the protocol name and
 * the start and stop logic.
 */
package app.weltalor.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.util.CommonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DiscoveryBase {

    /**
     * One worker thread, so a queued restart never overlaps the stop or start of an earlier one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public abstract Class getSinkType();

    public abstract void doStop(boolean clearCache);
    public abstract void doStart() throws InterruptedException;

    public abstract String getProtocolName();

    /** Whether the discovery needs a connected network to be started */
    public boolean canDiscover() {
        return true;
    }

    public void clearCaches() {
        CommonUtils.log(Log.DEBUG, "Clearing caches for " + getProtocolName() + "!", null);
    }

    public WifiManager.MulticastLock multicastLock = null;

    public final void scheduleDiscovery(boolean clearCache, boolean cancelDiscovery) {

        // The lock is created only once, even when several threads schedule at the same time.
        synchronized (this) {
            if (multicastLock == null) {
                final WifiManager wifiMgr = (WifiManager) WeltaLorApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null) {
                    multicastLock = wifiMgr.createMulticastLock(getProtocolName());
                    // Not reference counted: a single release frees the lock however many acquires
                    // came before, so repeated restarts cannot pile up holds.
                    multicastLock.setReferenceCounted(false);
                }
            }
        }

        // The task constructor takes cancelDiscovery before clearCache, the reverse of this
        // method's parameter order.
        executor.submit(new DiscoveryRestartTask(this, cancelDiscovery, clearCache));
    }
}
