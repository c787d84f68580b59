package app.weltalor.sinks.dlna;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import org.fourthline.cling.model.action.ActionInvocation;

/**
 * Only logs the result of a volume change. A failure leaves the sink's state untouched.
 */
public final class SetVolumeCallback extends m8.b_2 {
	
	public SetVolumeCallback(ActionInvocation invocation) {
		super(invocation);
	}
	
	@Override
	public final void a(String s) {
		CommonUtils.log(Log.ERROR, "Failed to set volume with '" + s + "'", null);
	}
	
	@Override
	public final void c() {
		CommonUtils.log(Log.DEBUG, "Successfully set volume", null);
	}
}
