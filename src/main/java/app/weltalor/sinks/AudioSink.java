/*
 * Holds the shared state of one audio receiver and drives its connection lifecycle. Per-device
 * settings (alias, volume, mute, delay, password, paired flag, last use) live in
 * WeltaLorApplication.preferences under a fixed prefix plus the sink id, so every object with the
 * same id sees the same values, while address, port and capability flags live only in fields.
 * setState is the hub: it filters transitions, replaces the timer, broadcasts the change, updates
 * the error notification and informs SinkManager. On CONNECTED it pushes the stored volume,
 * metadata and artwork; on ERROR it schedules reconnect attempts. Subclasses supply the device
 * commands and the capability answers that the setters consult.
 */
package app.weltalor.sinks;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;

import androidx.appcompat.content.res.AppCompatResources;
import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.services.NotificationService;
import app.weltalor.util.CommonUtils;
import app.weltalor.connection.DiscovererMap;
import placeholder.ServerSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;

/**
 * Base class for devices that can receive audio streams.
 */
public abstract class AudioSink implements Comparable<AudioSink> {

    public static final String BROADCAST_ACTION_STATE_CHANGED = "app.weltalor.BROADCAST_ACTION_STATE_CHANGED";
    public static final String BROADCAST_ACTION_VOLUME_CHANGED = "app.weltalor.BROADCAST_ACTION_VOLUME_CHANGED";
    /**
     * Maps each state to a theme resource id that getDrawable wraps around the app context to
     * style the icon; its entries come from DiscovererMap.
     */
    private static final HashMap<SinkState, Integer> STATUS_TO_THEMES = new DiscovererMap(1);

    /**
     * Upper bound on automatic reconnects counted in reconnectTries; once reached, setState stops
     * scheduling retries until an accepted CONNECTED state resets the count.
     */
    public static final int MAX_RECONNECT_TRIES = 20;

    public static Drawable getDrawable(Class<?> clazz, SinkState state) {
        return getDrawable(clazz, state, false);
    }

    /**
     * Resolves the icon by reflection: the public static SINK_PREFIX field of the given class is
     * read with a null receiver and lower-cased, then passed with "ic_sink_" to MediaUtils.concat2
     * to build a drawable name. If reading the field fails, the error is logged and prefix stays
     * null.
     */
    public static Drawable getDrawable(Class<?> clazz, SinkState state, boolean asWhiteIcon) {
        Resources resources = WeltaLorApplication.getAppContext().getResources();

        String prefix = null;
        try {
            prefix = ((String) clazz.getField("SINK_PREFIX").get(null)).toLowerCase();
        } catch (Exception e) {
            CommonUtils.log(Log.ERROR, "Exception while getting sink's drawable!", e);
        }
        String drawableResource = MediaUtils.concat2("ic_sink_", prefix);
        // The theme picked by state is layered on through a ContextThemeWrapper, so one drawable
        // resource renders with state-specific styling.
        Context contextThemeWrapper = new ContextThemeWrapper(WeltaLorApplication.getAppContext(), STATUS_TO_THEMES.get(state));

        if (asWhiteIcon) {
            // Applied with force set to true, so the white style overrides matching attributes of
            // the state theme.
            contextThemeWrapper.getTheme().applyStyle(R.style.icon_base_color_WHITE, true);
        }
        // getIdentifier returns 0 when no drawable has the built name.
        return AppCompatResources.getDrawable(contextThemeWrapper, resources.getIdentifier(drawableResource, "drawable", WeltaLorApplication.getAppContext().getPackageName()));
    }

    /**
     * Uses the runtime subclass, so its own SINK_PREFIX, together with the current state.
     */
    public Drawable getDrawable() {
        return getDrawable(getClass(), getState());
    }

    /**
     * Cleared on every accepted state change in setState and never set back to true inside this
     * class.
     */
    public volatile boolean statusHandled = true;
    /**
     * Counts automatic reconnects scheduled from ERROR; reset to 0 whenever a CONNECTED state is
     * accepted.
     */
    private volatile int reconnectTries = 0;
    /**
     * Starts as DISCONNECTED and is changed only through setState, which applies the
     * ERROR/disconnect filter.
     */
    private volatile SinkState state = SinkState.DISCONNECTED;
    private boolean isPasswordWrong = false;
    private boolean isProtected = false;
    private boolean requiresPairing = false;
    private boolean removeAfterDisconnect = false;
    private boolean isVirtual = false;
    private boolean supportsArtwork = false;
    private boolean supportsMetaData = false;
    /**
     * Discovered name; getName returns it only when no alias is stored for this id.
     */
    private String name;
    private String id;
    private String address;
    private int port;
    /**
     * Last error passed to setError; cleared when setState moves to CONNECTING or CONNECTED.
     */
    private volatile Exception error;
    /**
     * Runs delayed SinkTimerTask jobs; setState and stopReconnect cancel it and install a fresh
     * one, dropping anything still scheduled.
     */
    private Timer timer = null;

