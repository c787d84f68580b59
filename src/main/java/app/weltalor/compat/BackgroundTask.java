package app.weltalor.compat;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.weltalor.WeltaLorApplication;
import app.weltalor.StreamControlBroadcastReceiver;
import app.weltalor.pro.R;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkConnectionHandler;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.airplay.AirPlaySession;
import app.weltalor.sinks.http.HttpSink;
import app.weltalor.util.CommonUtils;

import base.ServiceCallback;

import app.weltalor.fragments2.SinksFragment;

import profile.HandlerFactory;

import reportconfig.ReportData;

import reporting.ErrorReporter;

import app.fragment.errors.FragmentRuntimeException;
import strictmode.StrictModeReporter;
import strictmode.ViolationPolicy;

import toasts.ToastUtils;

import java.io.File;
import java.net.Socket;
import java.util.Random;

import org.acra.config.LimitingReportAdministrator;

/**
 * `kind` decides how target and payload are cast. A mismatched pair throws ClassCastException when
 * run.
 */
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
            default: {
                AbstractDetailFragment detailFragment = (AbstractDetailFragment) this.target;
                String warning = (String) this.payload;
                ToastUtils.showToast(1, (Context) detailFragment.context, warning);
                return;
            }
            case 10: {
                ErrorReporter errorReporter = (ErrorReporter) this.target;
                String warning = (String) this.payload;
                // Looper.prepare lets a toast show from a thread without a looper. It throws if
                // the thread already has one. Looper.loop then blocks this thread for good, so
                // only a dedicated thread may run this.
                Looper.prepare();
                ToastUtils.showToast(1, errorReporter.context, warning);
                Looper.loop();
                return;
            }
            case 6: {
                SinksFragment sinksFragment = (SinksFragment) this.target;
                AudioSink audioSink = (AudioSink) this.payload;
                int defaultFlags = SinksFragment.DEFAULT_FLAGS;
                sinksFragment.startPairing(audioSink);
                return;
            }
            case 11: {
                LimitingReportAdministrator.a((Context) this.target, (ReportData) this.payload);
                return;
            }
            case 0: {
                TaskQueue taskQueue = (TaskQueue) this.target;
                Runnable runnable = (Runnable) this.payload;
                taskQueue.getClass();
                // finally tells the queue the task ended even when it throws.
                try {
                    runnable.run();
                } finally {
                    taskQueue.onTaskFinished();
                }
                return;
            }
            case 9: {
                HttpSink.dispatchRequest((HttpSink) this.target, (Socket) this.payload);
                return;
            }
            case 7: {
                SinkConnectionHandler.handleConnection((SinkConnectionHandler) this.target, (Socket) this.payload);
                return;
            }
            case 3: {
                String string = (String) this.target;
                FragmentRuntimeException policyViolation = (FragmentRuntimeException) this.payload;
                ViolationPolicy defaultPolicy = StrictModeReporter.defaultPolicy;
                // Logs, then rethrows the violation so the thread dies with it.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + string, policyViolation);
                throw policyViolation;
            }
            case 8: {
                AirPlaySession.processCommand((AirPlaySession) this.target, (String) this.payload);
                return;
            }
            case 1: {
                ServiceCallback serviceCallback = (ServiceCallback) this.target;
                serviceCallback.onFontLoaded((Typeface) this.payload);
                return;
            }
            case 5: {
                StreamControlBroadcastReceiver streamControlBroadcastReceiver = (StreamControlBroadcastReceiver) this.target;
                AudioSink audioSink = (AudioSink) this.payload;
                File shutdownMarkerFile = StreamControlBroadcastReceiver.shutdownMarkerFile;
                streamControlBroadcastReceiver.getClass();
                // Up to 20 lookups, 500 ms apart, with no sleep after the last: about 9.5 s at
                // most. An interrupt is logged and the retries continue.
                for (int n = 1; n <= 20; n++) {
                    AudioSink foundSink = SinkManager.findSink(audioSink);
                    if (foundSink != null) {
                        // The sink is remembered for quick connect before the connection starts.
                        StreamControlBroadcastReceiver.quickConnectSinksPreferences.edit()
                                .putString(foundSink.getSerializedSinkId(), foundSink.getName()).apply();
                        SinkManager.connectSink(foundSink);
                        return;
                    }
                    if (n < 20) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException interruptedException) {
                            CommonUtils.log(6, "Exception while waiting for sink in notification: " + interruptedException, null);
                        }
                    }
                }
                // Reached only after all lookups fail. As above, the looper blocks this thread
                // after the toast.
                Looper.prepare();
                Toast.makeText(WeltaLorApplication.getAppContext(),
                        WeltaLorApplication.getAppContext()
                        .getString(R.string.toast_quickConnect_sink_not_found, audioSink.getName()), 1).show();
                Looper.loop();
                return;
            }
            case 4: 
        }
        // Reached only for kind 4. Other kinds return in their own cases.
        ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) this.target;
        Context context = (Context) this.payload;
        initializer.getClass();
        Handler handler = HandlerFactory.createHandler(Looper.getMainLooper());
        // nextInt(1000) gives 0 to 999, so the locale task runs on the main thread 5000 to 5999 ms
        // later.
        int delay = new Random().nextInt(Math.max(1000, 1));
        handler.postDelayed(new LocaleSyncTask(context, 1), delay + 5000);
    }
}
