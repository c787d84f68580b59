package app.notification.binder;

import entry.ServiceEntry;
import state.StateArrayBase;

public final class ServiceStateHolder extends StateArrayBase {
	/**
	 * Passes the builder and entries to StateArrayBase without changes.
	 */
	public ServiceStateHolder(ServiceStateBuilder builder, ServiceEntry[] entries) {
		super(builder, entries);
	}
}
