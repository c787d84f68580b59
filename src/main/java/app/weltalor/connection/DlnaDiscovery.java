/*
 * Advertises and discovers UPnP devices for DLNA. It searches for MediaRenderer version 1 devices,
 * turns each one found into a DlnaSink registered with SinkManager, and removes that sink by UDN
 * when the device disappears. On start it can also publish a local media server device into the
 * UPnP registry, and on stop it withdraws it. Both steps lock upnpService and then the registry,
 * so start and stop do not interleave on the local device list.
 */
package app.weltalor.connection;

import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.discovery.server.ContentDirectoryService;
import app.weltalor.receivers.NetworkStateReceiver;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.dlna.DlnaSink;
import app.weltalor.util.CommonUtils;
import app.upnp.WeltaLorDevice;

import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.registry.Registry;

public final class DlnaDiscovery extends UpnpDiscovery {
	public static final UDADeviceType MEDIA_RENDERER_TYPE = new UDADeviceType("MediaRenderer", 1);

	public void cleanUp(){
		ContentDirectoryService.cleanUp();
	}

	@Override
	public String getProtocolName() {
		return "Dlna";
	}

	@Override
	public Class<?> getSinkType(){
		return DlnaSink.class;
	}

	@Override
	public void doStart(){
		super.doStart();
		
		// The media server is opt-in and defaults to off, and nothing is published without a UPnP
		// service. A repeated start finds the device already registered, so it only re-announces
		// it rather than adding a duplicate.
		if (WeltaLorApplication.preferences.getBoolean("enableMediaServer", false) && upnpService != null){
			synchronized (upnpService){
				if(upnpService.getRegistry().getLocalDevices().size() == 0){
					try{
						CommonUtils.log(Log.DEBUG, "Creating MediaServer..", null);
						
						Registry registry = upnpService.getRegistry();
						LocalDevice device = WeltaLorDevice.createDevice();
						synchronized (registry){
							registry.addDevice(device);
						}
						
						CommonUtils.log(Log.DEBUG, "Created MediaServer!", null);
					}catch (Exception e) {
						CommonUtils.log(Log.ERROR, "Cannot create MediaServer due to exception!", e);
					}
				}else{
					CommonUtils.log(Log.DEBUG, "Advertising MediaServer!", null);
					upnpService.getRegistry().advertiseLocalDevices();
				}
			}	
		}
	}
	
	@Override
	public void doStop(boolean force){
		// Tears the media server down when forced, when DLNA or the media server is switched off,
		// or when the network is gone. Otherwise the device stays registered through this stop.
		// The superclass stop always runs afterwards.
		if ((force || !WeltaLorApplication.preferences.getBoolean("enableDlna", true) 
						|| !WeltaLorApplication.preferences.getBoolean("enableMediaServer", false) 
						|| !NetworkStateReceiver.isNetworkConnected()) 
					&& upnpService != null){
			synchronized (upnpService){	
				if(upnpService.getRegistry().getLocalDevices().size() > 0){
					CommonUtils.log(Log.DEBUG, "Stopping MediaServer..", null);
					
					Registry registry = upnpService.getRegistry();
					synchronized (registry){
						registry.removeAllLocalDevices();
					}
					// The media server's stream socket closes with it.
					cleanUp();
										
					CommonUtils.log(Log.DEBUG, "Stopped MediaServer!", null);	
				}	
			}	
		}		
		super.doStop(force);	
	}
	
	@Override
	public void onDeviceAdded(Device device){
		// The UDN string is the sink's identity. The code keeps using the instance addSink
		// returns, so the device and friendly name are applied again to that instance.
		AudioSink sink = new DlnaSink(device.getIdentity().getUdn().getIdentifierString(), device);
		sink.setName(device.getDetails().getFriendlyName());
		sink = SinkManager.addSink(sink);
		((DlnaSink)sink).setDevice(device);
		sink.setName(device.getDetails().getFriendlyName());			
	}

	@Override
	public void onDeviceRemoved(Device device){
		// A sink built from the UDN alone serves as the lookup key for removal.
		SinkManager.removeSink(new DlnaSink(device.getIdentity().getUdn().getIdentifierString())); 
	}

	@Override
	public UpnpHeader createHeader(){
		return new UDADeviceTypeHeader(MEDIA_RENDERER_TYPE);
	}

	@Override
	public boolean isMatchingDevice(Device device){
		// Only the type name is compared, so a MediaRenderer of any version matches.
		return MEDIA_RENDERER_TYPE.getType().equals(device.getType().getType());
	}	
}
