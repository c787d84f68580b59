package app.notification.binder;

import java.io.IOException;
import java.net.ServerSocket;

import org.jupnp.DefaultUpnpServiceConfiguration;

/**
 * The configuration of the UPnP service UPnPService hosts; jUPnP's defaults need no Android parts.
 * jUPnP announces the configured HTTP port as it is, so a free port is picked here instead of 0.
 * jUPnP refuses its public constructors on Android, so the runtime check is skipped.
 */
public final class UpnpConfiguration extends DefaultUpnpServiceConfiguration {

	public UpnpConfiguration() {
		super(findFreePort(), 0, false);
	}

	private static int findFreePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			return 0;
		}
	}
}
