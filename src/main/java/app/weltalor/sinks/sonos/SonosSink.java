/*
 * A DLNA sink adapted for Sonos devices. It picks MP3 or WAV from a preference and adds a buffer
 * delay only for non-MP3 streams. It rewrites MP3 stream URLs to the x-rincon-mp3radio scheme
 * before the base class starts playback. Volume goes through the GroupRenderingControl service:
 * one blocking group-volume snapshot per playback, then an asynchronous SetGroupVolume. It falls
 * back to the DLNA volume path when the service or action is missing. The snapshotGroupVolumeDone
 * flag is shared between startPlayback, which clears it, and setVolume, which sets it.
 */
package app.weltalor.sinks.sonos;

import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.sinks.dlna.DlnaSink;
import app.weltalor.util.CommonUtils;

import app.weltalor.connection.UpnpDiscovery;


import org.jupnp.controlpoint.ActionCallback;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.DIDLObject;

public final class SonosSink extends DlnaSink {

  public static final String SINK_PREFIX = "Sonos";

  /**
   * Set only after a SnapshotGroupVolume call succeeds. Cleared in startPlayback so each playback
   * takes one fresh snapshot before its first group volume change.
   */
  boolean snapshotGroupVolumeDone = false;

  public SonosSink(String uniqueDeviceId) {
    super(uniqueDeviceId);
  }

  public SonosSink(String uniqueDeviceID, Device device) {
    this(uniqueDeviceID);
    setDevice(device);
  }

  public static StreamFormat getAudioFormat() {
    int formatOption =
        WeltaLorApplication.preferences.getInt("sonos_audio_format", 0);
    // Preference value 1 selects WAV; 0 and any other value select MP3.
    switch (formatOption) {
      case 0:
      default:
        return StreamFormat.MP3;
      case 1:
        return StreamFormat.WAV;
    }
  }

  @Override
  public final float getGlobalProtocolDelayInSeconds() {
    // Any format other than MP3 gets the buffer_time_sonos delay, 2.0 seconds when the preference
    // is unset. MP3 gets no extra delay.
    if (audioFormat != StreamFormat.MP3) {
      return WeltaLorApplication.preferences.getFloat("buffer_time_sonos", 2.0f);
    }
    return 0.0f;
  }

  @Override
  public final StreamFormat getSinkAudioFormat() {
    return SonosSink.getAudioFormat();
  }

  @Override
  public final Class<? extends SinkManagerBase> getSinkManagerClass() {
    return SonosSinkManager.class;
  }

  @Override
  public final String getSinkPrefix() {
    return SINK_PREFIX;
  }

  @Override
  public final DIDLObject.Class getUPnPClass() {
    return new DIDLObject.Class("object.item.audioItem.audioBroadcast");
  }

  @Override
  public final void setVolume(long volume) {
    boolean canSetVolumeForGroup = true;
    org.jupnp.model.meta.Service groupRenderingControl =
        device.findService(new UDAServiceId("GroupRenderingControl"));
    // Without this service, canSetVolumeForGroup stays false and every step below is skipped in
    // favor of the base DLNA setVolume.
    if (groupRenderingControl == null) {
      canSetVolumeForGroup = false;
      CommonUtils.log(Log.ERROR,
          "SONOS-device has no GroupRenderingControl-service, using DLNA-fallback!", null);
    }
    // A failed snapshot leaves the flag false, so the next setVolume call tries the snapshot
    // again.
    if (canSetVolumeForGroup && !snapshotGroupVolumeDone) {
      CommonUtils.log(Log.DEBUG, "Creating snapshot of group-volume for " + this, null);
      Action snapshotGroupVolume = groupRenderingControl.getAction("SnapshotGroupVolume");
      if (snapshotGroupVolume == null) {
        CommonUtils.log(Log.ERROR, "SONOS-device has no SnapshotGroupVolume-action, skipping!",
            null);
      } else {
        // Synchronous call, so the snapshot exists before the group volume is set
        ActionInvocation<?> invocation =
            new ActionInvocation<Service>(snapshotGroupVolume);
        invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        new ActionCallback.Default(invocation,
            UpnpDiscovery.upnpService.getControlPoint())
            .run();
        // A null failure means the device accepted the snapshot. Only then is the flag set.
        if (invocation.getFailure() == null) {
          CommonUtils.log(Log.DEBUG, "Successfully created snapshot of group-volume!", null);
          snapshotGroupVolumeDone = true;
        } else {
          CommonUtils.log(Log.DEBUG, "Failed to create snapshot of group-volume!", null);
        }
      }
    }
    if (canSetVolumeForGroup) {
      CommonUtils.log(Log.DEBUG, "Setting volume for group " + this, null);
      Action setGroupVolume = groupRenderingControl.getAction("SetGroupVolume");
      if (setGroupVolume != null) {
        ActionInvocation<?> setGroupVolumeInvocation =
            new ActionInvocation<Service>(setGroupVolume);
        setGroupVolumeInvocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        // The requested volume is sent as a two-byte unsigned value alongside the same InstanceID
        // used for the snapshot.
        setGroupVolumeInvocation.setInput("DesiredVolume", new UnsignedIntegerTwoBytes(volume));
        SetGroupVolumeCallback controlPointCallback = new SetGroupVolumeCallback(setGroupVolumeInvocation);
        // Unlike the snapshot, this call is queued and not awaited. setVolume returns before the
        // device responds, and the callback only logs the result.
        UpnpDiscovery.upnpService.getControlPoint()
            .execute(controlPointCallback);
      } else {
        CommonUtils.log(Log.ERROR,
            "SONOS-device has no SetGroupVolume-action, using DLNA-fallback!", null);
        super.setVolume(volume);
      }
    } else {
      super.setVolume(volume);
    }
  }

  @Override
  public final boolean startPlayback(String streamUrl, String coverArtUrl, String title,
      String artist, StreamFormat streamFormat) {
    // Clearing the flag makes the first setVolume of the new stream snapshot the group volume
    // again.
    this.snapshotGroupVolumeDone = false;
    // Use the x-rincon-mp3radio protocol for MP3 streams
    boolean useMp3RadioProtocol = (streamFormat == StreamFormat.MP3);
    if (useMp3RadioProtocol) {
      streamUrl = streamUrl.replace("http", "x-rincon-mp3radio");
    }
    return super.startPlayback(streamUrl, coverArtUrl, title, artist, streamFormat);
  }

  @Override
  public final boolean supportsSetMute() {
    return false;
  }

  @Override
  public final boolean supportsVolumeControl() {
    return true;
  }

}
