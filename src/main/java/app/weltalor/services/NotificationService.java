/*
 * Builds the app's custom foreground notification and keeps it current from sink, screen, network
 * and recorder state. The static buildNotification fills a RemoteViews layout whose buttons depend
 * on whether any sink is connected or connecting and on the volume, mute and quick-connect state.
 * updateForegroundNotification picks one notification by priority (connected, connecting,
 * disconnecting, quick-connect, network, no network) and passes it to startForeground with service
 * types chosen from the API level and the audio source. onCreate must create the "default" channel
 * before the first update, then runs updates through a receiver on its own HandlerThread, which
 * onDestroy quits.
 */
package app.weltalor.services;

import android.Manifest;
import android.app.BackgroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompatBuilder.Api20Impl;
import androidx.core.app.NotificationCompatBuilder.Api21Impl;
import androidx.core.app.NotificationCompatBuilder.Api23Impl;
import androidx.core.app.NotificationCompatBuilder.Api24Impl;
import androidx.core.app.NotificationCompatBuilder.Api26Impl;
import androidx.core.app.NotificationCompatBuilder.Api29Impl;
import app.weltalor.WeltaLorApplication;
import app.weltalor.StreamControlBroadcastReceiver;
import app.weltalor.activities.DummyActivity;
import app.weltalor.activities.MainActivity;
import app.weltalor.amrscservice.IAMRSCService;
import app.weltalor.pro.R;
import app.weltalor.proxy.AudioProxy;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.SinkState;
import app.weltalor.util.CommonUtils;
import app.weltalor.capture.ServiceCapture;


import androidx.activity.DeferredRunnable;

import android.support.v4.media.MediaUtils;

import app.weltalor.chromecast.ChromecastSink;

import compat.NotificationBroadcastReceiver;

import app.weltalor.receivers.NetworkStateReceiver;
import app.weltalor.receivers.ScreenStateReceiver;

