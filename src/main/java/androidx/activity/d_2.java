package androidx.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.x_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.d0_2;

import app.weltalor.WeltaLorApplication;
import app.weltalor.discovery.server.ContentDirectoryService;
import app.weltalor.pro.R;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.services.NotificationService;
import app.weltalor.sinks.AbstractSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;
import app.weltalor.sinks.http.HttpSink;
import app.weltalor.util.CommonUtils;

import audio.AudioFocusListener;

import callbacks.DialogAction;

import app.weltalor.capture.MicrophoneCapture;
import app.weltalor.capture.PlaybackCapture;
import app.weltalor.capture.ServiceCapture;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import app.weltalor.compat.DocumentRef;

import dialogs.DialogBuilder;

import drag.DragHelper;

import endicon.DropdownIconDelegate;
import endicon.ToggleIconDelegate;

import enums.EnumIndex;

import app.weltalor.fragments2.PreferencesFragment;
import app.weltalor.fragments2.SettingsDialogCallbacks;
import app.weltalor.fragments2.SinksFragment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import listeners.LaunchIntentListener;

import misc.ColorUtils;

import rating.SessionState;

import app.weltalor.receivers.ScreenStateReceiver;

import settings.RecorderSettings;

import sheet.SettleTracker;

import tasks.CallbackManager;
import tasks.CallbackRecord;
import tasks.PendingCallback;

/**
 * The int selects the action and the object is its target. The target's runtime type must match
 * the kind, or the cast in run throws ClassCastException.
 */
public final class d_2 implements Runnable {
    public final int i;
    public final Object j;

