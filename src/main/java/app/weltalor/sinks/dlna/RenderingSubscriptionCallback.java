/*
 * Tracks renderer volume through jUPnP, which calls these lifecycle hooks on the control point's
 * side once the subscription is running. The established, ended, failed and missed-event hooks
 * only log; eventReceived is the one path that reaches the sink. It reads the evented LastChange
 * XML, parses it as RenderingControl data, picks out the Volume entry and forwards a Master value
 * to DlnaSink.updateVolumeFromReceiver. The sink is the only state held, and it serves both as the
 * update target and as the label in every log line.
 */
package app.weltalor.sinks.dlna;

import android.util.Log;

import javax.xml.transform.Source;

import app.weltalor.util.CommonUtils;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * GENA subscription to the renderer's RenderingControl. Each LastChange event that carries a Master
 * volume for instance 0 is passed on to the sink.
 */
public final class RenderingSubscriptionCallback extends SubscriptionCallback {

    public final DlnaSink sink;

    public RenderingSubscriptionCallback(final DlnaSink sink, final Service renderingControlService) {
        super(renderingControlService);
        this.sink = sink;
    }

    @Override
    protected void established(final GENASubscription subscription) {
        CommonUtils.log(Log.DEBUG, "Subscribed to RenderingControl of " + sink, null);
    }

    @Override
    protected void ended(final GENASubscription subscription, final CancelReason reason, final UpnpResponse response) {
        CommonUtils.log(Log.DEBUG, "Subscription to RenderingControl of " + sink + " ended: " + reason, null);
    }

    @Override
    protected void failed(final GENASubscription subscription, final UpnpResponse response, final Exception exception, final String defaultMsg) {
        CommonUtils.log(Log.ERROR, "Subscription to RenderingControl of " + sink + " failed: " + defaultMsg, null);
    }

    @Override
    protected void eventReceived(final GENASubscription subscription) {
        // getCurrentValues maps state variable names to their latest values. The cast is needed
        // because the map's values come back untyped here.
        final StateVariableValue lastChangeValue = (StateVariableValue) subscription.getCurrentValues().get("LastChange");
        // An event without a LastChange value carries nothing to parse, so it is dropped without
        // logging.
        if (lastChangeValue == null || lastChangeValue.getValue() == null) {
            return;
        }
        try {
            // jUPnP 3.0.2 ships without the LastChange schema, so the event is parsed unvalidated.
            final LastChange lastChange = new LastChange(new RenderingControlLastChangeParser() {
                @Override
                protected Source[] getSchemaSources() {
                    return null;
                }
            }, lastChangeValue.getValue().toString());
            // Instance ID 0 is the only instance read. The call gives null when this event changed
            // no Volume for that instance, for example an event that only reports mute.
            final RenderingControlVariable.Volume volume = lastChange.getEventedValue(0, RenderingControlVariable.Volume.class);
            if (volume != null) {
                final ChannelVolume channelVolume = volume.getValue();
                // Per-channel volumes such as left or right are ignored, and so is a Master entry
                // without a number.
                if (channelVolume != null && channelVolume.getChannel() == Channel.Master && channelVolume.getVolume() != null) {
                    sink.updateVolumeFromReceiver(channelVolume.getVolume());
                }
            }
        } catch (Exception e) {
            // A malformed event is logged with its exception and skipped. The subscription itself
            // stays active for later events.
            CommonUtils.log(Log.ERROR, "Cannot parse LastChange of " + sink, e);
        }
    }

    @Override
    protected void eventsMissed(final GENASubscription subscription, final int numberOfMissedEvents) {
        CommonUtils.log(Log.WARN, "Missed " + numberOfMissedEvents + " events of " + sink, null);
    }
}
