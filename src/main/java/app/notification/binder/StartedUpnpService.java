package app.notification.binder;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.registry.RegistryListener;

public final class StartedUpnpService extends UpnpServiceImpl {
	/**
	 * Starts the UPnP service with the builder's configuration and registers the entries as
	 * registry listeners.
	 */
	public StartedUpnpService(UpnpConfiguration builder, RegistryListener[] entries) {
		super(builder);
		startup();
		for (RegistryListener entry : entries) {
			getRegistry().addListener(entry);
		}
	}
}
