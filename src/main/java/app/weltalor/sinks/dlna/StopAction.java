/*
 * Callback for a stop action whose invocation the caller builds; both outcomes are only logged and
 * no sink state changes.
 */
package app.weltalor.sinks.dlna;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public final class StopAction extends j8.StopCallback {
	
	public StopAction(final ActionInvocation actionInvocation) {
		super(actionInvocation);
	}
	
	@Override
	public final void failure(final ActionInvocation invocation, final UpnpResponse operation, String s) {
		// The message is wrapped in an Exception only for its string form; no throwable is passed
		// to the logger.
		CommonUtils.log(Log.ERROR, "Failed to send STOP-command to client: " + new Exception(s), null);
	}
	
	@Override
	public final void success(final ActionInvocation invocation) {
		CommonUtils.log(Log.ERROR, "Successfully sent STOP-command to client!", null);
	}
}
