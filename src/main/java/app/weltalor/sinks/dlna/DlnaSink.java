/*
 * Drives a UPnP/DLNA renderer as an audio output through its AVTransport and RenderingControl
 * services, with every request run on the shared control point from UpnpDiscovery. The stream
 * format comes from a per-device preference if one is stored, and from the common preference
 * otherwise. startPlayback sends SetAVTransportURI with DIDL-Lite metadata built from the stream
 * details, and stopPlayback ends the event subscription before sending Stop. Volume percentages
 * are scaled onto the renderer's declared Volume range, which is read lazily, and
 * updateVolumeFromReceiver maps values reported by the receiver back onto that range. The device
 * must be set, through the constructor or setDevice, before playback or volume calls, because
 * those methods dereference it.
 */
package app.weltalor.sinks.dlna;

import android.content.Intent;
import android.content.SharedPreferences;

import app.weltalor.WeltaLorApplication;
import app.weltalor.sinks.AbstractSink;
import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.util.CommonUtils;

import app.weltalor.connection.UpnpDiscovery;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.MusicTrack;

public class DlnaSink extends AbstractSink {
    public static final String SINK_PREFIX = "Dlna";
    private static final UDAServiceType RENDERING_CONTROL_SERVICE_TYPE = new UDAServiceType("RenderingControl");
    private static final UDAServiceType AV_TRANSPORT_SERVICE_TYPE = new UDAServiceType("AVTransport");
    /**
     * Set by the two-argument constructor or setDevice. The support checks treat null as "no
     * renderer", while the playback and volume methods use it unchecked.
     */
    protected Device device;
    /**
     * Holds the current RenderingControl subscription, or null when there is none.
     * startSubscription and stopPlayback replace or end it.
     */
    private SubscriptionCallback subscriptionCallback = null;
    /**
     * Defaults to 0..100 until the device's Volume state variable is read. A minVolume of -1 means
     * that read has not happened yet.
     */
    private int maxVolume = 100;
    private int minVolume = -1;
    /**
     * Cached capability flags, where null means not yet determined. They are filled on first query
     * and reset whenever the device is null.
     */
    private Boolean supportsVolumeControl = null;
    private Boolean supportsMuting = null;

    public DlnaSink(String id) {
        super(id);
    }

    public DlnaSink(String id, Device device) {
        this(id);
        setDevice(device);
    }

    // 0 = MP3, 1 = LPCM, 2 = WAV; anything else falls back to LPCM
    private static StreamFormat getAudioFormatForPosition(int position) {
        if (position != 0) {
            StreamFormat streamFormat = StreamFormat.LPCM;
            if (position != 1) {
                return position != 2 ? streamFormat : StreamFormat.WAV;
            }
            return streamFormat;
        }
        return StreamFormat.MP3;
    }

    public static int getCommonAudioFormatPosition() {
        // With nothing stored the default position 1 applies, which getAudioFormatForPosition maps
        // to LPCM.
        return WeltaLorApplication.preferences.getInt("dlna_audio_format", 1);
    }

    final void play() {
        CommonUtils.log(3, "Starting sink " + this, null);
        // If the renderer lacks AVTransport or its Play action, the call only logs and returns, so
        // no request is sent.
        Service findService = this.device.findService(AV_TRANSPORT_SERVICE_TYPE);
        if (findService == null || findService.getAction("Play") == null) {
            CommonUtils.log(6, "Cannot retrieve AVTransport on " + this + " or is has no action for 'Play'. Ignoring!", null);
            return;
        }
        ControlPoint executor = UpnpDiscovery.upnpService.getControlPoint();
        executor.execute(new PlayAction(this, findService));
    }

    final void startSubscription() {
        // Ends any earlier subscription first, so at most one callback stays tracked in the field.
        stopSubscription();
        Service findService = this.device.findService(RENDERING_CONTROL_SERVICE_TYPE);
        if (findService != null) {
            try {
                this.subscriptionCallback = new RenderingSubscriptionCallback(this, findService);
                UpnpDiscovery.upnpService.getControlPoint().execute(this.subscriptionCallback);
            } catch (Exception e) {
                CommonUtils.log(6, "Failed to subscribe to GENA due to exception!", e);
            }
        }
    }

