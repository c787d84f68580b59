package app.weltalor.sinks.dlna;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import org.fourthline.cling.model.action.ActionInvocation;

/**
 * Sends a prepared stop invocation. Both outcomes are only logged and never change the sink's
 * state.
 */
public final class StopAction extends j8.c_2 {
	
	public StopAction(final ActionInvocation actionInvocation) {
		super(actionInvocation);
	}
	
	@Override
	public final void a(String s) {
		CommonUtils.log(Log.ERROR, "Failed to send STOP-command to client: " + new Exception(s), null);
	}
	
	@Override
	public final void c() {
		CommonUtils.log(Log.ERROR, "Successfully sent STOP-command to client!", null);
	}
}
