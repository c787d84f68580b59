/*
 * Base for discoveries that find devices through one shared jUPnP service, bound when the class is
 * first initialised. Subclasses decide matches with isMatchingDevice and receive results through
 * onDeviceAdded and onDeviceRemoved. Devices reach the recursive add and remove walks from
 * registry listener callbacks, and from the replay of known devices in doStart. doStart enables
 * the router, registers this listener, resumes a paused registry, replays devices and sends a
 * search. doStop unregisters the listener and pauses the registry once no listener is left. Every
 * method locks upnpService before the registry.
 */
package app.weltalor.connection;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.services.UPnPService;
import app.weltalor.util.CommonUtils;

import java.util.Collection;
import java.util.Collections;
import org.jupnp.UpnpService;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

public abstract class UpnpDiscovery extends DiscoveryBase implements RegistryListener {

    /**
     * Volatile because ServiceConnector sets and clears it on the binding callbacks. While it is
     * null, doStart, doStop, clearCaches and pauseRegistry do nothing.
     */
    public static volatile UpnpService upnpService = null;

    static {
        // Runs once, on first use of the class. BIND_AUTO_CREATE starts UPnPService if needed, and
        // connector type 0 fills upnpService when the binding completes.
        final ServiceConnector serviceConnector = new ServiceConnector(0);
        WeltaLorApplication.getAppContext().bindService(new Intent(WeltaLorApplication.getAppContext(), UPnPService.class), serviceConnector, Context.BIND_AUTO_CREATE);
    }

    public abstract boolean isMatchingDevice(final Device device);

    public abstract void onDeviceAdded(final Device device);

    public abstract void onDeviceRemoved(final Device device);

    public abstract UpnpHeader createHeader();

