package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.weltalor.services.NotificationService;

/**
 * Kind 3: refreshes the NotificationService's foreground notification on every broadcast it is
 * registered for. The media-projection request also allows the mediaProjection service type.
 */
public final class NotificationBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public NotificationBroadcastReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationService notificationService = (NotificationService) this.target;
        if ("app.weltalor.BROADCAST_ACTION_START_MEDIA_PRROJECTION".equals(intent.getAction())) {
            notificationService.foregroundStartAllowed = true;
        }
        notificationService.updateForegroundNotification();
    }
}