    public d_2(int kind, Object target) {
        this.i = kind;
        this.j = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.i) {
            case 0:
                ComponentActivity componentActivity = (ComponentActivity) this.j;
                componentActivity.invalidateOptionsMenu();
                return;
            case 1:
                // The pending runnable runs at most once, because it is cleared after running and
                // a second post finds null.
                l_2 delayedTask = (l_2) this.j;
                Runnable runnable = delayedTask.j;
                if (runnable != null) {
                    runnable.run();
                    delayedTask.j = null;
                    return;
                }
                return;
            case 2:
                o_2.a((o_2) this.j);
                return;
            // Kinds 3, 16 and every unlisted value take this path, so their target must be a
            // PendingCallback. The record is handled before it is completed.
            case 3:
            case 16:
            default:
                PendingCallback pendingCallback = (PendingCallback) this.j;
                CallbackManager callbackManager = pendingCallback.manager;
                CallbackRecord callbackRecord = pendingCallback.record;
                callbackManager.handle(callbackRecord);
                CallbackManager.complete(callbackManager, callbackRecord);
                return;
            case 4:
                View view = (View) this.j;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            case 5:
                d0_2 owner = (d0_2) this.j;
                d0_2 sharedOwner = d0_2.p;
                ColorUtils.checkNotNullParameter(owner, "this$0");
                // Pause is dispatched only when j is zero. Stop also needs k, which the pause
                // branch sets, so stop never comes before a pause.
                if (owner.j == 0) {
                    owner.k = true;
                    owner.n.f(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.i == 0 && owner.k) {
                    owner.n.f(Lifecycle.Event.ON_STOP);
                    owner.l = true;
                    return;
                }
                return;
            case 6:
                ScreenStateReceiver screenStateReceiver = (ScreenStateReceiver) this.j;
                boolean screenOn = ScreenStateReceiver.screenOn;
                screenStateReceiver.getClass();
                // All sinks are disconnected before the flag is cleared, so a new update can be
                // scheduled only after this one finishes.
                SinkManager.disconnectAllSinks();
                screenStateReceiver.updateScheduled = false;
                return;
            case 7:
                ContentDirectoryService.runServer((ContentDirectoryService) this.j);
                return;
            case 8:
                PreferencesFragment preferencesFragment = (PreferencesFragment) this.j;
                String[] entries = PreferencesFragment.ENTRIES;
                // Service capture with its permissions in place selects mode 2. Otherwise mode 3
                // stays 3 and any other mode drops to 1.
                if (ServiceCapture.isServiceAvailable() && ServiceCapture.hasRequiredPermissions()) {
                    RecorderSettings.setMode(2);
                    preferencesFragment.updateMediaServerToggle();
                    return;
                }
                if (RecorderSettings.getMode() == 3) {
                    RecorderSettings.setMode(3);
                } else {
                    RecorderSettings.setMode(1);
                }
                if (ServiceCapture.isServiceAvailable() && !ServiceCapture.hasRequiredPermissions()) {
                    // Looper.prepare throws if this thread already has a looper, so this kind must
                    // run on a thread without one. Looper.loop then blocks the thread while the
                    // dialog lives.
                    Looper.prepare();
                    x_2 activity = preferencesFragment.f();
                    DialogBuilder permissionDialog = new DialogBuilder(activity);
                    permissionDialog.cancelable = true;
                    permissionDialog.canceledOnTouchOutside = true;
                    permissionDialog.setTitle(R.string.dialog_recording_permission_missing_title);
                    permissionDialog.setMessage(R.string.dialog_recording_permission_missing_message);
                    permissionDialog.setPositiveButton(R.string.dialog_open_permissions);
                    permissionDialog.setNeutralButton(R.string.dialog_trigger_permissions_notification);
                    permissionDialog.positiveListener = new DialogAction(10);
                    permissionDialog.negativeListener = new DialogAction(11);
                    permissionDialog.show();
                    Looper.loop();
                    return;
                } else {
                    DialogBuilder magiskDialog = new DialogBuilder(preferencesFragment.f());
                    magiskDialog.cancelable = false;
                    magiskDialog.canceledOnTouchOutside = false;
                    magiskDialog.setTitle(R.string.dialog_magisk_title);
                    magiskDialog.setMessage(R.string.dialog_magisk_message);
                    magiskDialog.setNegativeButton(R.string.dialog_close);
                    magiskDialog.setNeutralButton(R.string.dialog_open_magisk_website);
                    magiskDialog.negativeListener = new SettingsDialogCallbacks(preferencesFragment);
                    // The positive button is added only when the package resolves to a launch
                    // intent. Otherwise the dialog offers only close and the neutral button.
                    Intent launchIntentForPackage = WeltaLorApplication.getAppContext().getPackageManager().getLaunchIntentForPackage("com.topjohnwu.magisk");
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
                SinksFragment sinksFragment = (SinksFragment) this.j;
                sinksFragment.listRefreshLayout.setRefreshing(false);
                sinksFragment.emptyRefreshLayout.setRefreshing(false);
                return;
            case 10:
                DocumentRef documentRef = (DocumentRef) this.j;
                int defaultFlags = SinksFragment.DEFAULT_FLAGS;
                try {
                    Socket openSocket = documentRef.openSocket();
                    // The socket is closed only after the request returns. An IOException is
                    // printed and otherwise ignored.
                    ColorUtils.sendRequest(openSocket, "/pair-pin-start", null, null);
                    openSocket.close();
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    return;
                }
            case 11:
                Intent captureIntent = (Intent) this.j;
                File flagFile = AudioProxy.connectedFlagFile;
                // -19 is Process.THREAD_PRIORITY_URGENT_AUDIO, giving the capture thread audio
                // priority.
                Process.setThreadPriority(-19);
                SharedPreferences preferences = WeltaLorApplication.preferences;
                Intent changedIntent = new Intent("app.weltalor.BROADCAST_ACTION_AUDIO_PROXY_CHANGED");
                changedIntent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
                try {
                    // The flag file marks an active proxy while capture runs. Listeners get the
                    // changed broadcast here and again after it is deleted.
                    flagFile.createNewFile();
                    WeltaLorApplication.getAppContext().sendBroadcast(changedIntent);
                    // Index 0 starts microphone capture, 1 service capture and 2 playback capture.
                    // Any other index starts nothing.
                    int modeIndex = EnumIndex.ordinalOf(RecorderSettings.getMode());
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
                    if (!CommonUtils.isTrialVersion()) {
                        Context appContext = WeltaLorApplication.getAppContext();
                        SessionState.instance.getClass();
                        SessionState sessionState = SessionState.instance;
                        // The event count grows only while the threshold is -1 or the count has
                        // not passed it. With threshold 5, a count of 5 becomes 6, then stays.
                        if (sessionState.eventThreshold == -1 || sessionState.context.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_event_times", 0) <= sessionState.eventThreshold) {
                            int eventTimes = appContext.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_event_times", 0) + 1;
                            SharedPreferences.Editor editor = appContext.getSharedPreferences("android_rate_pref_file", 0).edit();
                            editor.putInt("android_rate_event_times", eventTimes);
                            editor.commit();
                        }
                    }
                    if (preferences.getBoolean("disconnect_stops_music", false) && !SinkManager.hasSinkInState(SinkState.CONNECTED) && !SinkManager.hasSinkInState(SinkState.CONNECTING)) {
                        try {
                            AudioManager audioManager = (AudioManager) WeltaLorApplication.getAppContext().getSystemService("audio");
                            AudioFocusListener audioFocusListener = new AudioFocusListener();
                            // Stream 3 is STREAM_MUSIC and 1 is AUDIOFOCUS_GAIN. Taking and at
                            // once releasing focus makes other players pause, and this runs only
                            // when no sink is connected or connecting.
                            audioManager.requestAudioFocus(audioFocusListener, 3, 1);
                            audioManager.abandonAudioFocus(audioFocusListener);
                        } catch (Exception focusException) {
                            CommonUtils.log(6, "Exception while trying to stop music!", focusException);
                        }
                        CommonUtils.log(3, "Finished streaming!", null);
                    }
                } catch (Exception captureException) {
                    CommonUtils.log(6, "Failed to start capturing due to exception!", captureException);
                    // A failed start in mode 2 falls back to mode 1 and clears the mic
                    // confirmation, so the next start does not retry mode 2.
                    if (RecorderSettings.getMode() == 2) {
                        RecorderSettings.setMode(1);
                        SharedPreferences.Editor edit = WeltaLorApplication.preferences.edit();
                        edit.putBoolean("hasConfirmedMicActive", false);
                        edit.apply();
                        CommonUtils.logException(new Exception("Failed to activate system-mode!"));
                    }
                    AudioProxy.stopStreaming();
                    WeltaLorApplication.getAppContext().sendBroadcast(new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT"));
                }
                // This runs after both success and failure, so the flag file is always removed and
                // the final state is broadcast.
                AudioProxy.stopStreaming();
                flagFile.delete();
                CommonUtils.log(3, "Stopped recording!", null);
                WeltaLorApplication.getAppContext().sendBroadcast(changedIntent);
                return;
            case 12:
                NotificationService.runBackgroundTask((NotificationService) this.j);
                return;
            case 13:
                AbstractSink.release((AbstractSink) this.j);
                return;
            case 14:
                HttpSink.acceptConnections((HttpSink) this.j);
                return;
            case 15:
                ((CarouselLayoutManager) this.j).l0();
                return;
            case 17:
                SettleTracker settleTracker = (SettleTracker) this.j;
                // posted is cleared first so settle can post this tracker again.
                settleTracker.posted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settleTracker.behavior;
                DragHelper dragHelper = sideSheetBehavior.i;
                // Settling continues by reposting. Once it stops, the target state is applied only
                // while h is 2.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    settleTracker.settle(settleTracker.targetState);
                    return;
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.a(settleTracker.targetState);
                    return;
                } else {
                    return;
                }
            case 18:
                ((ToggleIconDelegate) this.j).setActive(true);
                return;
            case 19:
                DropdownIconDelegate dropdownDelegate = (DropdownIconDelegate) this.j;
                boolean isPopupShowing = dropdownDelegate.autoCompleteView.isPopupShowing();
                // The checked state and the cached flag both follow the popup's real visibility.
                dropdownDelegate.setChecked(isPopupShowing);
                dropdownDelegate.popupShowing = isPopupShowing;
                return;
            case 20:
                ((TextInputLayout) this.j).l.requestLayout();
                return;
        }
    }
}