    private void stopSubscription() {
        SubscriptionCallback callback = this.subscriptionCallback;
        if (callback != null) {
            try {
                callback.end();
            } catch (Exception e) {
                CommonUtils.log(6, "Failed to stop subscription due to exception!", e);
            }
        }
        // Cleared even if end() threw, so a failed end is not retried later.
        this.subscriptionCallback = null;
    }

    @Override
    public float getGlobalProtocolDelayInSeconds() {
        return 0.0f;
    }

    public int getIndividualAudioFormatPosition() {
        // The key includes the sink id, and the default -1 means no per-device choice has been
        // stored.
        return WeltaLorApplication.preferences.getInt("deviceCodec" + getId(), -1);
    }

    @Override
    public StreamFormat getSinkAudioFormat() {
        int individualAudioFormatPosition = getIndividualAudioFormatPosition();
        // Only values of 0 or more override the common setting. For example, a stored 2 yields WAV
        // even when the common position is 1.
        if (individualAudioFormatPosition > -1) {
            return getAudioFormatForPosition(individualAudioFormatPosition);
        }
        return getAudioFormatForPosition(getCommonAudioFormatPosition());
    }

    @Override
    public Class<? extends SinkManagerBase> getSinkManagerClass() {
        return DlnaSinkManager.class;
    }

    @Override
    public String getSinkPrefix() {
        return SINK_PREFIX;
    }

    public DIDLObject.Class getUPnPClass() {
        return MusicTrack.CLASS;
    }

    @Override
    public void sendMuteCommand(boolean muteState) {
        // With a SetMute action the mute goes out on instance 0, Master channel. Without one, mute
        // sends volume 0 and unmute resends the stored percentage from getVolume().
        if (supportsSetMute()) {
            Service findService = this.device.findService(RENDERING_CONTROL_SERVICE_TYPE);
            UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(0L);
            Action action = findService.getAction("SetMute");
            ActionInvocation actionInvocation = new ActionInvocation(action);
            SetMuteCallback setMuteCallback = new SetMuteCallback(actionInvocation);
            actionInvocation.setInput("InstanceID", instanceId);
            actionInvocation.setInput("Channel", Channel.Master.toString());
            actionInvocation.setInput("DesiredMute", Boolean.valueOf(muteState));
            ControlPoint executor = UpnpDiscovery.upnpService.getControlPoint();
            executor.execute(setMuteCallback);
        } else if (muteState) {
            sendVolumeCommand(0);
        } else {
            sendVolumeCommand(getVolume());
        }
    }

    @Override
    public void sendVolumeCommand(int percentage) {
        Service findService = this.device.findService(RENDERING_CONTROL_SERVICE_TYPE);
        // The range is read on first use only. If the device declares no Volume variable or no
        // allowed range, the bounds stay 0..100.
        if (this.minVolume == -1) {
            this.minVolume = 0;
            if (findService.getStateVariable("Volume") != null) {
                StateVariableAllowedValueRange allowedValueRange = findService.getStateVariable("Volume").getTypeDetails().getAllowedValueRange();
                if (allowedValueRange != null) {
                    this.minVolume = Long.valueOf(allowedValueRange.getMinimum()).intValue();
                    this.maxVolume = Long.valueOf(allowedValueRange.getMaximum()).intValue();
                }
            }
        }
        // Scale the 0-100 percentage onto the receiver's volume range
        long volume = this.minVolume + (long) (((double) percentage) / 100.0d * (this.maxVolume - this.minVolume));
        CommonUtils.log(3, "Volume-range: " + this.minVolume + " - " + this.maxVolume + ". Setting volume to: " + volume, null);
        // With a declared range of 0 to 60, 50 percent gives 0 + 0.5 × 60 = 30. With the default 0
        // to 100, the percentage passes through unchanged.
        setVolume(volume);
    }

    public void setDevice(Device rendererDevice) {
        this.device = rendererDevice;
    }

