/*
 * Registers a SonosSink per matching UPnP device, keyed by its UDN and named after its zone group.
 * onDeviceAdded calls GetZoneGroupAttributes on the ZoneGroupTopology service and reads
 * CurrentZoneGroupName from the reply. onDeviceRemoved removes the sink under the same UDN key.
 */
package app.weltalor.connection;

import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.sonos.SonosSink;
import app.weltalor.util.CommonUtils;

import java.util.Arrays;
import java.util.List;

import org.jupnp.model.VariableValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;

import org.jupnp.controlpoint.ActionCallback;

public final class SonosDiscovery extends UpnpDiscovery
{
    public static final UDAServiceType zoneGroupServiceType;
    public static final DeviceType sonosDeviceType;

    public SonosDiscovery()
    {
    }

    @Override
    public final String getProtocolName()
    {
        return "Sonos";
    }

    @Override
    public final Class getSinkType()
    {
        return SonosSink.class;
    }

    @Override
    public final void onDeviceAdded(Device device)
    {
        // Each missing piece along the way (service, action, output or name value) is logged at
        // level 6 and leaves the device without a sink; nothing is retried here.
        Service svc = device.findService(new UDAServiceId("ZoneGroupTopology"));
        if (svc != null)
        {
            Action getZoneGroupAttributeAction = svc.getAction("GetZoneGroupAttributes");
            if (getZoneGroupAttributeAction != null)
            {
                ActionInvocation actionInvocation = new ActionInvocation(getZoneGroupAttributeAction);
                ActionCallback.Default getZoneGroupAttributeCtrl = new ActionCallback.Default(actionInvocation, UpnpDiscovery.upnpService.getControlPoint());
                // run() executes the action on this thread, so the output can be read right after
                // it.
                getZoneGroupAttributeCtrl.run();
                VariableValue variableValue = actionInvocation.getOutput("CurrentZoneGroupName");
                if (variableValue != null)
                {
                    String name = (String)variableValue.getValue();
                    if (name != null)
                    {
                        // The sink is keyed by UDN, not by group, so each device in one zone group
                        // gets its own sink carrying the same group name.
                        SonosSink sonosSink = new SonosSink(device.getIdentity().getUdn().getIdentifierString(), device);
                        sonosSink.setName(name);
                        // Device and name are set again on the sink addSink returns, so an
                        // instance already registered under this UDN picks up the current device
                        // and group name.
                        SonosSink keptSink = (SonosSink)SinkManager.addSink(sonosSink);
                        keptSink.setDevice(device);
                        keptSink.setName(name);
                    } else
                    {
                        CommonUtils.log(6, "CurrentZoneGroupName-result is empty, skipping!", null);
                    }
                } else
                {
                    CommonUtils.log(6, "CurrentZoneGroupName-result is null, skipping!", null);
                }
            } else
            {
                CommonUtils.log(6, "SONOS-device has no GetZoneGroupAttributes-action, skipping!", null);
            }
        } else
        {
            CommonUtils.log(6, "SONOS-device has no ZoneGroupTopology-service, skipping!", null);
        }
    }

    @Override
    public final void onDeviceRemoved(Device device)
    {
        // Removal matches by UDN, the key onDeviceAdded used.
        SinkManager.removeSink(new SonosSink(device.getIdentity().getUdn().getIdentifierString()));
    }

    @Override
    public final boolean isMatchingDevice(Device device)
    {
        DeviceType type = device.getType();
        // A device matches only when its type equals sonosDeviceType and it lists
        // zoneGroupServiceType, which is ZoneGroupTopology version 1.
        if (sonosDeviceType.equals(type))
        {
            List<ServiceType> serviceTypes = Arrays.asList(device.findServiceTypes());
            if (serviceTypes.contains(zoneGroupServiceType))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final UpnpHeader createHeader()
    {
        // The search asks only by sonosDeviceType; isMatchingDevice adds the ZoneGroupTopology
        // check.
        return new DeviceTypeHeader(sonosDeviceType);
    }

    static 
    {
        // Built once at class load. zoneGroupServiceType is what isMatchingDevice looks for, while
        // onDeviceAdded finds the service by its service id.
        sonosDeviceType = DeviceType.valueOf("urn:schemas-upnp-org:device:ZonePlayer:1");
        zoneGroupServiceType = new UDAServiceType("ZoneGroupTopology", 1);
    }
}
