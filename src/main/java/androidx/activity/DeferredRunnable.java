/*
 * Runs one of several deferred jobs, chosen by an integer kind, on a target object whose type each
 * kind fixes. The jobs are: disconnecting sinks after a screen-state change, choosing an audio
 * source and showing a permission or helper-app dialog, stopping refresh indicators, sending a
 * pairing request, running a full capture session, or starting the recorder service. run reads
 * kind once and dispatches on it. Each branch casts target, so kind and target must be paired to
 * match. Kinds without a case do nothing.
 */
package androidx.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.services.NotificationService;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.util.CommonUtils;

import audio.AudioFocusListener;

import callbacks.DialogAction;

import app.weltalor.capture.MicrophoneCapture;
import app.weltalor.capture.PlaybackCapture;
import app.weltalor.capture.ServiceCapture;


import app.weltalor.fragments2.PreferencesFragment;
import app.weltalor.fragments2.SettingsDialogCallbacks;
import app.weltalor.fragments2.SinksFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

import listeners.LaunchIntentListener;

import rating.SessionState;

import app.weltalor.receivers.ScreenStateReceiver;

import recorder.RecorderSettings;


public final class DeferredRunnable implements Runnable {
    /**
     * Selects the branch in run: only 6, 8, 9, 10, 11 and 12 have one, and any other value makes
     * run return at once.
     */
    public final int kind;
    /**
     * Cast in run to the type that the chosen kind expects, so an object of another type fails
     * with a ClassCastException.
     */
    public final Object target;

