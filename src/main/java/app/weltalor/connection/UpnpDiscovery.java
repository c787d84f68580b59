package app.weltalor.connection;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.services.UPnPService;
import app.weltalor.util.CommonUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Base for the UPnP discoveries sharing one bound service. Registry work holds the service's
 * monitor first, then the registry's.
 */
public abstract class UpnpDiscovery extends DiscoveryBase implements i8.g_2 {

    /**
     * Set and cleared by ServiceConnector. It is volatile because discovery threads read it.
     */
    public static volatile z7.b_2 upnpService = null;

    static {
        // Binds the service once, when the class initialises. BIND_AUTO_CREATE starts it if
        // needed.
        final ServiceConnector serviceConnector = new ServiceConnector(0);
        WeltaLorApplication.getAppContext().bindService(new Intent(WeltaLorApplication.getAppContext(), UPnPService.class), serviceConnector, Context.BIND_AUTO_CREATE);
    }

    public abstract boolean isMatchingDevice(final Device device);

    public abstract void onDeviceAdded(final Device device);

    public abstract void onDeviceRemoved(final Device device);

    public abstract UpnpHeader createHeader();

    /**
     * Checks direct embedded devices only, not deeper levels.
     */
    public final boolean hasMatchingEmbeddedDevice(Device parentDevice) {
        if (parentDevice.hasEmbeddedDevices()) {
            final Device[] embeddedDevices = parentDevice.getEmbeddedDevices();
            for (final Device embeddedDevice : embeddedDevices) {
                if (isMatchingDevice(embeddedDevice)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isHandledByOtherDiscovery(final Device device) {
        // Another UPnP-discovery may already match this device
        for (DiscoveryBase discovery : (Collection<DiscoveryBase>) SinkEventReceiver.discoverers.values()) {
            // Skips itself and non-UPnP discoveries.
            if (discovery == this || !(discovery instanceof UpnpDiscovery)) {
                continue;
            }
            if (((UpnpDiscovery) discovery).isMatchingDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A matching device is reported whole and its children are skipped. Otherwise the code
     * descends only when a direct child matches and no other UPnP discovery matches the parent.
     */
    public final void addDeviceRecursive(final i8.e_2 serviceRegistry, final RemoteDevice currentDevice) {
        final boolean isMatchingDevice = isMatchingDevice(currentDevice);
        if (isMatchingDevice) {
            onDeviceAdded(currentDevice);
        } else if (!hasMatchingEmbeddedDevice(currentDevice)) {
            // do nothing
        } else if (isHandledByOtherDiscovery(currentDevice)) {
            // do nothing
        } else {
            final RemoteDevice[] embeddedDevices = currentDevice.getEmbeddedDevices();
            for (final RemoteDevice embeddedDevice : embeddedDevices) {
                addDeviceRecursive(serviceRegistry, embeddedDevice);
            }
        }
    }

    /**
     * Same tests as addDeviceRecursive, so removal reaches the devices that were added.
     */
    public final void removeDeviceRecursive(final i8.e_2 serviceRegistry, final RemoteDevice currentDevice) {
        if (isMatchingDevice(currentDevice)) {
            onDeviceRemoved(currentDevice);
        } else if (!hasMatchingEmbeddedDevice(currentDevice)) {
            // do nothing
        } else if (isHandledByOtherDiscovery(currentDevice)) {
            // do nothing
        } else {
            final RemoteDevice[] embeddedDevices = currentDevice.getEmbeddedDevices();
            for (final RemoteDevice embeddedDevice : embeddedDevices) {
                removeDeviceRecursive(serviceRegistry, embeddedDevice);
            }
        }
    }

    /**
     * Stops registry maintenance. clearCache also shuts the registry down. The router is disabled
     * with clearCache or when h() is empty.
     */
    public static void pauseRegistry(final boolean clearCache) {
        if (upnpService != null) {
            synchronized (upnpService) {
                final i8.e_2 registry = ((z7.d_2) upnpService).b();
                final boolean paused;
                synchronized (registry) {
                    // A null b marks the registry as paused, for both this method and doStart.
                    paused = registry.b == null;
                }
                if (!paused) {
                    CommonUtils.log(Log.DEBUG, "Pausing registry..", null);
                    final i8.e_2 runningRegistry = ((z7.d_2) upnpService).b();
                    synchronized (runningRegistry) {
                        // Checked again under the lock, since another thread may have paused it in
                        // between.
                        if (runningRegistry.b != null) {
                            // Stop the registry maintenance
                            i8.e_2.i.fine("Pausing registry maintenance");
                            runningRegistry.r(true);
                            final i8.h_2 maintainer = runningRegistry.b;
                            final Logger maintainerLogger = i8.h_2.k;
                            if (maintainerLogger.isLoggable(Level.FINE)) {
                                maintainerLogger.fine("Setting stopped status on thread");
                            }
                            // The maintainer is flagged before b is cleared. doStart then sees it
                            // paused and calls q().
                            maintainer.j = true;
                            runningRegistry.b = null;
                        }
                    }
                    CommonUtils.log(Log.DEBUG, "Registry paused!", null);
                    if (clearCache) {
                        CommonUtils.log(Log.DEBUG, "Shutting down registry..", null);
                        ((z7.d_2) upnpService).b().s();
                        CommonUtils.log(Log.DEBUG, "Registry shutdown!", null);
                    }
                    if (clearCache || ((z7.d_2) upnpService).b().h().size() == 0) {
                        try {
                            CommonUtils.log(Log.DEBUG, "Disabling router..", null);
                            ((z7.d_2) upnpService).b.i.e.a();
                            CommonUtils.log(Log.DEBUG, "Router disabled!", null);
                        } catch (Exception ex) {
                            CommonUtils.log(Log.ERROR, "Exception while disabling router, trying again..", ex);
                            // One retry. A second failure is only logged.
                            try {
                                ((z7.d_2) upnpService).b.i.e.a();
                                CommonUtils.log(Log.DEBUG, "Router disabled!", null);
                            } catch (Exception ex1) {
                                CommonUtils.log(Log.ERROR, "Exception while disabling router!", ex1);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void a() {
        // Not interested in this notification
    }

    @Override
    public void clearCaches() {
        super.clearCaches();
        if (upnpService != null) {
            synchronized (upnpService) {
                // Remove the cached devices that this discovery handles
                final i8.e_2 registry = ((z7.d_2) upnpService).b();
                final Collection devices;
                synchronized (registry) {
                    devices = Collections.unmodifiableCollection(registry.g.n());
                }
                for (final RemoteDevice device : (Collection<RemoteDevice>) devices) {
                    // Same selection as addDeviceRecursive: matching devices, or parents with a
                    // matching child that no other UPnP discovery claims.
                    if (isMatchingDevice(device) || (hasMatchingEmbeddedDevice(device) && !isHandledByOtherDiscovery(device))) {
                        final i8.e_2 deviceRegistry = ((z7.d_2) upnpService).b();
                        synchronized (deviceRegistry) {
                            deviceRegistry.g.z(device, false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void doStart() {
        if (upnpService != null) {
            synchronized (upnpService) {
                int tries = 0;
                // At most 50 tries with 100 ms pauses, about 5 s. After that it continues without
                // the router. An exception uses a try without a pause.
                while (!((z7.d_2) upnpService).b.i.e.c && tries < 50) {
                    tries++;
                    try {
                        CommonUtils.log(Log.DEBUG, "Enabling router..", null);
                        ((z7.d_2) upnpService).b.i.e.b();
                        if (!((z7.d_2) upnpService).b.i.e.c) {
                            CommonUtils.log(Log.DEBUG, "Failed to enable router!", null);
                            // No pause after the last try.
                            if (tries < 50) {
                                CommonUtils.log(Log.DEBUG, "Trying again after a catnap..", null);
                                Thread.sleep(100);
                            }
                        } else {
                            CommonUtils.log(Log.DEBUG, "Router enabled!", null);
                        }
                    } catch (Exception ex) {
                        CommonUtils.log(Log.ERROR, "Exception while enabling router!", ex);
                    }
                }

                final i8.e_2 registry = ((z7.d_2) upnpService).b();
                synchronized (registry) {
                    // Registered before resuming and before replaying known devices. doStop
                    // removes it from d again.
                    registry.d.add(this);
                }
                final boolean paused;
                synchronized (registry) {
                    paused = registry.b == null;
                }
                // Resume only when paused.
                if (paused) {
                    registry.q();
                }
                final String registryState;
                synchronized (registry) {
                    registryState = registry.b == null ? "paused" : "running";
                }
                CommonUtils.log(Log.DEBUG, "Registry is " + registryState, null);

                final Collection devices;
                synchronized (registry) {
                    devices = Collections.unmodifiableCollection(registry.g.n());
                }
                for (final RemoteDevice device : (Collection<RemoteDevice>) devices) {
                    // Known devices are replayed before the new search.
                    addDeviceRecursive(registry, device);
                }

                ((z7.d_2) upnpService).a().c(createHeader());
            }
        }
    }

    @Override
    public void doStop(boolean clearCache) {
        if (upnpService != null) {
            CommonUtils.log(Log.DEBUG, "Disabling " + getProtocolName() + "-discovery..", null);
            synchronized (upnpService) {
                final i8.e_2 registry = ((z7.d_2) upnpService).b();
                synchronized (registry) {
                    registry.d.remove(this);
                }
                // Pauses only when g() is empty once this discovery has been removed from d.
                if (((z7.d_2) upnpService).b().g().size() == 0) {
                    pauseRegistry(clearCache);
                }
            }
            CommonUtils.log(Log.DEBUG, "Disabled " + getProtocolName() + "-discovery!", null);
        }
    }
}