    public AudioSink(String id) {
        // The id must be set first, because getLastUsage builds its preference key from it.
        setId(id);

        // A stored 0, the default, means no lastUsage entry yet, so the current time is written
        // once; later constructions for the same id keep the earlier timestamp.
        boolean firstUsage = getLastUsage() == 0;
        if (firstUsage) {
            long now = System.currentTimeMillis();

            Editor edit = WeltaLorApplication.preferences.edit();
            edit.putLong("lastUsage" + getId(), now);
            edit.apply();
        }
    }

    /**
     * Walks all network interfaces and returns the first non-loopback IPv4 address; with wlanOnly,
     * only interfaces whose display name starts with "wlan" count. Returns null when nothing
     * matches or when enumeration throws, because exceptions are swallowed.
     */
    public static String findLocalIpv4Address(boolean wlanOnly) {
        try {
            for (NetworkInterface interfaces : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(interfaces.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        if (!address.isLoopbackAddress() && address instanceof Inet4Address && (!wlanOnly || interfaces.getDisplayName().startsWith("wlan"))) {
                            return address.getHostAddress().toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            //Ignored
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    public static String getLocalIpAddress() {
        // Tries a wlan interface first, then any IPv4 interface, and finally a fixed literal, so
        // the result is never null.
        String ipv4 = findLocalIpv4Address(true);
        if (ipv4 == null) {
            ipv4 = findLocalIpv4Address(false);
        }
        if (ipv4 == null) {
            return "10.0.0.2";
        }
        return ipv4;
    }

    @Override
    public int compareTo(@NonNull AudioSink another) {
        if (getLastUsage() > another.getLastUsage()) {
            return -1;
        } else if (getLastUsage() == another.getLastUsage()) {
            return 0;
        }

        return 1;
    }

    /**
     * final, so subclasses cannot change the key that the constructor, compareTo and setState
     * share.
     */
    public final long getLastUsage() {
        return WeltaLorApplication.preferences.getLong("lastUsage" + getId(), 0);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by id alone; a null id on either side is never equal to anything, not even
        // another null id, but the identity check here still makes a sink equal to itself.
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AudioSink)) {
            return false;
        }

        AudioSink another = (AudioSink) obj;

        if (this.getId() == null || another.getId() == null) {
            return false;
        }

        return this.getId().equals(another.getId());
    }

    public String getAddress() {
        return address;
    }

    public Exception getError() {
        return error;
    }

    public String getId() {
        return id;
    }

    public float getIndividualDelayInSeconds() {
        // Defaults to 0 seconds when no delay was stored for this id.
        return WeltaLorApplication.preferences.getFloat("deviceDelay" + getId(), 0);
    }

    public String getName() {
        // An alias written by setAlias overrides the discovered name; with neither set this
        // returns null, which toString passes through.
        return WeltaLorApplication.preferences.getString("deviceAlias" + getId(), name);
    }

    public String getPassword() {
        return WeltaLorApplication.preferences.getString("devicePassword" + getId(), null);
    }

    public int getPort() {
        return port;
    }

    public String getSerializedSinkId() {
        // Prefix plus id; setState uses it as the key in SinkManager.knownDevicesPrefs when a sink
        // connects.
        return getSinkPrefix() + getId();
    }

    public abstract Class<? extends SinkManagerBase> getSinkManagerClass();

    public abstract String getSinkPrefix();

    public SinkState getState() {
        return state;
    }

    public int getVolume() {
        // Defaults to 50 percent when no level was stored.
        return WeltaLorApplication.preferences.getInt("deviceLevel" + getId(), 50);
    }

    @SuppressWarnings("deprecation")
    public void handleSinkNotification() {
        NotificationManager notificationManager = (NotificationManager) WeltaLorApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per sink keyed by id.hashCode(), so a later non-error state cancels
        // exactly the notification an ERROR posted; a null id makes this line throw
        // NullPointerException.
        int mNotificationId = id.hashCode();

        if (getState() == SinkState.ERROR) {
            Notification newNotification = NotificationService.buildNotificationFromResource(
                    R.string.notification_sink_error_title,
                    R.string.notification_sink_error_text, R.drawable.ic_cast_white_24px,
                    getDrawable(getClass(), SinkState.ERROR), true, false
            );

            notificationManager.notify(mNotificationId, newNotification);
        } else {
            notificationManager.cancel(mNotificationId);
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: sinks with equal ids share a hash, and a null id maps to -1.
        if (getId() == null) {
            return -1;
        }

        return getId().hashCode();
    }

    public boolean isMuted() {
        return WeltaLorApplication.preferences.getBoolean("deviceMuted" + getId(), false);
    }

    public boolean isPasswordWrong() {
        return isPasswordWrong;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public boolean isSupportsArtwork() {
        return supportsArtwork;
    }

    public boolean isSupportsMetaData() {
        return supportsMetaData;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public boolean mutingAllowed() {
        // The global noVolumeCommand preference disables muting for every sink before the subclass
        // capability is asked.
        if (WeltaLorApplication.preferences.getBoolean("noVolumeCommand", false)) {
            return false;
        }

        return supportsMuting();
    }

    public void publishSinkStateChanged() {
        Intent intent = new Intent(BROADCAST_ACTION_STATE_CHANGED);
        MediaUtils.sendPackageBroadcast(intent, intent);
    }

    public boolean requiresManualPairing() {
        // Manual pairing is needed only when the sink demands pairing and no devicePaired entry
        // exists; setPaired adds that key and setPairingFailed removes it.
        return requiresPairing() && !WeltaLorApplication.preferences.contains("devicePaired" + getId());
    }

    public boolean requiresPairing() {
        return requiresPairing;
    }

    public abstract void sendMuteCommand(boolean muteState);

    public abstract void sendVolumeCommand(int volume);

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAlias(String alias) {
        Editor edit = WeltaLorApplication.preferences.edit();
        edit.putString("deviceAlias" + getId(), alias);
        edit.apply();

        // Announces the new alias so code listening for this action can refresh displayed sink
        // names.
        Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
        MediaUtils.sendPackageBroadcast(intent, intent);
    }

    public abstract void setArtwork(byte[] data) throws IOException;

    /**
     * A non-null error disconnects the sink without stopping media and then moves it to ERROR,
     * which can start the reconnect branch in setState. Passing null only clears the field.
     */
    public void setError(Exception error) {
        this.error = error;

        if (this.error != null) {
            // Runs before setState(ERROR); if this disconnect first moves the state to
            // DISCONNECTING or DISCONNECTED, the ERROR transition is then ignored by the filter in
            // setState.
            SinkManager.disconnectSink(this, false);
            setState(SinkState.ERROR);

            CommonUtils.log(Log.ERROR, "Error with sink " + this + ":" + error, null);
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndividualDelayInSeconds(float seconds) {
        Editor edit = WeltaLorApplication.preferences.edit();
        edit.putFloat("deviceDelay" + getId(), seconds);
        edit.apply();
    }

    public void setIsPasswordWrong(boolean isPasswordWrong) {
        this.isPasswordWrong = isPasswordWrong;
    }

    public abstract void setMeta(String title, String artist, String album) throws IOException;

    public void setMute(boolean muteState) {
        CommonUtils.log(Log.DEBUG, "Should set " + this + " (un-)muted", null);
        if (!mutingAllowed()) {
            CommonUtils.log(Log.INFO, "Device doesn't support mute-command or feature is globally disabled", null);
            return;
        }

        CommonUtils.log(Log.DEBUG, "(un-)muting " + this, null);
        Editor edit = WeltaLorApplication.preferences.edit();
        edit.putBoolean("deviceMuted" + getId(), muteState);
        edit.apply();

        if (getState() == SinkState.CONNECTED) {
            try {
                sendMuteCommand(muteState);
            } catch (Exception e) {
                CommonUtils.log(Log.ERROR, "Exception while setting (un-)mute!", e);
            }
        }
        Intent intent = new Intent(BROADCAST_ACTION_VOLUME_CHANGED);
        MediaUtils.sendPackageBroadcast(intent, intent);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaired() {
        Editor edit = WeltaLorApplication.preferences.edit();
        edit.putBoolean("devicePaired" + getId(), true);
        // commit writes synchronously and returns whether it succeeded, unlike apply, which writes
        // in the background.
        edit.commit();
    }

    public void setPairingFailed() {
        Editor edit = WeltaLorApplication.preferences.edit();
        edit.remove("devicePaired" + getId());
        edit.commit();
    }

    public void setPassword(String password) {
        // A new password clears the wrong-password flag, which makes automatic reconnects from
        // ERROR possible again.
        isPasswordWrong = false;

        Editor edit = WeltaLorApplication.preferences.edit();
        edit.putString("devicePassword" + getId(), password);
        edit.commit();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public void setRemoveAfterDisconnect(boolean removeAfterDisconnect) {
        this.removeAfterDisconnect = removeAfterDisconnect;
    }

    public void setRequiresPairing(boolean requiresPairing) {
        this.requiresPairing = requiresPairing;
    }

    public void setState(SinkState state) {
        SinkState currentState = getState();
        CommonUtils.log(Log.DEBUG, "Should change state of " + this + " from " + currentState + " to " + state, null);

        // Repeating the current state does nothing; every other call cancels and replaces the
        // timer below, dropping pending reconnect or follow-up tasks even if the new state is then
        // ignored.
        if (currentState == state) {
            return;
        }

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        // Entering CONNECTING or CONNECTED clears the stored error; setError(null) has no other
        // effect.
        if (state == SinkState.CONNECTING || state == SinkState.CONNECTED) {
            setError(null);
        }

        // ERROR and the disconnect states do not overwrite each other: from ERROR, DISCONNECTING
        // and DISCONNECTED are dropped, and from DISCONNECTING or DISCONNECTED, ERROR is dropped.
        // A failed sink therefore stays in ERROR until a connect attempt, and a disconnect in
        // progress is not turned into an error.
        boolean ignoreNewState = (currentState == SinkState.ERROR && (state == SinkState.DISCONNECTING || state == SinkState.DISCONNECTED)) ||
                (state == SinkState.ERROR && (currentState == SinkState.DISCONNECTING || currentState == SinkState.DISCONNECTED));

        if (ignoreNewState) {
            CommonUtils.log(Log.DEBUG, "Ignoring new state!", null);
            return;
        }

        CommonUtils.log(Log.DEBUG, "Changed state of " + this + " from " + currentState + " to " + state, null);
        this.state = state;

        statusHandled = false;

        // Listeners are told in this order: the package broadcast, then the notification (posted
        // only for ERROR), then SinkManager's audio bookkeeping.
        publishSinkStateChanged();
        handleSinkNotification();
        SinkManager.updateAudioState(this);

        // On connect: reset the retry count, record lastUsage for sorting, remember the device,
        // resend the stored volume, schedule a follow-up task after 1 s, and push current metadata
        // and artwork.
        if (state == SinkState.CONNECTED) {
            reconnectTries = 0;

            long now = System.currentTimeMillis();
            Editor edit = WeltaLorApplication.preferences.edit();
            edit.putLong("lastUsage" + getId(), now);
            edit.apply();

            // Only the exact ServerSink class is excluded here; the reconnect check below
            // uses instanceof, which also excludes subclasses.
            if (getClass() != ServerSink.class) {
                SinkManager.knownDevicesPrefs.edit().putString(getSerializedSinkId(), getName()).apply();
            }

            // Resends the stored level now that the state is CONNECTED; since updateVolumeInternal
            // unmutes first, a sink stored as muted comes back unmuted when muting is allowed.
            // Returns early when volume control is not allowed.
            setVolume(getVolume());

            try {
                // schedule throws IllegalStateException if the timer was cancelled in the
                // meantime, for example by stopReconnect.
                timer.schedule(new SinkTimerTask(this, 1), 1000);
            } catch (IllegalStateException exception) {
                // timer was canceled - ignore
            }

            try {
                setMeta(SinkManager.title, SinkManager.artist, SinkManager.album);
            } catch (IOException e) {
                CommonUtils.log(Log.ERROR, "Failed to set meta-informations on sink " + this + "!", e);
            }

            try {
                if (isSupportsArtwork()) {
                    byte[] artwork = SinkManager.artwork;
                    if (artwork == null) {
                        // Without current artwork, the bundled default drawable is encoded as PNG
                        // at quality 100, so artwork-capable sinks still receive an image.
                        Bitmap preselectedArtwork = BitmapFactory.decodeResource(WeltaLorApplication.getAppContext().getResources(), R.drawable.ic_default_artwork);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        preselectedArtwork.compress(CompressFormat.PNG, 100, baos);
                        artwork = baos.toByteArray();
                    }

                    setArtwork(artwork);
                }
            } catch (IOException e) {
                CommonUtils.log(Log.ERROR, "Failed to set artwork on sink " + this + "!", e);
            }
        }

        // Automatic reconnect runs only on ERROR for non-ServerSink instances, when the failure is
        // neither a wrong password nor missing manual pairing, and while fewer than
        // MAX_RECONNECT_TRIES attempts were made; after 20 such errors in a row, reconnectTries is
        // 20 and this branch is skipped.
        if (!(this instanceof ServerSink)
                && state == SinkState.ERROR
                && !isPasswordWrong()
                && !requiresManualPairing()
                && reconnectTries < MAX_RECONNECT_TRIES) {
            reconnectTries++;

            Object[] reconnectParameters = new Object[]{
                    this,
                    reconnectTries,
                    AudioSink.MAX_RECONNECT_TRIES,
            };

            // Logs like "Trying to reconnect sink X (3/20)", where X comes from toString.
            CommonUtils.log(Log.INFO, String.format("Trying to reconnect sink %s (%d/%d)", reconnectParameters), null);

            // The retry task runs after 5 s only when the previous state is one of those listed;
            // from other states the counter still rises but nothing is scheduled.
            if (currentState == SinkState.CONNECTING || currentState == SinkState.ERROR || currentState == SinkState.CONNECTED) {
                try {
                    timer.schedule(new SinkTimerTask(this, 0), 5000);
                } catch (IllegalStateException exception) {
                    // timer was canceled - ignore
                }
            }
        } else if (shouldRemoveAfterDisconnect() && (getState() == SinkState.DISCONNECTED || getState() == SinkState.ERROR)) {
            CommonUtils.log(Log.INFO, "Sink " + this + " should be removed after disconnect, doing this now!", null);
            SinkManager.removeSink(this);
        }
    }

    public void setSupportsArtwork(boolean supportsArtwork) {
        this.supportsArtwork = supportsArtwork;
    }

    public void setSupportsMetaData(boolean supportsMetaData) {
        this.supportsMetaData = supportsMetaData;
    }

    public void setVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    public void setVolume(int percentage) {
        CommonUtils.log(Log.DEBUG, "Should set volume of " + this, null);
        if (!volumeControlAllowed()) {
            CommonUtils.log(Log.INFO, "Device doesn't support volume-command or feature is globally disabled", null);
            return;
        }

        // Clamps to 0..100 before storing; 130 becomes 100 and -5 becomes 0.
        percentage = Math.max(Math.min(percentage, 100), 0);
        // The level is stored even while disconnected, so the connect path in setState can send it
        // later.
        updateVolumeInternal(percentage);

        if (getState() == SinkState.CONNECTED) {
            try {
                sendVolumeCommand(percentage);
            } catch (Exception e) {
                CommonUtils.log(Log.ERROR, "Exception while setting volume!", e);
            }
        }
    }

    public boolean shouldRemoveAfterDisconnect() {
        return removeAfterDisconnect;
    }

    /**
     * Cancels any scheduled reconnect by swapping in a fresh timer; reconnectTries is left
     * unchanged.
     */
    public void stopReconnect() {
        CommonUtils.log(Log.INFO, "Stopping reconnect with sink " + this, null);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
    }

    public abstract boolean supportsIndividualDelay();

    public abstract boolean supportsMuting();

    public abstract boolean supportsVolumeControl();

    @NonNull
    @Override
    public String toString() {
        return getName();
    }

    public void updateVolumeInternal(int percentage) {
        // A muted sink is unmuted first through setMute, which also broadcasts a volume change
        // and, when connected, sends the mute command; the level itself is only stored here, never
        // sent.
        if (isMuted()) {
            setMute(false);
        }

        CommonUtils.log(Log.DEBUG, "Setting volume of " + this + " to " + percentage + "%", null);
        Editor edit = WeltaLorApplication.preferences.edit();
        edit.putInt("deviceLevel" + getId(), percentage);
        edit.apply();
    }

    public boolean volumeControlAllowed() {
        if (WeltaLorApplication.preferences.getBoolean("noVolumeCommand", false)) {
            return false;
        }

        return supportsVolumeControl();
    }
}
