/*
 * Runs one of three jobs, chosen by the integer kind given at construction, and casts target and
 * payload to whatever that job needs. Kind 6 starts pairing a sink from a sinks fragment, and kind
 * 8 hands a command string to an AirPlay session. Kind 5 polls for a sink, then connects it or
 * shows a toast saying it was not found. Any other kind does nothing. Kind 5 sleeps and then runs
 * a message loop on the current thread, so the thread running it is held for the whole time.
 */
package app.weltalor.compat;

import android.os.Looper;
import android.widget.Toast;

import app.weltalor.WeltaLorApplication;
import app.weltalor.StreamControlBroadcastReceiver;
import app.weltalor.pro.R;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.airplay.AirPlaySession;
import app.weltalor.util.CommonUtils;

import app.weltalor.fragments2.SinksFragment;


public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public BackgroundTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                SinksFragment sinksFragment = (SinksFragment) this.target;
                AudioSink audioSink = (AudioSink) this.payload;
                sinksFragment.startPairing(audioSink);
                return;
            }
            case 8: {
                AirPlaySession.processCommand((AirPlaySession) this.target, (String) this.payload);
                return;
            }
            case 5: {
                AudioSink audioSink = (AudioSink) this.payload;
                // Up to 20 lookups with 500 ms between them and no sleep after the last, so a sink
                // that never appears gives up after 19 sleeps, about 9.5 s.
                for (int n = 1; n <= 20; n++) {
                    AudioSink foundSink = SinkManager.findSink(audioSink);
                    if (foundSink != null) {
                        // The found sink's serialized id is stored against its name in the
                        // quick-connect preferences before connecting, using the instance
                        // SinkManager returned rather than the payload.
                        StreamControlBroadcastReceiver.quickConnectSinksPreferences.edit()
                                .putString(foundSink.getSerializedSinkId(), foundSink.getName()).apply();
                        SinkManager.connectSink(foundSink);
                        return;
                    }
                    if (n < 20) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException interruptedException) {
                            // An interrupt only logs at level 6, and the next lookup follows at
                            // once without waiting.
                            CommonUtils.log(6, "Exception while waiting for sink in notification: " + interruptedException, null);
                        }
                    }
                }
                // Looper.prepare gives this thread a message queue so the toast can be shown; it
                // throws if the thread already has a looper, so kind 5 cannot run on a looper
                // thread such as the main thread.
                Looper.prepare();
                Toast.makeText(WeltaLorApplication.getAppContext(),
                        WeltaLorApplication.getAppContext()
                        .getString(R.string.toast_quickConnect_sink_not_found, audioSink.getName()), Toast.LENGTH_LONG).show();
                // Looper.loop does not return until the looper quits, so the return below waits
                // for that.
                Looper.loop();
                return;
            }
        }
    }
}
