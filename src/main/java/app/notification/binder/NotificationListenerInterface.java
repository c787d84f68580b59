/*
 * Remote calls of the listener service: request an unbind, report whether it is listening, and
 * register for media sessions.
 */
package app.notification.binder;

import android.os.IInterface;
import android.os.RemoteException;

public interface NotificationListenerInterface extends IInterface {
	public void requestUnbind() throws RemoteException;

	public boolean isEnabled() throws RemoteException;

	public void registerListener() throws RemoteException;
}
