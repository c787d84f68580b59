/*
 * Deferred work for a handler: a kind code picks one of three actions, with an int argument and an
 * object payload. Kind 1 finishes a media-projection permission grant. On API 34 and up it first
 * broadcasts a start-projection request and waits, with Thread.sleep, for NotificationService to
 * report a foreground projection. It then broadcasts a start-recording request and clears the
 * permission activity's in-progress flag. Kinds 2 and 3 pass the argument as a volume to an audio
 * or Chromecast sink.
 */
package app.weltalor.ui3;

import android.content.Intent;
import android.os.Build;

import app.weltalor.activities.RequestMediaProjectionPermissionActivity;
import app.weltalor.services.NotificationService;
import app.weltalor.sinks.AudioSink;
import app.weltalor.chromecast.ChromecastSink;
import app.weltalor.util.CommonUtils;

public final class DeferredAction implements Runnable {

    public final int kind;
    public final Object payload;
    public final int arg;

    /**
     * Parameter order is arg, kind, payload, which differs from field order; the payload type must
     * match the kind or run() throws ClassCastException.
     */
    public DeferredAction(int arg, int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * Always kind 1, keeping the permission result code and returned Intent for run().
     */
    public DeferredAction(Intent intent, int resultCode) {
        this.kind = 1;
        this.arg = resultCode;
        this.payload = intent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 1:
                int resultCode = this.arg;
                Intent data = (Intent) this.payload;
                boolean inProgress = RequestMediaProjectionPermissionActivity.inProgress;
                if (Build.VERSION.SDK_INT >= 34) {
                    // Read before the broadcast, so the one-second pause happens only when the
                    // service was not already foreground.
                    boolean wasForeground = NotificationService.mediaProjectionForeground;
                    Intent startProjection = new Intent("app.weltalor.BROADCAST_ACTION_START_MEDIA_PRROJECTION");
                    android.support.v4.media.MediaUtils.sendPackageBroadcast(startProjection, startProjection);
                    // Poll up to 100 times for the foreground service to take over the projection.
                    int attempts = 0;
                    // Example: if the flag turns true on attempt 5, four 100 ms sleeps have passed
                    // (about 400 ms), plus 1 s on first use.
                    do {
                        attempts++;
                        boolean foreground = NotificationService.mediaProjectionForeground;
                        if (foreground) {
                            CommonUtils.log(3, "Got FGST!", null);
                            if (wasForeground) {
                                CommonUtils.log(3, "Not the first time using FGST, no having another catnap!", null);
                            } else {
                                CommonUtils.log(3, "First time using FGST, having a forced catnap!", null);
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        } else {
                            CommonUtils.log(3, "Awaiting FGST..", null);
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        if (foreground) {
                            break;
                        }
                    } while (attempts < 100);
                    // After 100 misses (about 10 s) this only logs, and recording is still
                    // requested below.
                    if (!NotificationService.mediaProjectionForeground) {
                        CommonUtils.logException(new Exception("Did not receive FGST MediaProjection in time."));
                    }
                }
                Intent startRecording = new Intent("app.weltalor.BROADCAST_ACTION_START_NATIVE_RECORDING");
                startRecording.putExtra("app.weltalor.BROADCAST_ACTION_EXTRA_RESULT_CODE", resultCode);
                startRecording.putExtra("android.intent.extra.INTENT", data);
                android.support.v4.media.MediaUtils.sendPackageBroadcast(startRecording, startRecording);
                RequestMediaProjectionPermissionActivity.inProgress = false;
                return;
            case 2:
                ((AudioSink) this.payload).setVolume(this.arg);
                return;
            // Any kind other than 1, 2 or 3 does nothing.
            case 3:
                ChromecastSink.invokeVolumeCommand((ChromecastSink) this.payload, this.arg);
                return;
        }
    }
}
