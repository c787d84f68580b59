/*
 * Sends a UPnP Play action to a DLNA sink's AVTransport service and reacts to the result: success
 * starts the sink's subscription when it supports volume control, failure is only logged.
 */
package app.weltalor.sinks.dlna;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public final class PlayAction extends j8.PlayCallback {
	
	public final DlnaSink sink;
	
	public PlayAction(final DlnaSink sink, final Service avTransportService) {
		super(createInvocation(avTransportService));
		this.sink = sink;
	}
	
	/**
	 * Static because the invocation must exist before the superclass constructor runs; instance 0
	 * and speed "1" are fixed inputs.
	 */
	private static ActionInvocation createInvocation(final Service avTransportService) {
		final ActionInvocation startInvocation = new ActionInvocation(avTransportService.getAction("Play"));
		final UnsignedIntegerFourBytes actionInstanceId = new UnsignedIntegerFourBytes(0);
		startInvocation.setInput("InstanceID", actionInstanceId);
		startInvocation.setInput("Speed", "1");
		return startInvocation;
	}
	
	@Override
	public final void failure(final ActionInvocation invocation, final UpnpResponse operation, final String defaultMsg) {
		CommonUtils.log(Log.ERROR, "Failed to execute Play on " + sink + " with '" + defaultMsg + "'. Ignoring!", null);
	}
	
	@Override
	public final void success(final ActionInvocation invocation) {
		CommonUtils.log(Log.DEBUG, "Successfully executed Play on " + sink, null);
		// Sinks without volume control get no subscription.
		if(sink.supportsVolumeControl()) {
			sink.startSubscription();
		}
	}
}
