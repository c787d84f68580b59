package app.weltalor.receivers;

import android.content.Intent;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.AbstractSink;

import java.util.TimerTask;

/**
 * kind selects the job: 0 and 1 both broadcast a volume change within this package. Any other kind
 * fails the connection of target.
 */
public final class ConnectTimeoutTask extends TimerTask {
	
	public final int kind;

	public final Object target;

	public ConnectTimeoutTask(int kind, Object target) {
		super();
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				WeltaLorApplication.getAppContext().sendBroadcast(
					new Intent("app.weltalor.BROADCAST_ACTION_VOLUME_CHANGED").setPackage(
						WeltaLorApplication.getAppContext().getPackageName()
					)
				);
				break;
			case 1:
				WeltaLorApplication.getAppContext().sendBroadcast(
					new Intent("app.weltalor.BROADCAST_ACTION_VOLUME_CHANGED").setPackage(
						WeltaLorApplication.getAppContext().getPackageName()
					)
				);
				break;
			default:
				// Connection timeout elapsed!
				((AbstractSink) target).setError(new Exception("Failed to connect within 20000ms!"));
		}
	}

}
