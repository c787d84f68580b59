/*
 * Service side of the listener binder interface, wrapping one NotificationListenerService.
 * Incoming transactions are checked for the interface token and routed by code. The codes lead to
 * requestUnbind, to registerListener, or to a read of the shared static listening flag.
 * registerListener first turns track detection off. It then subscribes the service to active media
 * session changes on the main looper and broadcasts the result.
 */
package app.notification.binder;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import app.weltalor.WeltaLorApplication;
import app.weltalor.services.NotificationListenerService;
import app.weltalor.util.CommonUtils;

public final class NotificationServiceStub extends Binder implements NotificationListenerInterface {
	public static final int DEFAULT_VALUE = 0;
	public final NotificationListenerService service;

	public NotificationServiceStub(NotificationListenerService service) {
		super();
		this.service = service;
		// attachInterface lets queryLocalInterface return this object directly to callers in the
		// same process, without parcels.
		attachInterface(this, "app.weltalor.services.INotificationListenerService");
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}

	@Override
	public final void requestUnbind() {
		// Failures are only logged, so a remote caller's transaction still reports success.
		try {
			CommonUtils.log(3, "Requesting unbind of NotificationListenerService!", null);
			service.requestUnbind();
		} catch (Exception e) {
			CommonUtils.log(6, "Got exception while requesting unbind of NotificationListenerService!", e);
		}
	}

	@Override
	public final boolean isEnabled() {
		// Static flag shared by every stub instance; registerListener sets it on success and
		// clears it on SecurityException.
		return NotificationListenerService.isListening;
	}

	@Override
	public final void registerListener() {
		NotificationListenerService notNewService = service;
		// Runs before the registration attempt, even when that attempt later fails.
		notNewService.disableTrackDetection();

        Intent intent = new Intent("app.weltalor.services.BROADCAST_ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED");
        intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
        
        try {
			MediaSessionManager mediaSessionManager = (MediaSessionManager) WeltaLorApplication.getAppContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
            mediaSessionManager.addOnActiveSessionsChangedListener(service, NotificationListenerService.componentName, new Handler(Looper.getMainLooper()));
            // The listener reports only later changes, so the current sessions are pushed to the
            // service once by hand.
            service.onActiveSessionsChanged(mediaSessionManager.getActiveSessions(NotificationListenerService.componentName));
            // The broadcast has no extras, and the SecurityException path sends the same one, so
            // only this flag tells the two outcomes apart.
            NotificationListenerService.isListening = true;
            WeltaLorApplication.getAppContext().sendBroadcast(intent);
            CommonUtils.log(3, "Successfully registered notification listener!", null);
        } catch (SecurityException e) {
			NotificationListenerService.isListening = false;
            WeltaLorApplication.getAppContext().sendBroadcast(intent);
            CommonUtils.log(3, "WeltaLor is not allowed as a notification listener!", null);
        } catch (RuntimeException e) {
            // Other failures are only logged; isListening stays cleared, and the only broadcast is
            // the one disableTrackDetection sent before the attempt.
            CommonUtils.log(6, "Failed to register notification listener due to exception!", e);
        }
	}

	public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		int listening;
		// Only user call codes are token-checked; INTERFACE_TRANSACTION lies outside this range
		// and is answered without the check.
		if (code >= 1 && code <= Binder.LAST_CALL_TRANSACTION) {
			data.enforceInterface("app.weltalor.services.INotificationListenerService");
		}
		if (code == Binder.INTERFACE_TRANSACTION) {
			reply.writeString("app.weltalor.services.INotificationListenerService");
			return true;
		}
		else if (code != 1) {
			// Code 2 is registerListener and 3 is requestUnbind; any other code falls through to
			// Binder's default handling.
			if (code != 2) {
				if (code != 3) {
					return super.onTransact(code, data, reply, flags);
				}
				else {
					requestUnbind();
					reply.writeNoException();
					return true;
				}
			}
			else {
				registerListener();
				reply.writeNoException();
				return true;
			}
		}
		else {
			// Mirrors isEnabled: the no-exception marker goes first, then 1 or 0, the order in
			// which the proxy reads them.
			listening = NotificationListenerService.isListening ? 1:0;
			reply.writeNoException();
			reply.writeInt(listening);
			return true;
		}
	}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return dispatchTransaction(code, data, reply, flags);
	}
}
