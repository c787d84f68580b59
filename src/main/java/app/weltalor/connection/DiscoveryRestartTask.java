/*
 * Restarts one discovery on its executor. It drops the multicast lock, reloads the sinks of the
 * discovery's sink type and stops the discovery. It clears caches when asked, or when the protocol
 * is disabled. It then starts the discovery again, and reacquires the lock, only if the enable
 * preference, network and screen conditions all hold. Failures in stop and start are logged and
 * not thrown, so the executor thread carries on.
 */
package app.weltalor.connection;

import android.net.wifi.WifiManager;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.StreamControlBroadcastReceiver;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.util.CommonUtils;

import app.weltalor.receivers.NetworkStateReceiver;
import app.weltalor.receivers.ScreenStateReceiver;

public final class DiscoveryRestartTask implements Runnable {

    public final boolean clearCache;
    public final DiscoveryBase discovery;

    public final boolean cancelDiscovery;

    public DiscoveryRestartTask(DiscoveryBase discovery, boolean cancelDiscovery, boolean clearCache) {
        this.discovery = discovery;
        this.cancelDiscovery = cancelDiscovery;
        this.clearCache = clearCache;
    }

    @Override
    public void run() {

        final boolean cancelDiscovery = this.cancelDiscovery;
        final DiscoveryBase discovery = this.discovery;

        final WifiManager.MulticastLock multicastLock = discovery.multicastLock;
        // isHeld is checked so the lock is released only when it is actually held.
        if(multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }

        SinkManager.reloadSinksOfClass(discovery.getSinkType());

        try {
            // doStop's clearCache parameter receives cancelDiscovery; the clearCache field only
            // decides the clearCaches call below.
            discovery.doStop(cancelDiscovery);
        } catch (Throwable t) {
            CommonUtils.log(Log.ERROR, "Failed to stop " + discovery.getProtocolName() + "-discovery due to exception!", t);
        }

        // The preference key is "enable" plus the protocol name (a protocol X reads "enableX") and
        // defaults to true. A disabled protocol always has its caches cleared.
        if(clearCache || !WeltaLorApplication.preferences.getBoolean("enable" + discovery.getProtocolName(), true)) {
            // Remove all cached devices
            discovery.clearCaches();
        }

        boolean connectingToExtendedQuickDevice = false;
        // Extended auto connect applies only when the preference is on, some sink is CONNECTED and
        // more than one quick-connect entry is stored. With a single entry, the screen must be on.
        if(WeltaLorApplication.preferences.getBoolean("extendedAutoConnect", false)) {
            if(SinkManager.hasSinkInState(SinkState.CONNECTED) &&
                    StreamControlBroadcastReceiver.quickConnectSinksPreferences.getAll().keySet().size() > 1) {
                connectingToExtendedQuickDevice = true;
            }
        }

        // When canDiscover returns false, the network check is skipped and the start goes ahead
        // offline.
        if (WeltaLorApplication.preferences.getBoolean("enable" + discovery.getProtocolName(), true)
                && (NetworkStateReceiver.isNetworkConnected() || !discovery.canDiscover())
                && (ScreenStateReceiver.screenOn || connectingToExtendedQuickDevice)) {
            // The lock is reacquired only on this start path, so a discovery that stays stopped
            // also stays without a multicast hold.
            if (multicastLock != null) {
                multicastLock.acquire();
            }
            try {
                discovery.doStart();
            } catch (Throwable t) {
                CommonUtils.log(Log.ERROR, "Failed to start " + discovery.getProtocolName() + "-discovery due to exception!", t);
                CommonUtils.logException(t);
            }
        }

    }
}
