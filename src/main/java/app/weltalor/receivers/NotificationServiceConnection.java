/*
 * Turns the notification listener service's binder into a NotificationListenerInterface, publishes
 * it in MetadataReceiver.notificationService and registers a listener right away; on disconnect
 * the static reference is cleared.
 */
package app.weltalor.receivers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.notification.binder.NotificationListenerInterface;
import app.notification.binder.NotificationServiceProxy;

public final class NotificationServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        NotificationListenerInterface notificationListener = null;
        if (iBinder != null) {
            // A binder in the same process returns its local object, which is used directly;
            // otherwise the binder is wrapped in a proxy that sends calls across it.
            IInterface localInterface = iBinder.queryLocalInterface("app.weltalor.services.INotificationListenerService");
            if (localInterface != null && localInterface instanceof NotificationListenerInterface) {
                notificationListener = (NotificationListenerInterface) localInterface;
            } else {
                NotificationServiceProxy proxy = new NotificationServiceProxy();
                notificationListener = proxy;
                proxy.remote = iBinder;
            }
        }
        MetadataReceiver.notificationService = notificationListener;
        try {
            notificationListener.registerListener();
        } catch (RemoteException remoteException) {
            // A RemoteException is only printed; the service reference stays published.
            remoteException.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        MetadataReceiver.notificationService = null;
    }
}