    /**
     * Checks only the direct children of parentDevice, not deeper levels.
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

    /**
     * Walks every registered discoverer, skipping this one and any that are not UPnP discoveries.
     * It answers true when one of them matches the device itself.
     */
    public final boolean isHandledByOtherDiscovery(final Device device) {
        // Another UPnP-discovery may already match this device
        for (DiscoveryBase discovery : (Collection<DiscoveryBase>) SinkEventReceiver.discoverers.values()) {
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
     * A device that matches is reported whole, and its children are not visited. Otherwise the
     * walk descends only if a direct child matches and no other UPnP discovery claims this device.
     * Example: parent A does not match, child B matches, and no other discovery matches A, so the
     * walk recurses and reports B. If a grandchild matches but no direct child does, nothing is
     * reported.
     */
    public final void addDeviceRecursive(final Registry serviceRegistry, final RemoteDevice currentDevice) {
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
     * Uses the same decisions as addDeviceRecursive, so a removal reaches the same devices that
     * were reported as added.
     */
    public final void removeDeviceRecursive(final Registry serviceRegistry, final RemoteDevice currentDevice) {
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
     * with clearCache or when no local device is registered.
     */
    public static void pauseRegistry(final boolean clearCache) {
        // Locks upnpService, then reads the pause state under the registry lock and checks it
        // again before pausing. A concurrent pause is therefore not repeated.
        if (upnpService != null) {
            synchronized (upnpService) {
                final Registry registry = upnpService.getRegistry();
                final boolean paused;
                synchronized (registry) {
                    // isPaused() is read under the registry lock, as in doStart.
                    paused = registry.isPaused();
                }
                if (!paused) {
                    CommonUtils.log(Log.DEBUG, "Pausing registry..", null);
                    final Registry runningRegistry = upnpService.getRegistry();
                    synchronized (runningRegistry) {
                        if (!runningRegistry.isPaused()) {
                            // Stop the registry maintenance. doStart then sees it paused and
                            // resumes it.
                            runningRegistry.pause();
                        }
                    }
                    CommonUtils.log(Log.DEBUG, "Registry paused!", null);
                    if (clearCache) {
                        CommonUtils.log(Log.DEBUG, "Shutting down registry..", null);
                        // The registry is shut down only when caches are cleared. A plain stop
                        // keeps it, so known devices can be replayed on the next start.
                        upnpService.getRegistry().shutdown();
                        CommonUtils.log(Log.DEBUG, "Registry shutdown!", null);
                    }
                    // The router is disabled when caches are cleared or no local device is
                    // registered. A failed disable is retried exactly once, and a second failure
                    // is only logged.
                    if (clearCache || upnpService.getRegistry().getLocalDevices().size() == 0) {
                        try {
                            CommonUtils.log(Log.DEBUG, "Disabling router..", null);
                            upnpService.getRouter().disable();
                            CommonUtils.log(Log.DEBUG, "Router disabled!", null);
                        } catch (Exception ex) {
                            CommonUtils.log(Log.ERROR, "Exception while disabling router, trying again..", ex);
                            try {
                                upnpService.getRouter().disable();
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
    public void afterShutdown() {
        // Not interested in this notification
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        // Callbacks from the registry go through the same recursive walk as the replay in doStart.
        addDeviceRecursive(registry, device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        removeDeviceRecursive(registry, device);
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
    }

    @Override
    public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
    }

    @Override
    public void beforeShutdown(Registry registry) {
    }

    /**
     * Any exception counts as disabled, so the retry loop in doStart keeps trying. Callers check
     * upnpService for null before calling.
     */
    private static boolean isRouterEnabled() {
        try {
            return upnpService.getRouter().isEnabled();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Removes each top-level remote device that addDeviceRecursive would handle at the top level:
     * one that matches, or one that has a matching direct child and no other discovery claims it.
     * The device list is read under the registry lock, and each removal takes the lock again.
     */
    @Override
    public void clearCaches() {
        super.clearCaches();
        if (upnpService != null) {
            synchronized (upnpService) {
                // Remove the cached devices that this discovery handles
                final Registry registry = upnpService.getRegistry();
                final Collection devices;
                synchronized (registry) {
                    devices = Collections.unmodifiableCollection(registry.getRemoteDevices());
                }
                for (final RemoteDevice device : (Collection<RemoteDevice>) devices) {
                    if (isMatchingDevice(device) || (hasMatchingEmbeddedDevice(device) && !isHandledByOtherDiscovery(device))) {
                        final Registry deviceRegistry = upnpService.getRegistry();
                        synchronized (deviceRegistry) {
                            deviceRegistry.removeDevice(device);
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
                // At most 50 attempts. A failed enable is followed by a 100 ms sleep, except after
                // the 50th, so there are at most 49 sleeps (about 4.9 s). An exception is logged,
                // counted as an attempt and retried without a sleep.
                while (!isRouterEnabled() && tries < 50) {
                    tries++;
                    try {
                        CommonUtils.log(Log.DEBUG, "Enabling router..", null);
                        upnpService.getRouter().enable();
                        if (!isRouterEnabled()) {
                            CommonUtils.log(Log.DEBUG, "Failed to enable router!", null);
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

                final Registry registry = upnpService.getRegistry();
                synchronized (registry) {
                    // Registered before resuming and before replaying known devices. doStop
                    // removes it again.
                    registry.addListener(this);
                }
                final boolean paused;
                synchronized (registry) {
                    paused = registry.isPaused();
                }
                // Resumed only when paused, which pauseRegistry leaves set after the last
                // discovery stops.
                if (paused) {
                    registry.resume();
                }
                final String registryState;
                synchronized (registry) {
                    registryState = registry.isPaused() ? "paused" : "running";
                }
                CommonUtils.log(Log.DEBUG, "Registry is " + registryState, null);

                final Collection devices;
                synchronized (registry) {
                    devices = Collections.unmodifiableCollection(registry.getRemoteDevices());
                }
                // Replays devices the registry already knows, since they do not trigger
                // remoteDeviceAdded for a listener added later.
                for (final RemoteDevice device : (Collection<RemoteDevice>) devices) {
                    addDeviceRecursive(registry, device);
                }

                // Sends a search with the subclass's header, so matching devices answer and arrive
                // through the listener callbacks.
                upnpService.getControlPoint().search(createHeader());
            }
        }
    }

    /**
     * The pause check counts every listener on the registry, not only discoveries, so any
     * remaining listener keeps the registry running.
     */
    @Override
    public void doStop(boolean clearCache) {
        if (upnpService != null) {
            CommonUtils.log(Log.DEBUG, "Disabling " + getProtocolName() + "-discovery..", null);
            synchronized (upnpService) {
                final Registry registry = upnpService.getRegistry();
                synchronized (registry) {
                    registry.removeListener(this);
                }
                // Pauses only when no listener is left once this discovery has been removed.
                if (upnpService.getRegistry().getListeners().size() == 0) {
                    pauseRegistry(clearCache);
                }
            }
            CommonUtils.log(Log.DEBUG, "Disabled " + getProtocolName() + "-discovery!", null);
        }
    }
}
