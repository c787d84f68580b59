/*
 * Dispatches stream-control intents by action string. Each case reads the optional serialized sink
 * extra, adjusts the shutdown marker or the quick-connect store where needed, and starts slow work
 * on a new thread so onReceive returns quickly. Both static stores are built from the application
 * context when the class loads, so the application must have attached its context first. A null or
 * unknown action does nothing.
 */
package app.weltalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.media.MediaUtils;
import android.util.Log;

import app.weltalor.compat.BackgroundTask;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.receivers.ActionRunnable;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.MuteAllTask;
import app.weltalor.sinks.SinkManager;
import app.weltalor.ui3.DeferredAction;
import app.weltalor.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import recorder.RecorderSettings;

/**
 * Takes the stream-control broadcasts (notification buttons, quick-settings tile, plug-in actions
 * and the app's own screens) and hands each to its worker off the main thread.
 */
public class StreamControlBroadcastReceiver extends BroadcastReceiver {

    /** Present while the app has been shut down on purpose; the tile then shows it inactive. */
    public static final File shutdownMarkerFile = new File(WeltaLorApplication.getAppContext().getCacheDir(), "isShutdown");

    /** The sinks quick connect brings back: serialized sink id to name. */
    public static final SharedPreferences quickConnectSinksPreferences = WeltaLorApplication.getAppContext().getSharedPreferences("SinkManagerQuickConnectDevices", Context.MODE_PRIVATE);

    /** The remembered quick-connect sinks that are known right now, most recently used first. */
    public static ArrayList<AudioSink> getQuickConnectSinks() {
        ArrayList<AudioSink> sinks = new ArrayList<>();
        // Only the keys are read; the stored names are not used here. Ids that SinkManager does
        // not know right now are skipped but stay in the store.
        for (String serializedSinkId : quickConnectSinksPreferences.getAll().keySet()) {
            AudioSink sink = SinkManager.findSink(SinkManager.deserializeSink(serializedSinkId));
            if (sink != null) {
                sinks.add(sink);
            }
        }
        // The order comes from AudioSink's own compareTo.
        Collections.sort(sinks);
        return sinks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action returns before anything is logged.
        if (action == null) {
            return;
        }
        CommonUtils.log(Log.DEBUG, "Stream control: " + action, null);
        String serializedSinkId = intent.getStringExtra("BROADCAST_ACTION_EXTRA_SINK");
        // The deserialized sink serves as a lookup key; cases that act on a live sink map it
        // through findSink first.
        AudioSink sink = serializedSinkId != null ? SinkManager.deserializeSink(serializedSinkId) : null;
        switch (action) {
            case "app.weltalor.BROADCAST_ACTION_START_APP_IN_BACKGROUND":
                // The marker is deleted before the service starts, so the tile reads the app as
                // active again.
                shutdownMarkerFile.delete();
                WeltaLorApplication.startNotificationService();
                Intent updateQuickTile = new Intent("app.weltalor.BROADCAST_ACTION_UPDATE_QUICK_TILE");
                MediaUtils.sendPackageBroadcast(updateQuickTile, updateQuickTile);
                break;
            case "app.weltalor.BROADCAST_ACTION_KILL":
                // The shut-down worker waits until capture has stopped and no sink is active.
                SinkManager.disconnectAllSinks();
                AudioProxy.stopStreaming();
                new Thread(new ActionRunnable(1)).start();
                break;
            case "app.weltalor.BROADCAST_ACTION_RECONNECT":
                // Microphone mode streams only on an explicit request from the app's own screens.
                if (RecorderSettings.getAudioSource() == 1 && !intent.getBooleanExtra("BROADCAST_ACTION_EXTRA_ALLOW_MICROPHONE", false)) {
                    CommonUtils.log(Log.INFO, "Ignoring reconnect in microphone-mode!", null);
                    break;
                }
                shutdownMarkerFile.delete();
                WeltaLorApplication.startNotificationService();
                // A sink extra reconnects that sink through a BackgroundTask holding the
                // deserialized value; without one, ActionRunnable(0) runs instead. Either way the
                // work runs on a new thread.
                new Thread(sink != null ? new BackgroundTask(this, 5, sink) : new ActionRunnable(0)).start();
                break;
            case "app.weltalor.BROADCAST_ACTION_DISCONNECT":
                if (sink != null) {
                    AudioSink knownSink = SinkManager.findSink(sink);
                    // The quick-connect entry is removed even when findSink finds nothing, so
                    // disconnecting an absent sink still drops it from quick connect.
                    quickConnectSinksPreferences.edit().remove(sink.getSerializedSinkId()).apply();
                    if (knownSink != null) {
                        SinkManager.disconnectSink(knownSink, true);
                    }
                } else {
                    SinkManager.disconnectAllSinks();
                }
                break;
            case "app.weltalor.BROADCAST_ACTION_SET_VOLUME":
                AudioSink volumeSink = SinkManager.findSink(sink);
                if (volumeSink != null) {
                    // The volume extra defaults to the sink's current volume, so an intent without
                    // it sets the volume to the value it already has.
                    new Thread(new DeferredAction(intent.getIntExtra("BROADCAST_ACTION_EXTRA_VOLUME", volumeSink.getVolume()), 2, volumeSink)).start();
                }
                break;
            case "app.weltalor.BROADCAST_ACTION_MUTE":
                // Mute and unmute each start their own thread, so two quick requests can run at
                // the same time.
                new Thread(new MuteAllTask(true)).start();
                break;
            case "app.weltalor.BROADCAST_ACTION_UNMUTE":
                new Thread(new MuteAllTask(false)).start();
                break;
            case "app.weltalor.BROADCAST_ACTION_VOLUME_UP":
                new Thread(new ActionRunnable(4)).start();
                break;
            case "app.weltalor.BROADCAST_ACTION_VOLUME_DOWN":
                new Thread(new ActionRunnable(5)).start();
                break;
        }
    }
}
