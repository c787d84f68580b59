package app.notification.binder;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.registry.RegistryListener;

public final class ServiceStateHolder extends UpnpServiceImpl {
	/**
	 * Starts the UPnP service with the builder's configuration and registers the entries as
	 * registry listeners.
	 */
	public ServiceStateHolder(ServiceStateBuilder builder, RegistryListener[] entries) {
		super(builder);
		startup();
		for (RegistryListener entry : entries) {
			getRegistry().addListener(entry);
		}
	}
}