import recorder.RecorderSettings;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class NotificationService extends Service
{
    /**
     * Shared by every instance. It is the tint for all five control buttons; onCreate replaces it
     * with the theme's notification text colour, and the value here stays in use if that lookup
     * fails.
     */
    public static int textColor = -16777216;
    public NotificationManager notificationManager;
    /**
     * Cache key for cachedNotification. While it is null nothing is cached, so the first
     * buildQuickConnectNotification call always builds.
     */
    public String lastSinkSummary;
    public Notification cachedNotification;
    /**
     * Set to true when startForeground is called with the media-projection type; static, so it
     * outlives any single service instance.
     */
    public static volatile boolean mediaProjectionForeground;
    /**
     * Read on API 34+ to decide whether the media-projection foreground type may be requested.
     * This class only initialises it to false.
     */
    public volatile boolean foregroundStartAllowed;
    public final NotificationBroadcastReceiver notificationReceiver;
    /**
     * Delivers notificationReceiver callbacks. A new thread is created and started in each
     * onCreate and quit in onDestroy.
     */
    public HandlerThread handlerThread;

    /**
     * If the system refuses the start, for example while the app is in the background on API 31+,
     * the exception is logged and the caller carries on; the recorder service is then simply not
     * started.
     */
    public static void startRscRecorderService(final NotificationService notificationService) {
        CommonUtils.log(3, "Trying to start InitializeRSCRecorderIntentService..", null);
        try {
            notificationService.startService(new Intent(notificationService, InitializeRSCRecorderIntentService.class));
        }
        catch (final BackgroundServiceStartNotAllowedException ex) {
            CommonUtils.log(6, "Failed to start InitializeRSCRecorderIntentService due to Exception!", ex);
        }
    }
    
    public NotificationService() {
        this.lastSinkSummary = null;
        this.cachedNotification = null;
        this.foregroundStartAllowed = false;
        // The receiver keeps a reference to this service; it is registered in onCreate and
        // unregistered in onDestroy.
        this.notificationReceiver = new NotificationBroadcastReceiver(3, this);
    }
    
    /**
     * Resolves textRes to a string from the application context, then delegates with all other
     * arguments unchanged.
     */
    public static Notification buildNotificationFromResource(final int titleRes, final int textRes, final int icon, final Drawable drawable, final boolean autoCancel, final boolean showControls) {
        return buildNotification(titleRes, WeltaLorApplication.getAppContext().getResources().getString(textRes), icon, drawable, autoCancel, showControls);
    }
    
    /**
     * Static and built from the application context, so it can run before or without a service
     * instance. drawable must not be null unless it is a BitmapDrawable. With showControls set it
     * reads the live state of every sink manager, so the result reflects the sinks at call time
     * only.
     */
    public static Notification buildNotification(final int titleRes, final String text, final int icon, final Drawable drawable, final boolean autoCancel, final boolean showControls) {
        final Context appContext = WeltaLorApplication.getAppContext();
        final ArrayList<Object> actions = new ArrayList<Object>();
        final ArrayList<Object> persons = new ArrayList<Object>();
        final ArrayList<Object> invisibleActions = new ArrayList<Object>();
        final Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        final ArrayList<String> personUris = new ArrayList<String>();
        notification.icon = icon;
        CharSequence title;
        // A title longer than 5120 characters, for example 6000, is cut to its first 5120 before
        // it goes to the builder; shorter or null titles pass through as they are.
        if ((title = appContext.getText(titleRes)) != null && title.length() > 5120) {
            title = title.subSequence(0, 5120);
        }
        // Same 5120-character cap for the text passed to the builder; a null text stays null.
        CharSequence contentText = text;
        if (text != null) {
            if (text.length() > 5120) {
                contentText = text.subSequence(0, 5120);
            }
        }
        final Intent mainIntent = new Intent(appContext, MainActivity.class);
        // Tapping reuses an existing MainActivity instead of stacking a new one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // API 31+ requires every PendingIntent to declare mutability.
        final PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
        if (autoCancel) {
            // The builder call below reads it back from these flags.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        else {
            // Clears the bit on the fresh Notification so setAutoCancel below receives false.
            notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
        }
        // The custom layout is set with setContent below, so everything the user taps lives in
        // this RemoteViews.
        final RemoteViews contentView = new RemoteViews(appContext.getPackageName(), R.layout.layout_notification);
        final Bitmap bitmap;
        // A BitmapDrawable's own bitmap is used at its native size; only other drawables are drawn
        // into a new bitmap.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }
        else {
            final DisplayMetrics displayMetrics = WeltaLorApplication.getAppContext().getResources().getDisplayMetrics();
            // 30 dp, e.g. 90 px at density 3.0. Non-bitmap drawables are rasterised
            // to a square of that size, so drawable must not be null.
            final int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics));
            // Width uses the same 30 dp conversion as height, giving a square bitmap.
            bitmap = Bitmap.createBitmap(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics)), height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // The drawable is stretched to fill the whole bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        contentView.setImageViewBitmap(R.id.notification_image, bitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the image is hidden.
            contentView.setViewVisibility(R.id.notification_image, View.GONE);
        }
        contentView.setTextViewText(R.id.notification_title, appContext.getResources().getString(titleRes));
        try {
            // Looks up the theme's notification background attribute. If the attribute is unset,
            // getResourceId returns 0 and setBackgroundResource(0) leaves the image with no
            // background.
            final TypedArray obtainStyledAttributes = appContext.getTheme().obtainStyledAttributes(new int[] { R.attr.notification_background_drawable });
            try {
                contentView.setInt(R.id.notification_image, "setBackgroundResource", obtainStyledAttributes.getResourceId(0, 0));
            }
            catch (final Throwable t) {
                // On any failure the TypedArray is still recycled, and a failure while recycling
                // is attached to the original error rather than hiding it.
                if (obtainStyledAttributes != null) {
                    try {
                        obtainStyledAttributes.recycle();
                    }
                    catch (final Throwable exception) {
                        t.addSuppressed(exception);
                    }
                }
                throw t;
            }
            obtainStyledAttributes.recycle();
        }
        catch (final Resources.NotFoundException ex) {}
        // The layout shows the untruncated text argument, while the builder gets the capped
        // contentText.
        contentView.setTextViewText(R.id.notification_text, text);
        final int textVisibility;
        // A null or empty text hides the text row.
        if (!TextUtils.isEmpty(text)) {
            textVisibility = View.VISIBLE;
        }
        else {
            textVisibility = View.GONE;
        }
        contentView.setViewVisibility(R.id.notification_text, textVisibility);
        // The whole button row stays hidden unless showControls is set.
        contentView.setViewVisibility(R.id.notification_icons, View.GONE);
        if (showControls) {
            // Volume buttons require enableNotificationVolumes (default true) to be on and
            // noVolumeCommand (default false) to be off.
            final boolean enableNotificationVolumes = WeltaLorApplication.preferences.getBoolean("enableNotificationVolumes", true);
            boolean volumeButtonsEnabled;
            if (!(enableNotificationVolumes && !WeltaLorApplication.preferences.getBoolean("noVolumeCommand", false))) {
                volumeButtonsEnabled = false;
            }
            else {
                volumeButtonsEnabled = true;
            }
            // All three volume buttons start hidden; they are shown below only when a connected
            // sink can use at least one of them.
            contentView.setViewVisibility(R.id.notification_icons, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_mute, View.GONE);
            contentView.setViewVisibility(R.id.notification_volume_down, View.GONE);
            contentView.setViewVisibility(R.id.notification_volume_up, View.GONE);
            // Disconnected case: no sink is connected or connecting. Only the flash (reconnect)
            // and shutdown buttons apply.
            if (!(SinkManager.hasSinkInState(SinkState.CONNECTED) || SinkManager.hasSinkInState(SinkState.CONNECTING))) {
                int visibility;
                // The reconnect button is shown only when the screen is on, the audio source is
                // not 1 and at least one quick-connect sink exists.
                if (ScreenStateReceiver.screenOn && RecorderSettings.getAudioSource() != 1 && !StreamControlBroadcastReceiver.getQuickConnectSinks().isEmpty()) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.GONE;
                }
                contentView.setViewVisibility(R.id.notification_flash, visibility);
                final Intent reconnectIntent = new Intent(appContext, DummyActivity.class);
                // This button opens DummyActivity with a reconnect extra instead of sending a
                // broadcast. Every PendingIntent here uses request code 0; they stay distinct
                // because their actions or target classes differ, and extras do not count when the
                // system matches PendingIntents.
                contentView.setOnClickPendingIntent(R.id.notification_flash, PendingIntent.getActivity(appContext, 0, reconnectIntent.putExtra("BROADCAST_EXTRA", "BROADCAST_ACTION_RECONNECT"), PendingIntent.FLAG_IMMUTABLE));
                contentView.setImageViewResource(R.id.notification_flash, R.drawable.ic_flash_on_white_24px);
                contentView.setViewVisibility(R.id.notification_shutdown, View.VISIBLE);
                // setPackage confines the kill broadcast to this app's own receivers.
                contentView.setOnClickPendingIntent(R.id.notification_shutdown, PendingIntent.getBroadcast(appContext, 0, new Intent("app.weltalor.BROADCAST_ACTION_KILL").setPackage(appContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
            }
            else {
                // Connected or connecting case: the volume buttons are considered, then flash
                // turns into a disconnect button.
                if (volumeButtonsEnabled && !WeltaLorApplication.preferences.getBoolean("noVolumeCommand", false)) {
                    // Four similar scans over every manager's sinks, each stopping at the first
                    // match. Only CONNECTED sinks count, so a sink that is still CONNECTING never
                    // enables a control.
                    final Iterator<SinkManagerBase> iterator = SinkManager.managers.values().iterator();
                    boolean canVolumeDown = false;
                volumeDownSearch:
                    while (iterator.hasNext()) {
                        final Iterator<AudioSink> iterator2 = iterator.next().sinks.iterator();
                        while (iterator2.hasNext()) {
                            final AudioSink audioSink = iterator2.next();
                            // Volume down needs a connected sink with volume control and volume
                            // above 0; for example, a sink at 0 cannot go lower.
                            if (audioSink.getState() == SinkState.CONNECTED && audioSink.supportsVolumeControl() && audioSink.getVolume() > 0) {
                                canVolumeDown = true;
                                break volumeDownSearch;
                            }
                        }
                    }
                    final Iterator<SinkManagerBase> iterator3 = SinkManager.managers.values().iterator();
                    boolean canVolumeUp = false;
                volumeUpSearch:
                    while (iterator3.hasNext()) {
                        final Iterator<AudioSink> iterator4 = iterator3.next().sinks.iterator();
                        while (iterator4.hasNext()) {
                            final AudioSink audioSink2 = iterator4.next();
                            // Volume up needs volume below 100, so a sink at 100 does not enable
                            // it.
                            if (audioSink2.getState() == SinkState.CONNECTED && audioSink2.supportsVolumeControl() && audioSink2.getVolume() < 100) {
                                canVolumeUp = true;
                                break volumeUpSearch;
                            }
                        }
                    }
                    final Iterator<SinkManagerBase> iterator5 = SinkManager.managers.values().iterator();
                    boolean canMute = false;
                muteSearch:
                    while (iterator5.hasNext()) {
                        final Iterator<AudioSink> iterator6 = iterator5.next().sinks.iterator();
                        while (iterator6.hasNext()) {
                            final AudioSink audioSink3 = iterator6.next();
                            if (audioSink3.getState() == SinkState.CONNECTED && audioSink3.supportsMuting()) {
                                canMute = true;
                                break muteSearch;
                            }
                        }
                    }
                    // If no connected sink allows any of the three actions, the buttons stay
                    // hidden from the step above. Example: one connected sink at volume 100 with
                    // volume control but no muting gives down enabled, up disabled at alpha 30 and
                    // mute disabled.
                    if (canVolumeDown || canVolumeUp || canMute) {
                        contentView.setViewVisibility(R.id.notification_mute, View.VISIBLE);
                        contentView.setViewVisibility(R.id.notification_volume_down, View.VISIBLE);
                        contentView.setViewVisibility(R.id.notification_volume_up, View.VISIBLE);
                        // anyMuted decides both the mute button's action and the dimming of the
                        // volume buttons.
                        final Iterator<SinkManagerBase> iterator7 = SinkManager.managers.values().iterator();
                        boolean anyMuted = false;
                    mutedSearch:
                        while (iterator7.hasNext()) {
                            final Iterator<AudioSink> iterator8 = iterator7.next().sinks.iterator();
                            while (iterator8.hasNext()) {
                                final AudioSink audioSink4 = iterator8.next();
                                if (audioSink4.getState() == SinkState.CONNECTED && audioSink4.isMuted()) {
                                    anyMuted = true;
                                    break mutedSearch;
                                }
                            }
                        }
                        if (canMute) {
                            contentView.setBoolean(R.id.notification_mute, "setEnabled", true);
                            // Full opacity marks the muted state, and the tap unmutes; when
                            // nothing is muted the button is drawn at half opacity and the tap
                            // mutes.
                            if (anyMuted) {
                                contentView.setInt(R.id.notification_mute, "setAlpha", 255);
                                contentView.setOnClickPendingIntent(R.id.notification_mute, PendingIntent.getBroadcast(appContext, 0, new Intent("app.weltalor.BROADCAST_ACTION_UNMUTE").setPackage(appContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
                            }
                            else {
                                contentView.setInt(R.id.notification_mute, "setAlpha", 128);
                                contentView.setOnClickPendingIntent(R.id.notification_mute, PendingIntent.getBroadcast(appContext, 0, new Intent("app.weltalor.BROADCAST_ACTION_MUTE").setPackage(appContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
                            }
                        }
                        else {
                            // Disabled buttons are drawn at alpha 30 and lose their click intent,
                            // so a tap does nothing.
                            contentView.setInt(R.id.notification_mute, "setAlpha", 30);
                            contentView.setBoolean(R.id.notification_mute, "setEnabled", false);
                            contentView.setOnClickPendingIntent(R.id.notification_mute, null);
                        }
                        if (canVolumeDown) {
                            // Volume buttons stay usable while muted but are shown at half
                            // opacity.
                            contentView.setInt(R.id.notification_volume_down, "setAlpha", anyMuted ? 128 : 255);
                            contentView.setBoolean(R.id.notification_volume_down, "setEnabled", true);
                            contentView.setOnClickPendingIntent(R.id.notification_volume_down, PendingIntent.getBroadcast(appContext, 0, new Intent("app.weltalor.BROADCAST_ACTION_VOLUME_DOWN").setPackage(appContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
                        }
                        else {
                            contentView.setInt(R.id.notification_volume_down, "setAlpha", 30);
                            contentView.setBoolean(R.id.notification_volume_down, "setEnabled", false);
                            contentView.setOnClickPendingIntent(R.id.notification_volume_down, null);
                        }
                        if (canVolumeUp) {
                            contentView.setInt(R.id.notification_volume_up, "setAlpha", anyMuted ? 128 : 255);
                            contentView.setBoolean(R.id.notification_volume_up, "setEnabled", true);
                            contentView.setOnClickPendingIntent(R.id.notification_volume_up, PendingIntent.getBroadcast(appContext, 0, new Intent("app.weltalor.BROADCAST_ACTION_VOLUME_UP").setPackage(appContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
                        }
                        else {
                            contentView.setInt(R.id.notification_volume_up, "setAlpha", 30);
                            contentView.setBoolean(R.id.notification_volume_up, "setEnabled", false);
                            contentView.setOnClickPendingIntent(R.id.notification_volume_up, null);
                        }
                    }
                }
                // Flash now disconnects and shows the off icon; shutdown is hidden and loses its
                // click target.
                contentView.setOnClickPendingIntent(R.id.notification_flash, PendingIntent.getBroadcast(appContext, 0, new Intent("app.weltalor.BROADCAST_ACTION_DISCONNECT").setPackage(appContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
                contentView.setImageViewResource(R.id.notification_flash, R.drawable.ic_flash_off_white_24px);
                contentView.setViewVisibility(R.id.notification_flash, View.VISIBLE);
                contentView.setViewVisibility(R.id.notification_shutdown, View.GONE);
                contentView.setOnClickPendingIntent(R.id.notification_shutdown, null);
            }
            // Tints every control with the colour read in onCreate, or with the initial value if
            // that lookup failed or has not run yet.
            contentView.setInt(R.id.notification_mute, "setColorFilter", NotificationService.textColor);
            contentView.setInt(R.id.notification_volume_down, "setColorFilter", NotificationService.textColor);
            contentView.setInt(R.id.notification_volume_up, "setColorFilter", NotificationService.textColor);
            contentView.setInt(R.id.notification_flash, "setColorFilter", NotificationService.textColor);
            contentView.setInt(R.id.notification_shutdown, "setColorFilter", NotificationService.textColor);
        }
        notification.contentView = contentView;
        new ArrayList();
        final Bundle bundle = new Bundle();
        // Posts to the "default" channel, which onCreate creates; on API 26+ a notification on a
        // channel that does not exist is not shown.
        final Notification.Builder builder = Api26Impl.createBuilder(appContext, "default");
        // Carries over the fields set on the bare Notification above (when, icon, content view,
        // auto-cancel flag) and adds the capped title and text plus the MainActivity tap intent.
        // Flags never set above (ongoing, only-alert-once, high priority) come out false.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(title).setContentText(contentText).setContentInfo(null).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
        Api23Impl.setLargeIcon(builder, null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(0);
        // the local lists are always empty, so the throwing branches below are never taken
        final Iterator<Object> actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            MediaUtils.throwClassCast(actionIterator.next());
            throw null;
        }
        // The posting time is shown next to the notification.
        builder.setShowWhen(true);
        Api20Impl.setLocalOnly(builder, false);
        Api20Impl.setGroup(builder, null);
        Api20Impl.setSortKey(builder, null);
        Api20Impl.setGroupSummary(builder, false);
        // Public visibility shows the full content on the lock screen.
        Api21Impl.setCategory(builder, Notification.CATEGORY_TRANSPORT);
        Api21Impl.setColor(builder, 0);
        Api21Impl.setVisibility(builder, Notification.VISIBILITY_PUBLIC);
        Api21Impl.setPublicVersion(builder, null);
        Api21Impl.setSound(builder, notification.sound, notification.audioAttributes);
        if (!personUris.isEmpty()) {
            for (final String personUri : personUris) {
                Api21Impl.addPerson(builder, personUri);
            }
        }
        final Bundle extras;
        // With invisibleActions empty this takes the else branch, so setExtras receives null.
        if (invisibleActions.size() > 0) {
            extras = new Bundle();
            Bundle carExtensions = extras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            final Bundle carExtensionsCopy = new Bundle(carExtensions);
            final Bundle invisibleActionsBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                MediaUtils.throwClassCast(invisibleActions.get(0));
                new Bundle();
                throw null;
            }
            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
            bundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        }
        else {
            extras = null;
        }
        builder.setExtras(extras);
        Api24Impl.setRemoteInputHistory(builder, null);
        Api26Impl.setBadgeIconType(builder, 0);
        Api26Impl.setSettingsText(builder, null);
        Api26Impl.setShortcutId(builder, null);
        Api26Impl.setTimeoutAfter(builder, 0L);
        Api26Impl.setGroupAlertBehavior(builder, 0);
        // The channel id is a non-empty literal, so this always runs: sound, defaults, lights and
        // vibration are cleared and the channel set up in onCreate (low importance, no vibration)
        // governs alerting.
        if (!TextUtils.isEmpty("default")) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        final Iterator<Object> personIterator = persons.iterator();
        if (personIterator.hasNext()) {
            MediaUtils.throwClassCast(personIterator.next());
            throw null;
        }
        // Allows the system to add its own suggested actions to the notification.
        Api29Impl.setAllowSystemGeneratedContextualActions(builder, true);
        Api29Impl.setBubbleMetadata(builder, null);
        return builder.build();
    }
    
    /**
     * Returns null when there are no quick-connect sinks. Otherwise it reuses cachedNotification
     * as long as the sink list and the literal "default" give the same key as last time.
     */
    public final Notification buildQuickConnectNotification() {
        final ArrayList<AudioSink> quickConnectSinks = StreamControlBroadcastReceiver.getQuickConnectSinks();
        if (quickConnectSinks.size() > 0) {
            Notification cachedNotification = this.cachedNotification;
            // Joins each sink's toString with " & ", for example two sinks rendering as "Kitchen"
            // and "Office" give "Kitchen & Office".
            final String join = TextUtils.join(" & ", quickConnectSinks);
            // A key change rebuilds the notification. A hit returns the notification built
            // earlier, so its buttons show the sink state from when it was built.
            if (!MediaUtils.concat2(join, "default").equals(this.lastSinkSummary)) {
                // The image comes from the first sink's class in its DISCONNECTED form, and the
                // joined names fill the format string.
                cachedNotification = buildNotification(R.string.notification_music_active_title, String.format(this.getString(R.string.notification_music_active_quick_connect_text), join), R.drawable.ic_cast_white_24px, AudioSink.getDrawable(quickConnectSinks.get(0).getClass(), SinkState.DISCONNECTED), false, true);
                this.cachedNotification = cachedNotification;
                this.lastSinkSummary = MediaUtils.concat2(join, "default");
            }
            return cachedNotification;
        }
        return null;
    }
    
    /**
     * Called from onCreate and safe to repeat: each call passes the same id 10000 to
     * startForeground, which replaces the shown notification rather than adding another. Any
     * failure is logged, and the service keeps whatever notification it had.
     */
    public final void updateForegroundNotification() {
        try {
            final ArrayList<AudioSink> quickConnectSinks = StreamControlBroadcastReceiver.getQuickConnectSinks();
            Class<? extends AudioSink> sinkClass;
            // Only the first quick-connect sink's class chooses the image for the three sink-state
            // notifications.
            if (!quickConnectSinks.isEmpty()) {
                sinkClass = quickConnectSinks.get(0).getClass();
            }
            else {
                sinkClass = null;
            }
            final Notification notification;
            // The first three branches also need a quick-connect sink. Example: a sink is
            // CONNECTED but the quick-connect list is empty, so sinkClass is null and the code
            // falls through to the network check and shows the default or no-network notification.
            if (SinkManager.hasSinkInState(SinkState.CONNECTED) && sinkClass != null) {
                CommonUtils.log(4, "Showing connected notification..", null);
                notification = buildNotification(R.string.notification_sink_connected_title, "", R.drawable.ic_cast_connected_white_24px, AudioSink.getDrawable(sinkClass, SinkState.CONNECTED), false, true);
                CommonUtils.log(4, "Showing connected notification!", null);
            }
            else if (SinkManager.hasSinkInState(SinkState.CONNECTING) && sinkClass != null) {
                // Connecting and disconnecting use resource strings for both title and text; the
                // connected notification passes an empty text, which hides the text row.
                CommonUtils.log(4, "Showing connecting notification..", null);
                notification = buildNotificationFromResource(R.string.notification_sink_connecting_title, R.string.notification_sink_connecting_text, R.drawable.ic_cast_connected_white_24px, AudioSink.getDrawable(sinkClass, SinkState.CONNECTING), false, true);
                CommonUtils.log(4, "Showing connecting notification!", null);
            }
            else if (SinkManager.hasSinkInState(SinkState.DISCONNECTING) && sinkClass != null) {
                // Disconnecting is the only state built without controls.
                notification = buildNotificationFromResource(R.string.notification_sink_disconnecting_title, R.string.notification_sink_disconnecting_text, R.drawable.ic_cast_connected_white_24px, AudioSink.getDrawable(sinkClass, SinkState.DISCONNECTING), false, false);
            }
            else if (ScreenStateReceiver.screenOn && RecorderSettings.getAudioSource() != 1 && !StreamControlBroadcastReceiver.getQuickConnectSinks().isEmpty()) {
                // The quick-connect condition matches the one guarding the reconnect button in
                // buildNotification, so both appear together.
                notification = this.buildQuickConnectNotification();
            }
            else if (NetworkStateReceiver.isNetworkConnected()) {
                // With no sink activity, the image is the Chromecast sink's disconnected drawable,
                // whatever sinks are configured.
                notification = buildNotificationFromResource(R.string.notification_default_title, R.string.notification_default_text, R.drawable.ic_cast_white_24px, AudioSink.getDrawable(ChromecastSink.class, SinkState.DISCONNECTED), false, true);
            }
            else {
                notification = buildNotificationFromResource(R.string.notification_no_wifi_title, R.string.notification_no_wifi_text, R.drawable.ic_cast_white_24px, AudioSink.getDrawable(ChromecastSink.class, SinkState.DISCONNECTED), false, true);
            }
            try {
                CommonUtils.log(3, "Starting Foreground notification", null);
                boolean recordAudioGranted = false;
                // From API 30 startForeground is given explicit service types; older releases use
                // the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (ContextCompat.checkSelfPermission(WeltaLorApplication.getAppContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        recordAudioGranted = true;
                    }
                    // For audio source 1 the microphone type is requested before API 34, or on 34+
                    // only if RECORD_AUDIO is granted; otherwise the code falls through to the
                    // later branches.
                    if (RecorderSettings.getAudioSource() == 1 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || recordAudioGranted)) {
                        this.startForeground(10000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                    }
                    else if (RecorderSettings.getAudioSource() == 3 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || this.foregroundStartAllowed)) {
                        // For audio source 3 the media-projection type is requested before API 34,
                        // or on 34+ only when foregroundStartAllowed is true.
                        this.startForeground(10000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                        mediaProjectionForeground = true;
                    }
                    else {
                        // Fallback that requests only the connected-device type.
                        this.startForeground(10000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                    }
                }
                else {
                    this.startForeground(10000, notification);
                }
            }
            catch (final RuntimeException ex) {
                // startForeground failures, such as a foreground start being refused or a missing
                // type permission, surface as RuntimeExceptions and are logged here instead of
                // stopping the service.
                CommonUtils.log(6, "Failed to start notification!", ex);
            }
        }
        catch (final Exception ex2) {
            // Catches failures while building the notification, for example a null drawable passed
            // to buildNotification.
            CommonUtils.log(6, "Got exception during Foreground notification", ex2);
        }
    }
    
    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public final IBinder onBind(final Intent intent) {
        return null;
    }
    
    @Override
    public final void onCreate() {
        super.onCreate();
        // The manager is stored in the field, though the code shown here only uses it to create
        // the channel.
        final NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationManager = notificationManager;
        // Low importance makes no sound. The single-zero vibration pattern means no vibration.
        final NotificationChannel notificationChannel = new NotificationChannel("default", this.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        // Same id "default" that buildNotification passes to the builder, so this must run before
        // updateForegroundNotification.
        notificationChannel.setVibrationPattern(new long[] { 0L });
        notificationManager.createNotificationChannel(notificationChannel);
        try {
            // Reads textColor from the platform Material notification text appearance; getColor
            // falls back to the current value if the attribute has no colour.
            final TypedArray obtainStyledAttributes = WeltaLorApplication.getAppContext().obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification, new int[] { android.R.attr.textColor });
            if (obtainStyledAttributes != null) {
                NotificationService.textColor = obtainStyledAttributes.getColor(0, NotificationService.textColor);
                obtainStyledAttributes.recycle();
            }
        }
        catch (NullPointerException ex) {
            CommonUtils.log(6, "Cannot determine textColor!", ex);
        }
        // Each of these app-internal actions is delivered to notificationReceiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_NOTIFICATION_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_AUDIO_SOURCE_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_WIFI_STATE_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_SCREEN_STATE_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_UPDATED_SINKS");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_STATE_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_VOLUME_CHANGED");
        intentFilter.addAction("app.weltalor.BROADCAST_ACTION_START_MEDIA_PRROJECTION");
        // Each onCreate creates and starts a new thread; onDestroy quits it.
        final HandlerThread handlerThread = this.handlerThread = new HandlerThread("NotificationBroadcastReceiverHandlerThread");
        handlerThread.start();
        // Not exported, so only broadcasts from this app arrive. Callbacks run on the dedicated
        // HandlerThread, not the main thread.
        this.registerReceiver(this.notificationReceiver, intentFilter, null, new Handler(handlerThread.getLooper()), Context.RECEIVER_NOT_EXPORTED);
        // Shows the first foreground notification right away, after the channel, colour and
        // receiver are in place.
        this.updateForegroundNotification();
        // read only for its class-initialization side effect
        final File connectedFlagFile = AudioProxy.connectedFlagFile;
        // read only for its class-initialization side effect: binds the system-mode companion
        final IAMRSCService companionService = ServiceCapture.service;
        CommonUtils.log(3, "Delaying start of  InitializeRSCRecorderIntentService..", null);
        // The task runs on the main looper 5000 ms after creation, not on the receiver thread.
        new Handler(Looper.getMainLooper()).postDelayed(new DeferredRunnable(12, this), 5000L);
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored.
            this.unregisterReceiver(this.notificationReceiver);
        }
        catch (IllegalArgumentException ex) {}
        // onCreate starts a new receiver thread each time, so this one ends here.
        this.handlerThread.quitSafely();
        CommonUtils.log(4, "NotificationService has been destroyed!", null);
    }
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * read here.
     */
    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // After a kill the system recreates the service and may call this with a null intent.
        return START_STICKY;
    }
    
    @Override
    public final void onTaskRemoved(final Intent intent) {
        // Compares the package of the removed task's intent component with this app's package.
        // Only a task whose component is in another package is logged and causes DummyActivity to
        // start.
        if (!intent.getComponent().getPackageName().equals(WeltaLorApplication.getAppContext().getPackageName())) {
            CommonUtils.log(6, intent.toString(), null);
            final Intent dummyIntent = new Intent(this, DummyActivity.class);
            // A new task is required when starting an activity from a Service context.
            dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(dummyIntent);
        }
    }
}