    public void setIndividualAudioFormatPosition(int position) {
        // Writing -1 sends this sink back to the common format, since getSinkAudioFormat only
        // honours values above -1. apply() saves asynchronously.
        SharedPreferences.Editor edit = WeltaLorApplication.preferences.edit();
        edit.putInt("deviceCodec" + getId(), position);
        edit.apply();
    }

    public void setVolume(long volume) {
        Service findService = this.device.findService(RENDERING_CONTROL_SERVICE_TYPE);
        UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(0L);
        // Unlike play and startPlayback, this does not check for the service or the SetVolume
        // action. Callers should check supportsVolumeControl first.
        Action action = findService.getAction("SetVolume");
        ActionInvocation actionInvocation = new ActionInvocation(action);
        SetVolumeCallback setVolumeCallback = new SetVolumeCallback(actionInvocation);
        actionInvocation.setInput("InstanceID", instanceId);
        actionInvocation.setInput("Channel", Channel.Master.toString());
        actionInvocation.setInput("DesiredVolume", new UnsignedIntegerTwoBytes(volume));
        ControlPoint executor = UpnpDiscovery.upnpService.getControlPoint();
        executor.execute(setVolumeCallback);
    }

    @Override
    public boolean startPlayback(String streamUrl, String coverArtUrl, String title, String artist, StreamFormat streamFormat) {
        Service findService = this.device.findService(AV_TRANSPORT_SERVICE_TYPE);
        // A missing service or action is recorded through setError and reported as false, with no
        // request sent.
        if (findService == null || findService.getAction("SetAVTransportURI") == null) {
            setError(new Exception("Cannot retrieve AVTransport or receiver has no action for 'SetAVTransportURI'"));
            return false;
        }
        DIDLContent didlContent = new DIDLContent();
        PersonWithRole personWithRole = new PersonWithRole(artist, "Performer");
        Res res = new Res();
        // Allows HTTP GET on any network, uses the format's MIME type, and sets the DLNA profile
        // name to the enum constant's name.
        res.setProtocolInfo(new ProtocolInfo(Protocol.HTTP_GET, "*", streamFormat.mimeType, "DLNA.ORG_PN=" + streamFormat.name() + ";DLNA.ORG_OP=00;DLNA.ORG_FLAGS=01700000000000000000000000000000"));
        // 176400 equals 44100 samples × 2 channels × 2 bytes, which matches the sample rate,
        // channel count and bit depth set below.
        res.setBitrate(176400L);
        res.setBitsPerSample(16L);
        res.setNrAudioChannels(2L);
        res.setSampleFrequency(44100L);
        res.setValue(streamUrl);
        // Item and parent ids are both "0", and the artist string fills both the creator and
        // artist fields.
        MusicTrack musicTrack = new MusicTrack("0", "0", title, artist, artist, personWithRole, new Res[]{res});
        musicTrack.setRestricted(true);
        try {
            // Swaps ".png" for ".jpeg" and rebuilds the address with the multi-argument URI
            // constructor, which quotes characters not legal in a URI, such as spaces. A malformed
            // address just leaves the track without album art.
            URL url = new URL(coverArtUrl.replace(".png", ".jpeg"));
            musicTrack.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef())));
        } catch (URISyntaxException | MalformedURLException ignored) {
        }
        musicTrack.setClazz(getUPnPClass());
        didlContent.addItem(musicTrack);
        // res is still the same object held by the added track, so these changes appear in the
        // DIDL generated below. Ordinal 1 raises the bitrate to 320000, and ordinal 2 gives the
        // resource a fixed size.
        int ordinal = streamFormat.ordinal();
        if (ordinal != 1) {
            if (ordinal == 2) {
                res.setSize(AbstractSink.WAVE_CONTENT_LENGTH);
            }
        } else {
            res.setBitrate(320000L);
        }
        // An exception while building or dispatching the request returns false, so the caller
        // reports the failure.
        try {
            // The generated DIDL-Lite XML and the stream URL go to SetAvTransportUriAction. A true
            // return means the request was dispatched, not that the renderer accepted it.
            SetAvTransportUriAction setAvTransportUriAction = new SetAvTransportUriAction(this, findService, streamUrl, new org.jupnp.support.contentdirectory.DIDLParser().generate(didlContent));
            UpnpDiscovery.upnpService.getControlPoint().execute(setAvTransportUriAction);
            return true;
        } catch (Exception dispatchError) {
            return false;
        }
    }

    @Override
    public void stopPlayback() {
        // The subscription is ended before Stop, so events from the stopping renderer are no
        // longer tracked here.
        stopSubscription();
        Service findService = this.device.findService(AV_TRANSPORT_SERVICE_TYPE);
        ControlPoint executor = UpnpDiscovery.upnpService.getControlPoint();
        UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(0L);
        // Stop is sent on instance 0 without checking that the service or action exists.
        Action action = findService.getAction("Stop");
        ActionInvocation actionInvocation = new ActionInvocation(action);
        StopAction stopAction = new StopAction(actionInvocation);
        actionInvocation.setInput("InstanceID", instanceId);
        executor.execute(stopAction);
    }

    @Override
    public boolean supportsMuting() {
        // Reports muting when either SetMute exists or the volume-0 fallback in sendMuteCommand is
        // possible.
        return supportsSetMute() || supportsVolumeControl();
    }

    public boolean supportsSetMute() {
        Device rendererDevice = this.device;
        // A null device clears the cache and returns false, so the check runs again once a device
        // is present.
        if (rendererDevice == null) {
            this.supportsMuting = null;
        }
        // The service lookup happens only while the flag is unknown. After that the cached answer
        // is returned.
        if (this.supportsMuting == null) {
            this.supportsMuting = false;
            if (rendererDevice != null) {
                Service findService = rendererDevice.findService(RENDERING_CONTROL_SERVICE_TYPE);
                if (!(findService == null || findService.getAction("SetMute") == null)) {
                    this.supportsMuting = true;
                }
            }
        }
        return this.supportsMuting;
    }

    @Override
    public boolean supportsVolumeControl() {
        Device rendererDevice = this.device;
        if (rendererDevice == null) {
            this.supportsVolumeControl = null;
        }
        // Same caching as supportsSetMute, but it checks for the SetVolume action.
        if (this.supportsVolumeControl == null) {
            this.supportsVolumeControl = false;
            if (rendererDevice != null) {
                Service findService = rendererDevice.findService(RENDERING_CONTROL_SERVICE_TYPE);
                if (!(findService == null || findService.getAction("SetVolume") == null)) {
                    this.supportsVolumeControl = true;
                }
            }
        }
        return this.supportsVolumeControl;
    }

    public void updateVolumeFromReceiver(int receiverVolume) {
        // Shares the lazily read range with sendVolumeCommand, so whichever runs first fixes
        // minVolume and maxVolume.
        if (this.minVolume == -1) {
            this.minVolume = 0;
            Service findService = this.device.findService(RENDERING_CONTROL_SERVICE_TYPE);
            if (findService.getStateVariable("Volume") != null) {
                StateVariableAllowedValueRange allowedValueRange = findService.getStateVariable("Volume").getTypeDetails().getAllowedValueRange();
                if (allowedValueRange != null) {
                    this.minVolume = Long.valueOf(allowedValueRange.getMinimum()).intValue();
                    this.maxVolume = Long.valueOf(allowedValueRange.getMaximum()).intValue();
                }
            }
        }
        // Maps the receiver's value back to a percentage of the range from minVolume to maxVolume.
        // With a range of 0 to 60, 31 gives 51 after truncation.
        int percentage = (int) ((((double) (receiverVolume - this.minVolume)) / ((double) (this.maxVolume - this.minVolume))) * 100.0d);
        // Only a real change updates the stored volume and sends the broadcast, so repeated
        // identical events stay quiet. While muted, a report of 0 is the mute sent as volume 0.
        if (getVolume() != percentage && !(isMuted() && percentage == 0)) {
            updateVolumeInternal(percentage);
            // Lets other parts of the app pick up the new volume after the stored value has been
            // updated.
            Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_VOLUME_CHANGED");
            android.support.v4.media.MediaUtils.sendPackageBroadcast(intent, intent);
        }
    }
}
