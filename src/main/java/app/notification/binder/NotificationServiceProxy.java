/*
 * Client side of the listener service's binder interface. Each call writes the interface token and
 * sends a fixed transaction code through the remote binder. It then rethrows any exception the
 * other side reported. Codes 1, 2 and 3 stand for isEnabled, registerListener and requestUnbind,
 * matching the stub's dispatch.
 */
package app.notification.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class NotificationServiceProxy implements NotificationListenerInterface {
	/**
	 * No constructor sets this, so it must be assigned before any call, or transact throws a
	 * NullPointerException.
	 */
	public IBinder remote;

	@Override
	public final IBinder asBinder() {
		return remote;
	}

	@Override
	public final void requestUnbind() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("app.weltalor.services.INotificationListenerService");
			remote.transact(3, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final boolean isEnabled() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("app.weltalor.services.INotificationListenerService");
			remote.transact(1, _data, _reply, 0);
			_reply.readException();
			// Read after readException, because the stub writes the no-exception marker before the
			// int; any nonzero value means listening.
			return _reply.readInt() != 0;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final void registerListener() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("app.weltalor.services.INotificationListenerService");
			remote.transact(2, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
