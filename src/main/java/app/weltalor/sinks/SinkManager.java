/*
 * Static registry and control point for all audio sinks. Sinks are grouped by concrete class in
 * managers: each SinkManagerBase is created on the first addSink for its class and dropped by
 * removeSink once empty. Lookup, listing, connection and audio fan-out all go through that map.
 * Three preference stores hold known device names, saved virtual AirPlay sinks and the blacklist.
 * updateAudioState keeps the proxy's output formats, the auto-disconnect notification and a
 * once-per-minute inactivity checker in step with the connected sinks. Changes are announced by
 * package-scoped broadcasts, and the current track metadata sits in static fields.
 */
package app.weltalor.sinks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import android.support.v4.media.MediaUtils;

import app.weltalor.WeltaLorApplication;
import app.weltalor.StreamControlBroadcastReceiver;
import app.weltalor.plugins.tasker.EventActivity;
import app.weltalor.pro.R;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.services.NotificationService;
import app.weltalor.sinks.airplay.AirPlaySession;
import app.weltalor.sinks.dlna.DlnaSink;
import app.weltalor.sinks.http.HttpSink;
import app.weltalor.sinks.sonos.SonosSink;
import app.weltalor.util.CommonUtils;

import app.weltalor.chromecast.ChromecastSink;
import filestorage.FileStorageSink;
import firetv.FireTvSink;
import heos.HeosSink;
import recorder.RecorderSettings;
import roku.RokuSink;
import samsung.SamsungSink;
import app.weltalor.receivers.ActionRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class SinkManager {
    /**
     * Sent at the end of every updateAudioState call; the extra names EventActivity as the
     * activity to query.
     */
    public static final Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EventActivity.class.getName());
    public static final ActionRunnable autoDisconnectTask = new ActionRunnable(2);
    /**
     * Keyed by the sink's concrete class, so each sink type has at most one manager. Code that
     * creates or drops managers synchronizes on this map.
     */
    public static final ConcurrentHashMap<Class<? extends AudioSink>, SinkManagerBase> managers = new ConcurrentHashMap<>();
    public static final SharedPreferences knownDevicesPrefs;
    public static final SharedPreferences virtualDevicesPrefs;
    public static final SharedPreferences blacklistPrefs;
    /**
     * Non-null exactly while the inactivity checker is scheduled; updateAudioState both starts it
     * and clears it.
     */
    public static volatile ScheduledExecutorService autoDisconnector = null;
    public static String title, album, artist;
    public static byte[] artwork;
    /**
     * nanoTime at which the auto-disconnector was last started; autoDisconnectIfInactive measures
     * inactivity from this value.
     */
    private static long LAST_AUDIO_DATA_TIMESTAMP = 0;

    static {
        // Metadata defaults are filled in before any sink is loaded. Saved virtual sinks are then
        // added through addSink, so the blacklist check and manager creation apply to them.
        setMetadata(null, null, null);
        knownDevicesPrefs = WeltaLorApplication.getAppContext().getSharedPreferences("SinkManagerKnownDevices", Context.MODE_PRIVATE);
        virtualDevicesPrefs = WeltaLorApplication.getAppContext().getSharedPreferences("SinkManagerVirtualDevices", Context.MODE_PRIVATE);
        blacklistPrefs = WeltaLorApplication.getAppContext().getSharedPreferences("SinkManagerBlacklistedDevices", Context.MODE_PRIVATE);

        for (Class<? extends AudioSink> type : managers.keySet()) {
            reloadSinksOfClass(type);
        }

        for (AudioSink sink : loadVirtualSinks()) {
            addSink(sink);
        }
    }

    public static void autoDisconnectIfInactive() {
        // Lowers the calling thread to background priority before doing the check.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (hasSinkInState(SinkState.CONNECTED)) {
            int disconnectOption;
            disconnectOption = WeltaLorApplication.preferences.getInt("auto_disconnect_option", 0);
            int delay = 0;
            // Options 1 to 6 map to 2, 5, 10, 30, 60 and 120 minutes. Option 0, or any other
            // value, leaves delay at 0, which turns the check off.
            switch (disconnectOption) {
                case 1:
                    delay = 2;
                    break;
                case 2:
                    delay = 5;
                    break;
                case 3:
                    delay = 10;
                    break;
                case 4:
                    delay = 30;
                    break;
                case 5:
                    delay = 60;
                    break;
                case 6:
                    delay = 120;
                    break;
            }

            if (delay > 0) {
                // Dividing elapsed nanoseconds by 6e10 floors the result to whole minutes. With
                // option 2 (5 minutes), 4 min 59 s gives 4 and nothing happens, while 5 min 10 s
                // gives 5 and triggers the disconnect.
                final int DELAY_IN_MINUTES = (int) ((System.nanoTime() - LAST_AUDIO_DATA_TIMESTAMP) / 60000000000L);
                if (DELAY_IN_MINUTES >= delay) {
                    CommonUtils.log(Log.INFO, "Automatically closing connections due to inactivity of " + DELAY_IN_MINUTES + " minutes!", null);
                    final NotificationManager notificationManager = (NotificationManager) WeltaLorApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent disconnectIntent = new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT").setPackage(WeltaLorApplication.getAppContext().getPackageName());
                    WeltaLorApplication.getAppContext().sendBroadcast(disconnectIntent);

                    // Notification id 40000 is cancelled again in updateAudioState once a sink
                    // connects. The icon comes from the first quick-connect sink, or the Chromecast
                    // one when there is none, as in the default notification.
                    final ArrayList<AudioSink> quickConnectSinks = StreamControlBroadcastReceiver.getQuickConnectSinks();
                    notificationManager.notify(40000, NotificationService.buildNotificationFromResource(R.string.notification_auto_disconnect_title, R.string.notification_auto_disconnect_text, R.drawable.ic_cast_white_24px, AudioSink.getDrawable(quickConnectSinks.isEmpty() ? ChromecastSink.class : quickConnectSinks.get(0).getClass(), SinkState.DISCONNECTING), true, !hasSinkInState(SinkState.CONNECTED) && !hasSinkInState(SinkState.CONNECTING)));
                }
            }
        }
    }

    public static AudioSink addSink(AudioSink sink) {
        // A blacklisted sink is returned as given, without being registered or announced.
        if (blacklistPrefs.contains(sink.getSerializedSinkId())) {
            CommonUtils.log(Log.DEBUG, "Do not add sink as it's on the blacklist: " + sink + "|" + sink.getClass(), null);
            return sink;
        }

        boolean existed = false;
        AudioSink addedSink = null;

        try {
            // Holding the managers lock across lookup, creation and getOrAddSink keeps removeSink
            // from dropping this manager in between.
            synchronized (managers) {
                SinkManagerBase manager = managers.get(sink.getClass());

                if (manager == null) {
                    // The new manager is built by reflection from the sink's own manager class.
                    // Because no manager existed, existed stays false and the sink counts as new.
                    managers.putIfAbsent(sink.getClass(), sink.getSinkManagerClass().newInstance());
                    manager = managers.get(sink.getClass());
                } else {
                    synchronized (manager.sinks) {
                        existed = manager.sinks.contains(sink);
                    }
                }
                // From here on the method works with, and returns, the result of getOrAddSink
                // rather than the argument.
                addedSink = manager.getOrAddSink(sink);
            }
        } catch (Exception e) {
            existed = false;
            CommonUtils.log(Log.ERROR, "Failed to create instance of " + sink.getSinkManagerClass() + "!", e);
        }

        sink = addedSink;
        // Re-adding a sink clears any remove-after-disconnect flag that removeSink may have set.
        sink.setRemoveAfterDisconnect(false);

        // Only new sinks trigger the updated-sinks broadcast. With extended auto-connect on, a new
        // sink also gets a reconnect request if it is disconnected, another sink is already
        // connected and it is a quick-connect sink. The request carries its serialized id and
        // allows the microphone.
        if (!existed) {
            Intent broadcastIntent = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
            broadcastIntent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
            WeltaLorApplication.getAppContext().sendBroadcast(broadcastIntent);
            if (sink.getState() == SinkState.DISCONNECTED && WeltaLorApplication.preferences.getBoolean("extendedAutoConnect", false)) {
                if (hasSinkInState(SinkState.CONNECTED) && StreamControlBroadcastReceiver.getQuickConnectSinks().contains(sink)) {
                    Intent reconnectIntent = new Intent("app.weltalor.BROADCAST_ACTION_RECONNECT").setPackage(WeltaLorApplication.getAppContext().getPackageName());
                    reconnectIntent.putExtra("BROADCAST_ACTION_EXTRA_SINK", sink.getSerializedSinkId());
                    reconnectIntent.putExtra("BROADCAST_ACTION_EXTRA_ALLOW_MICROPHONE", true);
                    WeltaLorApplication.getAppContext().sendBroadcast(reconnectIntent);
                }
            }
        }

        return sink;
    }

    public static void reloadSinksOfClass(Class<? extends AudioSink> sinkClass) {
        // Every sink of the class's current manager goes through removeSink, so connected sinks
        // are only flagged and stay registered. Afterwards all saved virtual sinks are added
        // again, whatever their class.
        SinkManagerBase manager = managers.get(sinkClass);
        if (manager != null) {
            for (AudioSink sink : manager.sinks) {
                removeSink(sink);
            }
        }

        for (AudioSink sink : loadVirtualSinks()) {
            addSink(sink);
        }
    }

    public static void connectSink(AudioSink sink) {
        // Each accepted request starts its own thread running SinkTask, so the caller never
        // blocks. Sinks already connected or connecting are left alone.
        if (sink.getState() != SinkState.CONNECTED && sink.getState() != SinkState.CONNECTING) {
            Thread sinkTask = new Thread(new SinkTask(sink, 0));
            sinkTask.start();
        }
    }

    public static void disconnectSink(AudioSink sink, boolean askUser) {
        // Only connected or connecting sinks get a DisconnectOrMuteTask thread; askUser is passed
        // through unchanged.
        if (sink.getState() == SinkState.CONNECTED || sink.getState() == SinkState.CONNECTING) {
            Thread sinkTask = new Thread(new DisconnectOrMuteTask(sink, askUser, 0));
            sinkTask.start();
        }
    }

    public static void disconnectAllSinks() {
        for (SinkManagerBase manager : managers.values()) {
            for (AudioSink sink : manager.sinks) {
                // Each sink is disconnected with askUser set to true.
                SinkManager.disconnectSink(sink, true);
            }
        }
    }

    /**
     * Maps a possibly new instance, such as one from deserializeSink, to the registered one using
     * indexOf and therefore equals. Returns null for a null argument or an unregistered sink.
     */
    public static AudioSink findSink(AudioSink sink) {
        if (sink != null) {
            ArrayList<AudioSink> possibleSinks = getSinksOfClass(sink.getClass());
            int idx = possibleSinks.indexOf(sink);
            if (idx > -1) {
                return possibleSinks.get(idx);
            }
        }
        return null;
    }

    public static ArrayList<AudioSink> loadVirtualSinks() {
        ArrayList<AudioSink> sinks = new ArrayList<>();

        for (Map.Entry<String, ?> entry : virtualDevicesPrefs.getAll().entrySet()) {
            AudioSink sink = null;
            String serializedSinkId = entry.getKey();

            // Only keys with the AirPlay prefix become sinks, and any other entry is skipped. The
            // rest of the key is passed to AirPlaySession.
            if (serializedSinkId.startsWith("AirPlay")) {
                sink = new AirPlaySession(serializedSinkId.replaceFirst("AirPlay", ""));

                final String sinksettings = virtualDevicesPrefs.getString(entry.getKey(), null);

                if (sinksettings == null) {
                    CommonUtils.log(Log.ERROR, "Sink settings have been null, this must not happen!", null);
                    sink = null;
                } else {
                    // Value format is name~port~address~protected~artwork~metadata with optional
                    // encrypt and RTSP-auth fields, e.g. "Room~7000~host~false~true~true" gives
                    // port 7000. Fewer than six fields throws. Only the last seven "~" separate
                    // fields, so a name may hold one.
                    final String[] settings = sinksettings.split("~(?=(?:[^~]*~){0,6}[^~]*$)");

                    sink.setName(settings[0]);
                    ((AirPlaySession) sink).setPort(Integer.parseInt(settings[1]));
                    ((AirPlaySession) sink).setAddress(settings[2]);
                    ((AirPlaySession) sink).setProtected(Boolean.valueOf(settings[3]));
                    ((AirPlaySession) sink).setSupportsArtwork(Boolean.valueOf(settings[4]));
                    ((AirPlaySession) sink).setSupportsMetaData(Boolean.valueOf(settings[5]));
                    if (settings.length > 6) {
                        ((AirPlaySession) sink).setShouldEncrypt(Boolean.valueOf(settings[6]));
                    }
                    if (settings.length > 7) {
                        ((AirPlaySession) sink).setRequiresRtspAuthSetup(Boolean.valueOf(settings[7]));
                    }
                }
            }

            // Loaded sinks are marked virtual, and the list is returned sorted in the sinks'
            // natural order.
            if (sink != null) {
                sink.setVirtual(true);
                sinks.add(sink);
            }
        }

        Collections.sort(sinks);
        return sinks;
    }

    public static boolean hasSinkInState(SinkState state) {
        return managers.values().stream().anyMatch(new SinkInStateFilter(state));
    }

    public static AudioSink deserializeSink(String serializedSinkId) {
        AudioSink sink = null;

        // The prefix picks the sink class and is stripped once from the front; FileStorage and
        // Http ignore the rest of the id. An unknown prefix is logged and yields null. A found
        // sink takes its name from the known-devices store, or "???" when the id is not stored
        // there.
        if (serializedSinkId.startsWith("AirPlay")) {
            sink = new AirPlaySession(serializedSinkId.replaceFirst("AirPlay", ""));
        } else if (serializedSinkId.startsWith("Dlna")) {
            sink = new DlnaSink(serializedSinkId.replaceFirst("Dlna", ""));
        } else if (serializedSinkId.startsWith("Chromecast")) {
            sink = new ChromecastSink(serializedSinkId.replaceFirst("Chromecast", ""));
        } else if (serializedSinkId.startsWith("Roku")) {
            sink = new RokuSink(serializedSinkId.replaceFirst("Roku", ""));
        } else if (serializedSinkId.startsWith("Sonos")) {
            sink = new SonosSink(serializedSinkId.replaceFirst("Sonos", ""));
        } else if (serializedSinkId.startsWith("FireTv")) {
            sink = new FireTvSink(serializedSinkId.replaceFirst("FireTv", ""));
        } else if (serializedSinkId.startsWith("Heos")) {
            sink = new HeosSink(serializedSinkId.replaceFirst("Heos", ""));
        } else if (serializedSinkId.startsWith("Samsung")) {
            sink = new SamsungSink(serializedSinkId.replaceFirst("Samsung", ""));
        } else if (serializedSinkId.startsWith("FileStorage")) {
            sink = new FileStorageSink();
        } else if (serializedSinkId.startsWith("Http")) {
            sink = new HttpSink();
        } else {
            CommonUtils.log(Log.ERROR, "Cannot deserialize sink with serializedSinkId " + serializedSinkId, null);
        }

        if (sink != null) {
            sink.setName(knownDevicesPrefs.getString(serializedSinkId, "???"));
        }

        return sink;
    }

    public static ArrayList<AudioSink> getAllSinks() {
        ArrayList<AudioSink> allSinks = new ArrayList<AudioSink>();

        // Each class's list is already sorted, but the merged list is sorted again as a whole.
        for (Class<? extends AudioSink> type : managers.keySet()) {
            allSinks.addAll(getSinksOfClass(type));
        }

        Collections.sort(allSinks);
        return allSinks;
    }

    public static ArrayList<AudioSink> getSinksOfClass(Class<? extends AudioSink> type) {
        // A fresh list, so callers may sort or change it without touching the manager's own list.
        ArrayList<AudioSink> lst = new ArrayList<>();

        SinkManagerBase manager = managers.get(type);
        if (manager != null) {
            lst.addAll(manager.getSinks());
        }

        Collections.sort(lst);
        return lst;
    }

    /**
     * Synchronized on the class, so concurrent state updates start or stop the auto-disconnector
     * one at a time. The sink's manager is asked to discover sinks first; a missing manager is
     * only logged.
     */
    public static synchronized void updateAudioState(AudioSink sink) {
        final SinkManagerBase manager = managers.get(sink.getClass());
        if (manager == null) {
            CommonUtils.log(Log.ERROR, "No manager for type " + sink.getSinkPrefix() + " available!", null);
        } else {
            manager.discoverSinks();
        }

        // The formats follow the connected sinks, also once none is left, so the next session
        // switches its encoder on afresh.
        AudioProxy.transferAlac(managers.values().stream().anyMatch(new SinkStateFilter(1)));
        AudioProxy.transferMp3(managers.values().stream().anyMatch(new SinkStateFilter(2)));
        AudioProxy.transferRaw(managers.values().stream().anyMatch(new SinkStateFilter(0)));
        // While any sink is connected, the auto-disconnect notification is cancelled. The checker
        // starts once per connected period unless the audio source is 1, and starting it resets
        // the inactivity clock. Its first run comes after two minutes, then every minute.
        if (hasSinkInState(SinkState.CONNECTED)) {
            ((NotificationManager) WeltaLorApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(40000);

            if (RecorderSettings.getAudioSource() != 1 && autoDisconnector == null) {
                LAST_AUDIO_DATA_TIMESTAMP = System.nanoTime();
                autoDisconnector = Executors.newSingleThreadScheduledExecutor();
                autoDisconnector.scheduleAtFixedRate(autoDisconnectTask, 2, 1, TimeUnit.MINUTES);
            }
        } else if (autoDisconnector != null) {
            CommonUtils.log(Log.DEBUG, "Stopping auto-disconnector..", null);
            // With nothing connected, the checker is stopped and waited on for at most one second.
            // It is then cleared so the next connection schedules a new one.
            autoDisconnector.shutdownNow();
            try {
                autoDisconnector.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            autoDisconnector = null;
            CommonUtils.log(Log.DEBUG, "Stopped auto-disconnector!", null);
        }

        WeltaLorApplication.getAppContext().sendBroadcast(queryIntent);
    }

    public static void removeSink(AudioSink sink) {
        // Uses the registered instance when there is one, so the state check and removal act on
        // the object the manager holds.
        final AudioSink realSink = findSink(sink);
        if (realSink != null) {
            sink = realSink;
        }

        if (sink.getState() == SinkState.CONNECTED || sink.getState() == SinkState.CONNECTING) {
            // A connected or connecting sink is not removed now; it is flagged to be removed once
            // it disconnects.
            sink.setRemoveAfterDisconnect(true);
        } else {
            SinkManagerBase manager = managers.get(sink.getClass());
            if (manager != null) {
                synchronized (manager.sinks) {
                    manager.sinks.remove(sink);
                }

                // An empty manager is dropped so the next addSink of that class creates a fresh
                // one. The check runs under the lock addSink holds, so a sink added meanwhile
                // keeps its manager.
                synchronized (managers) {
                    if (manager.getSinks().size() == 0) {
                        managers.remove(sink.getClass(), manager);
                    }
                }
            }

            // The updated-sinks broadcast goes out on this branch even when no manager held the
            // sink.
            Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
            MediaUtils.sendPackageBroadcast(intent, intent);
        }
    }

    public static void setMetadata(String artistName, String albumName, String trackName) {
        Context context = WeltaLorApplication.getAppContext();
        // All three null means no track is known. The defaults are then the stored default track
        // name (or the app name) as artist, the device name as album and the default streaming
        // title. Otherwise each missing field gets its own unknown placeholder: with only
        // trackName null, artist and album are kept and the unknown-track string is filled in.
        if (artistName == null && albumName == null && trackName == null) {
            artistName = WeltaLorApplication.preferences.getString("defaultTrackName", context.getString(R.string.app_name));
            albumName = CommonUtils.getDeviceName();
            trackName = context.getString(R.string.default_streaming_title);
        } else {
            if (artistName == null) artistName = context.getString(R.string.meta_artist_unknown);
            if (albumName == null) albumName = context.getString(R.string.meta_album_unknown);
            if (trackName == null) trackName = context.getString(R.string.meta_track_unknown);
        }

        SinkManager.artist = artistName;
        SinkManager.album = albumName;
        SinkManager.title = trackName;

        (new Thread(new ActionRunnable(3))).start();
    }

    public static void sendAudioPacket(byte[] buffer, int bytesRead, boolean isAlac, boolean isMp3) {
        // A failing manager is logged and skipped so the remaining managers still get the packet.
        // Every manager receives every packet and decides from isAlac and isMp3 what to write.
        for (SinkManagerBase manager : managers.values()) {
            try {
                manager.sendAudio(buffer, bytesRead, isAlac, isMp3);
            } catch (Exception e) {
                CommonUtils.log(Log.ERROR, "Exception while sending audio-packet!", e);
            }
        }
    }
}
