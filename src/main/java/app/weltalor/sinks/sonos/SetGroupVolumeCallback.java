/*
 * Logs the outcome of a UPnP action that the jupnp control point runs asynchronously. A failure's
 * reason is logged at error level and a success at debug level. The invocation passes straight to
 * the ActionCallback base.
 */
package app.weltalor.sinks.sonos;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

import org.jupnp.controlpoint.ActionCallback;

public final class SetGroupVolumeCallback extends ActionCallback {

  @Override
  public final void failure(final ActionInvocation invocation, final UpnpResponse operation, String reason) {
    CommonUtils.log(Log.ERROR, "Failed to set volume: " + reason, null);
  }

  @Override
  public final void success(final ActionInvocation invocation) {
    CommonUtils.log(Log.DEBUG, "Successfully set volume!", null);
  }

  public SetGroupVolumeCallback(ActionInvocation<?> invocation) {
    super(invocation);
  }
}
