package app.weltalor.sinks.sonos;

import android.util.Log;

import app.weltalor.util.CommonUtils;

import org.fourthline.cling.model.action.ActionInvocation;

import upnpcallbacks.SimpleActionCallback;

/**
 * Callback for the asynchronous SetGroupVolume action; it only logs whether the action succeeded.
 */
public final class SetGroupVolumeCallback extends SimpleActionCallback {

  @Override
  public final void onFailure(String reason) {
    CommonUtils.log(Log.ERROR, "Failed to set volume: " + reason, null);
  }

  @Override
  public final void onSuccess() {
    CommonUtils.log(Log.DEBUG, "Successfully set volume!", null);
  }

  public SetGroupVolumeCallback(ActionInvocation<?> invocation) {
    super(invocation);
  }
}
