/*
 * Runs once per start intent on the IntentService worker thread. When the saved audio source is 2
 * (system-mode), it checks that the capture service is available and has its permissions. If not,
 * it switches the setting to 3 (microphone-mode) and announces the change with a broadcast limited
 * to this app's package.
 */
package app.weltalor.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.util.CommonUtils;

import recorder.RecorderSettings;

import app.weltalor.capture.ServiceCapture;

public class InitializeRSCRecorderIntentService extends IntentService {

    public InitializeRSCRecorderIntentService() {
        super("InitializeRSCRecorderIntentService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        CommonUtils.log(Log.DEBUG, "Try to activate system-mode if required..", null);
        final long startTime = System.nanoTime();
        // 2 = system-mode
        if (RecorderSettings.getAudioSource() == 2) {
            CommonUtils.log(Log.DEBUG, "Trying to automatically activate system-mode..", null);
            if (ServiceCapture.isServiceAvailable() && ServiceCapture.hasRequiredPermissions()) {
                final long endTime = System.nanoTime();
                // Converts nanoseconds to milliseconds by integer division, so 2,700,000 ns logs
                // as 2ms; the time covers only the availability and permission checks plus one log
                // call.
                final long duration = (endTime - startTime) / 1_000_000;
                CommonUtils.log(Log.DEBUG, "Successfully activated system-mode automatically in " + duration + "ms!", null);
            } else {
                // Fall back to microphone-mode
                RecorderSettings.setAudioSource(3);
                CommonUtils.log(Log.ERROR, "Failed to automatically activate system-mode!", null);
                final Intent broadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_AUDIO_SOURCE_CHANGED")
                        .setPackage(WeltaLorApplication.getAppContext().getPackageName());
                sendBroadcast(broadcastIntent);
            }
        } else {
            CommonUtils.log(Log.DEBUG, "Device is currently in microphone- or native-mode!", null);
        }
        stopSelf();
    }
}
