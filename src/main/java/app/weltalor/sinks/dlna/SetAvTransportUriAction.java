/*
 * Sends SetAVTransportURI to a DLNA sink with a streaming URL and its metadata, and chains to
 * playback: success calls the sink's play(), failure records an error on the sink instead.
 */
package app.weltalor.sinks.dlna;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public final class SetAvTransportUriAction extends j8.SetAvTransportUriCallback {
	
	public final DlnaSink sink;
	
	public SetAvTransportUriAction(final DlnaSink sink, final Service avTransportService, final String streamingUrl, final String metadata) {
		super(createInvocation(avTransportService, streamingUrl, metadata));
		this.sink = sink;
		j8.SetAvTransportUriCallback.log.fine("Creating SetAVTransportURI action for URI: " + streamingUrl);
	}
	
	/**
	 * Static so the invocation exists before the superclass constructor runs; instance 0 is fixed
	 * and the metadata string is passed through unchanged.
	 */
	private static ActionInvocation createInvocation(final Service avTransportService, final String streamingUrl, final String metadata) {
		final ActionInvocation setAVTransportURIInvocation = new ActionInvocation(avTransportService.getAction("SetAVTransportURI"));
		final UnsignedIntegerFourBytes actionInstanceId = new UnsignedIntegerFourBytes(0);
		setAVTransportURIInvocation.setInput("InstanceID", actionInstanceId);
		setAVTransportURIInvocation.setInput("CurrentURI", streamingUrl);
		setAVTransportURIInvocation.setInput("CurrentURIMetaData", metadata);
		return setAVTransportURIInvocation;
	}
	
	@Override
	public final void failure(final ActionInvocation invocation, final UpnpResponse operation, final String defaultMsg) {
		CommonUtils.log(Log.ERROR, "SetAVTransportURI failed on " + sink + ": " + defaultMsg, null);
		// Stored on the sink rather than only logged, and play() is not called, so playback for
		// this sink does not start.
		sink.setError(new Exception("SetAVTransportURI failed:" + defaultMsg));
	}
	
	@Override
	public final void success(final ActionInvocation invocation) {
		CommonUtils.log(Log.DEBUG, "Successfully set AVTransportURI on " + sink, null);
		// Play is sent only after the URI has been accepted.
		sink.play();
	}
}
