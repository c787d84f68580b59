/*
 * Each broadcast re-checks the sink states. AudioProxy's static worker, wakeLock and wifiLock are
 * the shared state, changed under the AudioProxy class lock, and a non-null worker marks capture
 * as running. Both locks are created once, then acquired before the worker starts, which runs
 * DeferredRunnable kind 11 with the triggering intent.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import androidx.activity.DeferredRunnable;

import app.weltalor.WeltaLorApplication;
import app.weltalor.activities.RequestMediaProjectionPermissionActivity;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.util.CommonUtils;

import recorder.RecorderSettings;

/**
 * Starts the capture worker while a sink is connected or connecting and stops it when none is
 * left. Playback capture first needs the user's screen-capture consent, which arrives as
 * BROADCAST_ACTION_START_NATIVE_RECORDING.
 */
public final class ProxyStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A sink that is still connecting counts, so capture is ready once it connects.
        boolean active = SinkManager.hasSinkInState(SinkState.CONNECTED) || SinkManager.hasSinkInState(SinkState.CONNECTING);
        if (!active) {
            AudioProxy.stopStreaming();
            return;
        }
        synchronized (AudioProxy.class) {
            // The worker already runs, so repeated broadcasts never start a second capture thread.
            if (AudioProxy.worker != null) {
                return;
            }
            // 3 = playback capture: ask for the projection first, then start on its broadcast.
            if (RecorderSettings.getAudioSource() == 3 && !"app.weltalor.BROADCAST_ACTION_START_NATIVE_RECORDING".equals(intent.getAction())) {
                Intent permissionIntent = new Intent(context, RequestMediaProjectionPermissionActivity.class);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A receiver's context is not an activity, so the flag is required; the consent
                // broadcast later calls this method again and passes the check above.
                context.startActivity(permissionIntent);
                return;
            }
            Context appContext = WeltaLorApplication.getAppContext();
            if (AudioProxy.wakeLock == null) {
                AudioProxy.wakeLock = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WeltaLor:AudioProxy");
                // Not reference counted: one release frees the lock however many acquire calls
                // repeated starts made.
                AudioProxy.wakeLock.setReferenceCounted(false);
            }
            if (AudioProxy.wifiLock == null) {
                AudioProxy.wifiLock = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WeltaLor:AudioProxy");
                AudioProxy.wifiLock.setReferenceCounted(false);
            }
            // Both locks are held before the thread starts, so the CPU and Wi-Fi stay up from the
            // first captured buffer.
            AudioProxy.wakeLock.acquire();
            AudioProxy.wifiLock.acquire();
            CommonUtils.log(Log.DEBUG, "Starting recording..", null);
            AudioProxy.worker = new Thread(new DeferredRunnable(11, intent), "AudioProxy");
            AudioProxy.worker.start();
        }
    }
}
