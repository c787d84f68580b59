/*
 * Registers one RokuSink per UPnP device, keyed by its UDN, and removes it under the same key. The
 * search asks by rokuServiceType, and isMatchingDevice then tests the device type against
 * rokuDeviceType.
 */
package app.weltalor.connection;

import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;

import java.net.URL;

import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;

import roku.RokuSink;

public final class RokuDiscovery extends UpnpDiscovery
{
    public static final DeviceType rokuDeviceType;
    public static final ServiceType rokuServiceType;


    @Override
    public final String getProtocolName()
    {
        return "Roku";
    }

    @Override
    public final Class getSinkType()
    {
        return RokuSink.class;
    }

    @Override
    public final void onDeviceAdded(Device device)
    {
        AudioSink newSink = new RokuSink(device.getIdentity().getUdn().getIdentifierString());
        newSink.setName(device.getDetails().getFriendlyName());
        AudioSink sink = SinkManager.addSink(newSink);
        // Address and port are the host and port of the device's description URL.
        // java.net.URL.getPort() gives -1 when that URL names no explicit port.
        URL descriptorURL = ((RemoteDeviceIdentity)device.getIdentity()).getDescriptorURL();
        sink.setAddress(descriptorURL.getHost());
        sink.setPort(descriptorURL.getPort());
        // The name is set again on the sink addSink returned, since that instance is the one
        // SinkManager keeps.
        sink.setName(device.getDetails().getFriendlyName());
    }

    @Override
    public final void onDeviceRemoved(Device device)
    {
        SinkManager.removeSink(new RokuSink(device.getIdentity().getUdn().getIdentifierString()));
    }

    @Override
    public final UpnpHeader createHeader()
    {
        return new ServiceTypeHeader(rokuServiceType);
    }

    @Override
    public final boolean isMatchingDevice(Device device)
    {
        return rokuDeviceType.equals(device.getType());
    }

    static 
    {
        rokuDeviceType = DeviceType.valueOf("urn:roku-com:device:player:1");
        rokuServiceType = ServiceType.valueOf("urn:dial-multiscreen-org:service:dial:1");
    }
}
