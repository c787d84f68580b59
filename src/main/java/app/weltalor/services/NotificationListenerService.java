/*
 * Follows active media sessions while bound as a notification listener. Each new MediaController
 * gets the one shared metadata callback on the main thread, and controllers that leave lose it.
 * The metadata of any playing controller is pushed straight to that callback. Connecting
 * broadcasts a state change, while disconnect, unbind and destroy all run the same teardown. A
 * custom bind action returns a separate binder stub instead of the system listener binder.
 */
package app.weltalor.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaUtils;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.notification.binder.MediaSessionCallback;
import app.notification.binder.NotificationServiceStub;

public class NotificationListenerService extends android.service.notification.NotificationListenerService implements MediaSessionManager.OnActiveSessionsChangedListener {

    public static final ComponentName componentName = new ComponentName(WeltaLorApplication.getAppContext(), NotificationListenerService.class);
    /**
     * Static and volatile, so other threads see the flag the teardown clears without taking a
     * lock.
     */
    public static volatile boolean isListening = false;

    /**
     * Copy-on-write list: iteration works on a snapshot, so the loops here keep running even if a
     * session change alters the list at the same time.
     */
    public final CopyOnWriteArrayList<MediaController> controllers = new CopyOnWriteArrayList<>();
    public final MediaSessionCallback metadataCallback = new MediaSessionCallback(this);
    public final NotificationServiceStub binder = new NotificationServiceStub(this);

    /**
     * Called from disconnect, unbind and destroy, so it may run several times. Removing the
     * listener, unregistering the callbacks and clearing the list leave the same state each time.
     */
    public final void disableTrackDetection() {
        CommonUtils.log(Log.DEBUG, "Disabling track-details detection..", null);
        final MediaSessionManager mediaSessionManager = (MediaSessionManager) WeltaLorApplication.getAppContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
        mediaSessionManager.removeOnActiveSessionsChangedListener(this);
        for (final MediaController controller : controllers) {
            controller.unregisterCallback(metadataCallback);
        }
        controllers.clear();
        isListening = false;
        final Intent notificationPolicyAccessGrantedChangedBroadcast = new Intent("app.weltalor.services.BROADCAST_ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED");
        MediaUtils.sendPackageBroadcast(notificationPolicyAccessGrantedChangedBroadcast, notificationPolicyAccessGrantedChangedBroadcast);
    }

    @Override
    public final void onActiveSessionsChanged(List<MediaController> activeControllers) {
        // Two passes match the list to the active set; for example, controllers [A, B] with active
        // [B, C] registers C, unregisters A and leaves [B, C].
        for (final MediaController activeController : activeControllers) {
            if (!controllers.contains(activeController)) {
                CommonUtils.log(Log.DEBUG, "Registering callback on new MediaController!", null);
                // The main-looper Handler makes the metadata callbacks arrive on the main thread.
                activeController.registerCallback(metadataCallback, new Handler(Looper.getMainLooper()));
                controllers.add(activeController);
            }
        }
        final List<MediaController> removeList = new ArrayList<>();
        for (final MediaController controller : controllers) {
            if (!activeControllers.contains(controller)) {
                CommonUtils.log(Log.DEBUG, "Removing obsolete MediaController!", null);
                controller.unregisterCallback(metadataCallback);
                removeList.add(controller);
            }
        }
        // Stale controllers are removed in one removeAll, so the copy-on-write array is copied
        // once rather than once per controller.
        controllers.removeAll(removeList);
        refreshPlayingMetadata();
    }

    /**
     * Calls the callback directly instead of waiting for a change event, so current track details
     * reach it right after the list changes. A null playback state is skipped, and when several
     * controllers are playing, each is reported in list order.
     */
    public final void refreshPlayingMetadata() {
        for (final MediaController controller : controllers) {
            final PlaybackState playbackState = controller.getPlaybackState();
            if ((playbackState != null) && (playbackState.getState() == PlaybackState.STATE_PLAYING)) {
                metadataCallback.onMetadataChanged(controller.getMetadata());
            }
        }
    }

    @Override
    public final void onListenerConnected() {
        // Limited to this app's package; AudioProxy registers its receiver for this action.
        final Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_STATE_CHANGED");
        intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
        WeltaLorApplication.getAppContext().sendBroadcast(intent);
        CommonUtils.log(Log.DEBUG, "NotificationListener has been connected..", null);
        super.onListenerConnected();
    }

    @Override
    public final void onListenerDisconnected() {
        disableTrackDetection();
        CommonUtils.log(Log.DEBUG, "NotificationListener has been disconnected..", null);
        super.onListenerDisconnected();
    }

    @Override
    public final boolean onUnbind(final Intent intent) {
        disableTrackDetection();
        return super.onUnbind(intent);
    }

    @Override
    public final void onDestroy() {
        disableTrackDetection();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // Only this action gets the custom stub; any other bind, such as the system's, falls
        // through to the listener base class.
        if (intent.getAction().equals("app.weltalor.services.BROADCAST_ACTION_BIND_NOTIFICATION_LISTENER_SERVICE")) {
            return binder;
        }
        return super.onBind(intent);
    }
}
