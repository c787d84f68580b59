/*
 * Runs once per start intent and, when the stored audio source mode is 2, tries to activate
 * system-mode, stores the resulting mode and broadcasts that the audio source changed. Activation
 * holds the SystemModeManager class lock, so it is serialized with other code that locks the same
 * class. The service stops itself when it is done.
 */
package app.weltalor.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.weltalor.util.CommonUtils;

import r1.SystemModeManager;

import s1.SourceMode;

import j5.ActivationException;

public class InitializeCaptureEffectIntentService extends IntentService {

    public InitializeCaptureEffectIntentService() {
        super("InitializeCaptureEffectIntentService");
    }

    @Override
    public final void onHandleIntent(final Intent intent) {
        // If system-mode is the selected audio source, try to automatically activate it
        CommonUtils.log(Log.DEBUG, "Try to activate system-mode if required..", null);
        final long startTime = System.nanoTime();

        if (SourceMode.getMode() == 2) {
            CommonUtils.log(Log.DEBUG, "Trying to automatically activate system-mode..", null);
            boolean success = false;
            try {
                // activate(true) either succeeds and is followed by enable(), or fails and is
                // rolled back with cancel(); an ActivationException skips both and leaves success
                // false.
                synchronized (SystemModeManager.class) {
                    if (SystemModeManager.activate(true)) {
                        SystemModeManager.enable();
                        success = true;
                    } else SystemModeManager.cancel();
                }
            } catch (ActivationException e) {
                CommonUtils.log(Log.ERROR, "Failed to automatically activate system-mode!", null);
            }
            // When a reboot is required, the stored mode is left untouched, but the broadcast
            // below is still sent.
            if (!SystemModeManager.isRebootRequired()) {
                if (!success) {
                    // On failure the mode falls back to 3 on Android 10 (Q) and later, otherwise
                    // to 1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        SourceMode.setMode(3);
                    else SourceMode.setMode(1);
                    CommonUtils.log(Log.ERROR, "Failed to automatically activate system-mode!", null);
                } else {
                    SourceMode.setMode(2);
                    // Integer division truncates, so 2,499,999,999 ns elapsed is logged as 2499ms.
                    final long elapsedTime = System.nanoTime() - startTime;
                    CommonUtils.log(Log.DEBUG, "Successfully activated system-mode automatically in " + (elapsedTime / 1000000L) + "ms!", null);
                }
            } else {
                CommonUtils.log(Log.ERROR, "Failed to automatically activate system-mode because reboot is required!", null);
            }

            sendBroadcast(new Intent("app.weltalor.BROADCAST_ACTION_AUDIO_SOURCE_CHANGED"));
        } else {
            CommonUtils.log(Log.DEBUG, "Device is currently in microphone-mode!", null);
        }

        stopSelf();
    }
}