    public DeferredRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 6:
                ScreenStateReceiver screenStateReceiver = (ScreenStateReceiver) this.target;
                // getClass only forces a NullPointerException on a null target before any sink is
                // disconnected.
                screenStateReceiver.getClass();
                SinkManager.disconnectAllSinks();
                // The flag is cleared only after the disconnect call returns, so if that call
                // throws, the flag stays set.
                screenStateReceiver.updateScheduled = false;
                return;
            case 8:
                PreferencesFragment preferencesFragment = (PreferencesFragment) this.target;
                // When the service is available and has its permissions, source 2 is stored and
                // the toggle is refreshed, and no dialog appears.
                if (ServiceCapture.isServiceAvailable() && ServiceCapture.hasRequiredPermissions()) {
                    RecorderSettings.setAudioSource(2);
                    preferencesFragment.updateMediaServerToggle();
                    return;
                }
                // Otherwise a stored source of 3 is kept and any other value becomes 1, so this
                // path never leaves source 2 stored.
                if (RecorderSettings.getAudioSource() == 3) {
                    RecorderSettings.setAudioSource(3);
                } else {
                    RecorderSettings.setAudioSource(1);
                }
                // If the service exists but lacks permissions, a cancelable dialog offers to open
                // the permission screen or to trigger the permission notification. In every other
                // case, a dialog that cannot be cancelled is shown about the helper app.
                if (ServiceCapture.isServiceAvailable() && !ServiceCapture.hasRequiredPermissions()) {
                    // Looper.prepare gives the running thread a message queue so the dialog can be
                    // shown from it, and Looper.loop then blocks this thread while it dispatches
                    // messages. Looper.prepare throws if the thread already has a looper.
                    Looper.prepare();
                    FragmentActivity activity = preferencesFragment.f();
                    MaterialDialog.Builder permissionDialog = new MaterialDialog.Builder(activity);
                    permissionDialog.cancelable = true;
                    permissionDialog.canceledOnTouchOutside = true;
                    permissionDialog.setTitle(R.string.dialog_recording_permission_missing_title);
                    permissionDialog.setMessage(R.string.dialog_recording_permission_missing_message);
                    permissionDialog.setPositiveButton(R.string.dialog_open_permissions);
                    permissionDialog.setNeutralButton(R.string.dialog_trigger_permissions_notification);
                    permissionDialog.positiveListener = new DialogAction(10);
                    permissionDialog.neutralListener = new DialogAction(11);
                    permissionDialog.show();
                    Looper.loop();
                    return;
                } else {
                    MaterialDialog.Builder magiskDialog = new MaterialDialog.Builder(preferencesFragment.f());
                    magiskDialog.cancelable = false;
                    magiskDialog.canceledOnTouchOutside = false;
                    magiskDialog.setTitle(R.string.dialog_magisk_title);
                    magiskDialog.setMessage(R.string.dialog_magisk_message);
                    magiskDialog.setNegativeButton(R.string.dialog_close);
                    magiskDialog.setNeutralButton(R.string.dialog_open_magisk_website);
                    magiskDialog.neutralListener = new SettingsDialogCallbacks(preferencesFragment);
                    Intent launchIntentForPackage = WeltaLorApplication.getAppContext().getPackageManager().getLaunchIntentForPackage("com.topjohnwu.magisk");
                    // The open button is added only when the package manager returns a launch
                    // intent for the fixed package name, that is, when that app is installed with
                    // a launchable activity.
                    if (launchIntentForPackage != null) {
                        magiskDialog.setPositiveButton(R.string.dialog_open_magisk);
                        magiskDialog.positiveListener = new LaunchIntentListener(preferencesFragment, 3, launchIntentForPackage);
                    }
                    Looper.prepare();
                    magiskDialog.show();
                    Looper.loop();
                    return;
                }
            case 9:
                SinksFragment sinksFragment = (SinksFragment) this.target;
                // Stops the refresh indicator on both the list layout and the empty-state layout.
                sinksFragment.listRefreshLayout.setRefreshing(false);
                sinksFragment.emptyRefreshLayout.setRefreshing(false);
                return;
            case 10:
                e.PairingClient pairingClient = (e.PairingClient) this.target;
                try (Socket openSocket = pairingClient.openSocket()) {
                    // The socket is closed once the request returns or fails. An IOException is
                    // printed and otherwise ignored.
                    e.PairingClient.sendRequest(openSocket, "/pair-pin-start", null, null);
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    return;
                }
            case 11:
                Intent captureIntent = (Intent) this.target;
                // The flag file marks a running session: it is created before capture starts and
                // deleted after it ends, and a changed broadcast limited to this app's package is
                // sent at each of those two points.
                File flagFile = AudioProxy.connectedFlagFile;
                // Raises the priority of the current thread, which is the thread the capture calls
                // below run on.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                SharedPreferences preferences = WeltaLorApplication.preferences;
                Intent changedIntent = new Intent("app.weltalor.BROADCAST_ACTION_AUDIO_PROXY_CHANGED");
                changedIntent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
                try {
                    flagFile.createNewFile();
                    WeltaLorApplication.getAppContext().sendBroadcast(changedIntent);
                    // The audio source minus one picks the capture: source 1 uses the microphone,
                    // 2 the service, and 3 playback with captureIntent. Any other value starts
                    // nothing, but the steps below still run.
                    int modeIndex = RecorderSettings.getAudioSource() - 1;
                    if (modeIndex != 0) {
                        if (modeIndex != 1) {
                            if (modeIndex == 2) {
                                PlaybackCapture.startCapture(captureIntent);
                            }
                        } else {
                            ServiceCapture.startCapture();
                        }
                    } else {
                        MicrophoneCapture.startCapture();
                    }
                    // Outside the trial version, a counter in the rating preferences goes up by
                    // one while it is at most the threshold, or on every run when the threshold is
                    // -1. For example, with a threshold of 5, a count of 5 becomes 6 and then
                    // stays at 6.
                    if (!CommonUtils.isTrialVersion()) {
                        Context appContext = WeltaLorApplication.getAppContext();
                        SessionState.getInstance(appContext).getClass();
                        SessionState sessionState = SessionState.instance;
                        if (sessionState.eventThreshold == -1 || sessionState.context.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_event_times", 0) <= sessionState.eventThreshold) {
                            int eventTimes = appContext.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_event_times", 0) + 1;
                            SharedPreferences.Editor editor = appContext.getSharedPreferences("android_rate_pref_file", 0).edit();
                            editor.putInt("android_rate_event_times", eventTimes);
                            editor.commit();
                        }
                    }
                    // Runs once the start call returns, and only when the disconnect_stops_music
                    // preference is on.
                    if (preferences.getBoolean("disconnect_stops_music", false) && !SinkManager.hasSinkInState(SinkState.CONNECTED) && !SinkManager.hasSinkInState(SinkState.CONNECTING)) {
                        try {
                            AudioManager audioManager = (AudioManager) WeltaLorApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                            AudioFocusListener audioFocusListener = new AudioFocusListener();
                            // Taking and at once releasing focus makes other players pause, and
                            // this runs only when no sink is connected or connecting.
                            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            audioManager.abandonAudioFocus(audioFocusListener);
                        } catch (Exception focusException) {
                            // A focus failure is only logged, so the session still finishes
                            // through the steps below.
                            CommonUtils.log(Log.ERROR, "Exception while trying to stop music!", focusException);
                        }
                        CommonUtils.log(Log.DEBUG, "Finished streaming!", null);
                    }
                } catch (Exception captureException) {
                    // On any failure from the flag file, the broadcast or the capture, source 2
                    // falls back to 1 and hasConfirmedMicActive is cleared. Streaming then stops
                    // and a disconnect broadcast goes out.
                    CommonUtils.log(Log.ERROR, "Failed to start capturing due to exception!", captureException);
                    if (RecorderSettings.getAudioSource() == 2) {
                        RecorderSettings.setAudioSource(1);
                        SharedPreferences.Editor edit = WeltaLorApplication.preferences.edit();
                        edit.putBoolean("hasConfirmedMicActive", false);
                        edit.apply();
                        CommonUtils.logException(new Exception("Failed to activate system-mode!"));
                    }
                    AudioProxy.stopStreaming();
                    WeltaLorApplication.getAppContext().sendBroadcast(new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT").setPackage(WeltaLorApplication.getAppContext().getPackageName()));
                }
                // These steps run after success and after failure alike: streaming is stopped, the
                // flag file is removed and listeners are told of the change in both cases.
                AudioProxy.stopStreaming();
                flagFile.delete();
                CommonUtils.log(Log.DEBUG, "Stopped recording!", null);
                WeltaLorApplication.getAppContext().sendBroadcast(changedIntent);
                return;
            case 12:
                // Delegates to a static helper, passing the service itself as the argument.
                NotificationService.startRscRecorderService((NotificationService) this.target);
                return;
        }
    }
}
