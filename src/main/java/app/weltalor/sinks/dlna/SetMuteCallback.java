/*
 * Callback for a mute action whose invocation the caller builds; it only logs whether the device
 * accepted the change and alters no state.
 */
package app.weltalor.sinks.dlna;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public final class SetMuteCallback extends ActionCallback {
	
	public SetMuteCallback(ActionInvocation invocation) {
		super(invocation);
	}
	
	@Override
	public final void failure(final ActionInvocation invocation, final UpnpResponse operation, String s) {
		// Nothing is retried or reported to the sink; the message is only logged.
		CommonUtils.log(Log.ERROR, "Failed to set mute with '" + s + "'", null);
	}
	
	@Override
	public final void success(final ActionInvocation invocation) {
		CommonUtils.log(Log.DEBUG, "Successfully set mute", null);
	}
}
